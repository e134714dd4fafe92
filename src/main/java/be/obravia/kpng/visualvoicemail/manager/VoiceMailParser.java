/*
 * Talks to an IMAP-style mail server for visual voicemail by writing tagged UID SEARCH and UID
 * FETCH commands to a PrintWriter and reading the line-based replies from a BufferedReader. The
 * methods fill VoiceMail objects with header data and flags, collect UIDs, and save a base64
 * message body to a file through FileStorage. Every method uses the writer and reader pair it is
 * given. Each one expects the previous command's reply to be fully drained before it sends its
 * own, because leftover lines would be read as part of the next reply. One shared instance is
 * created through getInstance.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.data.api.calls.BaseCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import co.selrania.android.orm.type.ISO8601Date;
import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VoiceMailParser {

    /**
     * Parses Date header values made of a full weekday name, day, abbreviated month, year, time
     * and numeric zone. Locale.US makes the English day and month names parse whatever the device
     * locale is.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private Context mContext;

    private static VoiceMailParser mInstance;

    private static final String TAG = "obravia_vvm";

    private VoiceMailParser(@NonNull  Context context) {
        mContext = context;
    }

    @NonNull
    public static VoiceMailParser getInstance(@NonNull Context context) {
        // Only the first call creates the instance, so the Context from that call is kept and the
        // Context passed to any later call is ignored.
        if (mInstance == null) {
            mInstance = new VoiceMailParser(context);
        }
        return mInstance;
    }

    /**
     * Sends one header FETCH per voicemail and reads lines until that command's tagged reply (OK,
     * NO or BAD). It fills in the duration, date, sender and fax flag on the objects passed in.
     */
    public List<VoiceMail> updateDurationAndDate(List<VoiceMail> voiceMails, PrintWriter writer, BufferedReader input) throws IOException {
        int i = 0;
        while (i < voiceMails.size()) {
            DebugLogger.getInstance(mContext).log(TAG, "Fetching Header");
            VoiceMail voiceMail = voiceMails.get(i);
            // Every header fetch uses the tag "05", so a line starting with "05 " marks the end of
            // this command's reply.
            String cmd = "05 UID FETCH " + voiceMail.getId() + " BODY.PEEK[HEADER]";
            writer.println(cmd);
            BaseCall.blockingSleepUntilReadyOrTimeout(input);
            // The first response line is read and dropped before any header line is looked at,
            // unless it is already the tagged reply, as for a message that is not on the server.
            String line = input.readLine();
            while (true) {
                // A line that is already the tagged reply is kept rather than replaced, so nothing
                // past the reply is read and the loop can end on it.
                if (!line.startsWith("05 ")) {
                    line = input.readLine();
                }
                DebugLogger.getInstance(mContext).log(TAG, line);
                // These are substring tests on the whole raw line, tried in this order, so a line
                // that matches several of them is handled only by the first.
                if (line.contains("Content-Duration")) {
                    String[] parts = line.split(":");
                    // Only the text between the first and second colon is used, so
                    // "Content-Duration: 17" gives 17. A value that is not a number throws
                    // NumberFormatException out of this method.
                    voiceMail.setDuration(Integer.parseInt(parts[1].trim()));
                } else if (line.contains("Date")) {
                    DebugLogger.getInstance(mContext).log(TAG, voiceMail.getId());
                    try {
                        // Index 5 skips the five characters of "Date:". Control characters are
                        // then stripped so that a trailing carriage return cannot break the parse.
                        String date =  line.substring(5, line.length()).trim().replaceAll("\\p{Cntrl}", "");
                        Date dt = mDateFormat.parse(date);
                        voiceMail.setDate(new ISO8601Date(dt.getTime()));
                    } catch (ParseException e) {
                        DebugLogger.getInstance(mContext).log(TAG, e.getMessage());
                    }
                } else if (line.contains("From")) {
                    DebugLogger.getInstance(mContext).log(TAG, line);
                    String[] parts = line.split(":");
                    voiceMail.setFromWho(parts[1].trim());
                } else if (line.contains("X-Content")) {
                    String[] parts = line.split(":");
                    voiceMail.setDuration(Integer.parseInt(parts[1].trim()));
                } else if (line.contains("Message-Context")) {
                    String[] parts = line.split(":");
                    String val = parts[1].trim();
                    if (val.equalsIgnoreCase("fax-message")) {
                        voiceMail.setIsPdf(true);
                    }
                }
                if (line.startsWith("05 ")) {
                    // The index only moves on once the tagged reply (OK, NO or BAD) is seen, so the
                    // next FETCH never starts while the previous reply is still unread.
                    i++;
                    break;
                } else if (input.ready()) {
                    // This call is made only for its wait before the next read, and its result is
                    // ignored.
                    BaseCall.isReadyDelayed(input);
                }
            }
        }

        return voiceMails;
    }

    /**
     * The range uid:* also matches uid itself, so only UIDs strictly greater than uid are
     * returned. For example, with uid 40 and a reply of "* SEARCH 40 41 42", the result is [41,
     * 42]. An empty list means no newer messages were seen.
     */
    public List<Long> getUIDsFrom(PrintWriter writer,  BufferedReader input, Long uid) throws IOException {
        List<Long> newUids = new ArrayList<>();

        DebugLogger.getInstance(mContext).log(TAG, "Fetching UIDs");
        DebugLogger.getInstance(mContext).log(TAG, "04 UID SEARCH " + uid + ":* ALL");

        String cmd = "04 UID SEARCH " + uid + ":* ALL";
        writer.println(cmd);

        BaseCall.blockingSleepUntilReadyOrTimeout(input);
        String line = "";
        // Reading stops as soon as the reader has nothing more within the delay. The tagged "04"
        // line is read here too, but it is ignored because it does not start with "*".
        while (BaseCall.isReadyDelayed(input)) {
            line = input.readLine();
            DebugLogger.getInstance(mContext).log(TAG, line);
            String l = line.trim();
            if (l.startsWith("*")) {
                String[] parts = l.split(" ");
                // Starting at index 2 skips the "*" and "SEARCH" tokens of an untagged reply line.
                for (int i = 2; i < parts.length; i++) {
                    String s = parts[i];
                    try {
                        Long parsedUid = Long.parseLong(s);
                        if (parsedUid > uid) {
                            newUids.add(parsedUid);
                        }
                    } catch (Exception ex) {
                        // failed to parse
                        DebugLogger.getInstance(mContext).log(TAG, "Failed to parse UID from " + l);
                    }
                }
            }
        }

        return newUids;
    }

    /**
     * Returns the UIDs as unparsed strings. Unlike getUIDsFrom, it keeps reading until the tagged
     * "04" reply arrives instead of stopping when the reader goes idle.
     */
    public List<String> getAllUids(@NonNull Context context, PrintWriter writer, BufferedReader input) throws IOException {
        VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB(context).getRepository(VoiceMail.class);
        repo.getAllUids();
        DebugLogger.getInstance(mContext).log(TAG, "Fetching UIDs");
        DebugLogger.getInstance(mContext).log(TAG, "04 UID SEARCH ALL");

        String cmd = "04 UID SEARCH ALL";
        writer.println(cmd);

        // search all && wait
        BaseCall.blockingSleepUntilReadyOrTimeout(input,3200);


        // The result stays null when no untagged SEARCH line arrives. A SEARCH line with no UIDs
        // gives an empty list instead.
        List<String> uids = null;
        String s = "";
        String line = "";
        do {
            // read all // check all
            line = input.readLine();
            DebugLogger.getInstance(mContext).log(TAG, line);
            String l = line.trim();
            // Each SEARCH line replaces the list, so only the last such line before the tagged
            // reply is returned.
            if (l.startsWith("*") && l.contains("* SEARCH")) {
                uids = new ArrayList<>();
                String[] parts = l.split(" ");
                for (int i = 2; i < parts.length; i++) {
                    s = parts[i];
                    try {
                        uids.add(s);
                    } catch (Exception ex) {
                        // failed to parse
                        DebugLogger.getInstance(mContext).log(TAG, "Failed to parse UID from " + l);
                    }
                }
            }
            // Reaching the tagged reply is the only way out of this loop, so a server that never
            // sends it keeps this method reading.
            if (l.startsWith("04 ")) {
                DebugLogger.getInstance(mContext).log(TAG, "Done with getting all UIDS");
                break;
            }
            else {
                BaseCall.isReadyDelayed(input);
            }
        } while (true);


        return uids;
    }

    /**
     * Fetches the flags of each voicemail that is not already marked deleted. Stored database
     * values are merged in first, and then the server's Seen or Deleted flag overrides them.
     */
    public List<VoiceMail> updateFlags(@NonNull Context context, List<VoiceMail> voiceMails, PrintWriter writer, BufferedReader input) throws IOException {
        VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getInstance(context).getRepository(VoiceMail.class);
        String line = "";
        for (int i = 0 ; i < voiceMails.size(); i++) {
            VoiceMail voiceMail = voiceMails.get(i);
            if (!voiceMail.isDeleted()) {
                DebugLogger.getInstance(mContext).log(TAG, "Fetching flags");
                String cmd = "05 UID FETCH " + voiceMail.getId() + " FLAGS";
                writer.println(cmd);
                BaseCall.blockingSleepUntilReadyOrTimeout(input);

                while (BaseCall.isReadyDelayed(input)) {
                    line = input.readLine();
                    DebugLogger.getInstance(mContext).log(TAG, line);
                    // The stored new and deleted state is copied onto the object before the server
                    // line is looked at, so a server flag always wins over the database value.
                    VoiceMail dbVoiceMail = repo.findById(voiceMail.getId());
                    if (dbVoiceMail != null) {
                        voiceMail.setNew(dbVoiceMail.isNew());
                        voiceMail.setDeleted(dbVoiceMail.isDeleted());
                    }

                    if (line.startsWith("*") && line.contains(" FLAGS (")) {
                        // The slice starts 8 characters after " FLAGS (", which is past the
                        // parenthesis, and drops the last two characters. For example, "* 3 FETCH
                        // (UID 42 FLAGS (\Seen))" gives "\Seen".
                        String flagString = line.substring(line.lastIndexOf(" FLAGS (") + 8, line.length() - 2);
                        if (!"".equalsIgnoreCase(flagString)) {
                            // Seen is tested first, so a message flagged both Seen and Deleted is
                            // only marked as not new.
                            if (flagString.contains("Seen")) {
                                voiceMail.setNew(false);
                            } else if (flagString.contains("Deleted")) {
                                voiceMail.setDeleted(true);
                            }
                        }
                    }
                    // This drains the rest of the reply right after the first line, so the outer
                    // loop usually handles a single line per command.
                    while (BaseCall.isReadyDelayed(input)) {
                        // skip remaining lines
                        input.readLine();
                    }
                    DebugLogger.getInstance(mContext).log(TAG, line);
                }
            } else {
                // don't need to fetch flags on a deleted voicemail
                DebugLogger.getInstance(mContext).log(TAG, "Not updating flags for a deleted voicemail");
            }
        }

        DebugLogger.getInstance(mContext).log(TAG, "flags should be done");

        // Any lines still waiting after the last command are discarded, so the next command starts
        // with an empty reader.
        while (BaseCall.isReadyDelayed(input)) {
            // skip remaining lines
            input.readLine();
            DebugLogger.getInstance(mContext).log(TAG, line);
        }
        DebugLogger.getInstance(mContext).log(TAG, "flags done");
        return voiceMails;
    }

    /**
     * Returns true at once when the file already exists. Otherwise it returns whether the body
     * part was found, belonged to this voicemail and was saved in full.
     */
    public Boolean downloadAmr(Context context, VoiceMail voiceMail,PrintWriter writer, BufferedReader input) throws IOException {
        if (!FileStorage.contains(voiceMail.getFileName(context))) {
            DebugLogger.getInstance(mContext).log(TAG, "Downloading amr for " + voiceMail.getId());
            int numBoundaries = 0;
            // The placeholder stays in use until a line mentioning "boundary" supplies the real
            // value.
            String boundaryValue = "-----------------";
            String line;
            String amrId = "";

            // The tag "5" here differs from the "05" used elsewhere, and nothing in this method
            // looks for a tagged reply.
            String cmd = "5 UID FETCH " + voiceMail.getId() +" BODY[TEXT]";
            Boolean saveSuccess = false;
            writer.println(cmd);
            BaseCall.blockingSleepUntilReadyOrTimeout(input);

            // The do-while with a false condition runs its body exactly once.
            do {
                // The first reply line is dropped unread.
                input.readLine();
                while (BaseCall.isReadyDelayed(input)) {
                    line = input.readLine();
                    DebugLogger.getInstance(mContext).log(TAG, line);
                    if (line.contains("boundary")) {
                        // The offset of 10 skips the word boundary together with the two
                        // characters after it, and the end index drops the last character. For
                        // example, boundary="abc" gives abc.
                        int index = line.indexOf("boundary") + 10;

                        boundaryValue = line.substring(index, line.length() -1);
                    }

                    if (onlyContains(line, boundaryValue)) {
                        numBoundaries++;
                    }

                    // After the second boundary line, the part headers are read up to the blank
                    // line, and the Content-Description header gives the id to check.
                    if (numBoundaries == 2) {
                        while (!TextUtils.isEmpty(line.trim())) {
                            if (line.startsWith("Content-Description")) {
                                amrId = parseAmrIdFromContentDescription(line);

                                ServiceProvider.get(LoggingService.class).log(TAG, "Parsed Amr Id = " + amrId);
                            }

                            line = input.readLine();
                        }

                        // The body is only saved when the id parsed from the header equals the
                        // requested voicemail id. An unparsable header gives an empty id and the
                        // rest of the reply is skipped.
                        if (amrId.equals(voiceMail.getId())) {
                            ServiceProvider.get(LoggingService.class).log(TAG, "Header is correct for requested amr.");

                            saveSuccess = saveBase64Stream(context, voiceMail.getFileName(context), input, boundaryValue);

                            if (!saveSuccess) {
                                ServiceProvider.get(LoggingService.class).log(TAG, "Something went wrong partially saving the amr, delete it.");

                                File file = new File(voiceMail.getFileLocation(context));
                                if (file.exists()) {
                                    ServiceProvider.get(LoggingService.class).log(TAG, "Deleting incomplete amr file.");
                                    file.delete();
                                }
                            }

                            // Raising the count past 2 stops the part block from being entered
                            // again for later lines.
                            numBoundaries++;
                        } else {
                            // Header is wrong: skip this amr
                            ServiceProvider.get(LoggingService.class).log(TAG, "Header  NOT is correct for requested amr !!!!! Abort parsed amr id: " + amrId);
                            while (BaseCall.isReadyDelayed(input)) {
                                // skip remaining lines
                                line = input.readLine();
                            }
                        }
                    }
                }
            } while (false);

            return saveSuccess;
        } else {
            DebugLogger.getInstance(mContext).log(TAG, voiceMail.getId() + ".amr already exists");
            return true;
        }
    }

    /**
     * Takes the text after the first space and splits it on underscores. The id is the middle
     * piece only when there are exactly three pieces, so "Content-Description: x_123_y" gives
     * "123". Any other shape gives an empty string.
     */
    private String parseAmrIdFromContentDescription(String line) {
        String id = "";

        // read the amr id from the header line to check that the amr data belongs to the requested amr
        int index = line.indexOf(" ");
        line = line.substring(index, line.length());
        String[] parts = line.split("_");
        if (parts.length == 3) {
            id = parts[1];
        }

        return id;
    }


    /**
     * @param line Line to check
     * @param check Word to check
     * @return if the line only contains the word to check.
     */
     private Boolean onlyContains(String line, String check) {
        // For example, "  abc abc " checked against "abc" is true, because every occurrence is
        // removed before trimming. "--abc" checked against "abc" is false, because "--" remains.
        Boolean result = false;

        if (line.contains(check)) {
            line = line.replace(check,"").trim();
            // if line is empty -> means it only contained the word to check
            if (TextUtils.isEmpty(line)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Decode the data from buffered reader in base64 format and store in new amr file
     * @param context Context
     * @param filename filename of the amr file
     * @param input BufferedReader
     * @param boundaryValue boundary value where to stop decoding
     * @return boolean value of successful decoding and storing the amr.
     */
    private Boolean saveBase64Stream(Context context, String filename, BufferedReader input, String boundaryValue) {
        Boolean downloadSuccess = false;

        String line = "";
        ByteArrayOutputStream bytes = null;

        try {
            bytes = new ByteArrayOutputStream();
            line = input.readLine();
            DebugLogger.getInstance(mContext).log("obravia_vvm_amr", line);

            while (line != null) {
                // Each non-blank line that is not the boundary is decoded on its own and appended.
                // The first blank or boundary line ends the body, and the rest of the reply is
                // drained.
                if (!TextUtils.isEmpty(line.trim()) && !onlyContains(line, boundaryValue)) {
                    bytes.write(Base64.decode(line, Base64.DEFAULT));
                    line = input.readLine();
                } else {
                    while (BaseCall.isReadyDelayed(input)) {
                        // skip remaining lines
                        input.readLine();
                    }
                    break;
                }
            }
            // The file is written once, after the whole body is buffered. An IOException before
            // this point leaves nothing saved, and so does an end of stream inside the body.
            if (line != null) {
                // Reaching this point with a non-null line means the body ended on a blank or
                // boundary line rather than at the end of the stream.
                FileStorage.save(filename, bytes.toByteArray());
                downloadSuccess = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            downloadSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            downloadSuccess = false;
        } finally {
            // The in-memory buffer is closed whatever happens, and any error while closing it is
            // ignored.
            try {
                if (bytes != null) {
                    bytes.flush();
                    bytes.close();
                }
            } catch (IOException ex) {
                // close bytes
            }
        }

        return downloadSuccess;
    }


}
