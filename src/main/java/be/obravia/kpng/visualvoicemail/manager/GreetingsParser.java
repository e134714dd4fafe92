/*
 * Manages voicemail greetings on a mail server by exchanging IMAP-style text commands over a
 * reader and writer that the caller supplies. It lists message UIDs, reads each greeting's type
 * and duration from its headers, reads and stores flags, saves a greeting's AMR audio from base64
 * into app storage, and appends a new greeting as a multipart message. Each public method writes a
 * tagged command, waits on the reader through the BaseCall helpers, and reads lines until its
 * tagged reply arrives or the reader goes quiet. Calls must therefore run one after another on the
 * same connection, and several methods first drain leftover lines so that a stale reply is not
 * read as their own.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.Utils.Base64EncodeLengthStream;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.NullOutputStream;
import be.obravia.kpng.visualvoicemail.data.api.calls.BaseCall;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GreetingsParser {

    private static final String TAG = "obravia_vvm";

    private SimpleDateFormat mDateFormat;
    private Context mContext;

    /**
     * Created on the first getInstance call and then reused, so the context passed on that first
     * call is the one kept for logging; contexts passed on later calls are ignored.
     */
    private static GreetingsParser mInstance;

    private GreetingsParser (@NonNull Context context) {
        mDateFormat =  new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        mContext = context;
    }

    public static GreetingsParser getInstance(@NonNull Context context) {
        if(mInstance == null) {
            mInstance = new GreetingsParser(context);
        }

        return mInstance;
    }

    /**
     * Sends one header-only fetch per greeting, in list order, and fills in each greeting's type
     * and duration from the reply lines; the greetings are changed in place and the same list is
     * returned.
     */
    public List<Greeting> updateMeta(List<Greeting> greetings, PrintWriter writer, BufferedReader reader) throws IOException {
        //fetch headers for greeting metadata
        for (Greeting greeting: greetings) {
            DebugLogger.getInstance(mContext).log(TAG, "Fetching Header");
            String command = "05 UID FETCH " + greeting.getServerId() + " BODY.PEEK[HEADER]";
            DebugLogger.getInstance(mContext).log(TAG, command);
            writer.println(command);
            // Waits for the first reply line, passing a timeout argument of 3200, before the
            // blocking reads below.
            BaseCall.blockingSleepUntilReadyOrTimeout(reader, 3200);

            //parse response to get metadata
            while (true) {
                String input = reader.readLine();
                DebugLogger.getInstance(mContext).log(TAG, input);
                if (input.contains("X-CNS-Greeting-Type")) {
                    // The value is the text between the first and second colon, trimmed; for
                    // example "Duration: 12" gives "12", then 12 seconds, and a non-numeric value
                    // makes Integer.valueOf throw NumberFormatException.
                    String [] pieces = input.split(":");
                    greeting.setType(pieces[1].trim());
                } else if (input.contains("Duration")) {
                    String[] pieces = input.split(":");
                    greeting.setDurationS(Integer.valueOf(pieces[1].trim()));
                }
                // The loop ends on the reply tagged "05", the tag of the command above: OK, NO or
                // BAD.
                if (input.startsWith("05 ")) {
                    break;
                }
                // Pauses 100 ms when nothing is buffered yet; an interrupt during the pause is
                // re-flagged on the thread and raised as InterruptedIOException to fit the
                // IOException signature.
                if (!reader.ready()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }
        }

        //flush non-greetings metadata stuff from the socket
        while (BaseCall.isReadyDelayed(reader)) {
            String data = reader.readLine();
            DebugLogger.getInstance(mContext).log(TAG, data);
        }

        return greetings;
    }

    /**
     * Fetches the flags of each greeting that has a non-empty server id and sets hasGreetingsFlag
     * and isDeleted from them; greetings without a server id are left unchanged.
     */
    public List<Greeting> updateFlags(List<Greeting> greetings, PrintWriter writer, BufferedReader reader) throws IOException {
        String input = "";

        for (int i = 0; i < greetings.size(); i++) {
            Greeting greeting = greetings.get(i);

            if (!greeting.getServerId().equals("")) {
                DebugLogger.getInstance(mContext).log(TAG, "Fetching flags for greeting: " + greeting.getServerId());
                writer.println("05 UID FETCH " + greeting.getServerId() + " FLAGS");
                BaseCall.blockingSleepUntilReadyOrTimeout(reader);
                while (true) {
                    input = reader.readLine();
                    DebugLogger.getInstance(mContext).log(TAG, input);
                    if (input.startsWith("*") && input.contains(" FLAGS (")) {
                        // Both values are reset before parsing, so a flag missing on the server
                        // clears a value that was set earlier.
                        greeting.setHasGreetingsFlag(false);
                        greeting.setIsDeleted(false);
                        // Keeps the text after " FLAGS (" (8 characters) and drops the last two
                        // characters; "* 3 FETCH (UID 7 FLAGS (\Seen $CNS-Greeting-On))" gives
                        // "\Seen $CNS-Greeting-On".
                        String onlyFlags = input.substring(input.lastIndexOf(" FLAGS (") + 8, input.length() - 2);

                        if (!"".equalsIgnoreCase(onlyFlags)) {
                            // The greeting flag is checked first, so a message carrying both flags
                            // is marked only as having the greeting flag and not as deleted.
                            if (onlyFlags.contains("CNS-Greeting-On")) {
                                greeting.setHasGreetingsFlag(true);
                            } else if (onlyFlags.contains("Deleted")) {
                                greeting.setIsDeleted(true);
                            }
                        }
                    }
                    if (input.startsWith("05 ")) {
                        break;
                    }
                    // The return value is not used; the call serves only as a short wait between
                    // reads.
                    BaseCall.isReadyDelayed(reader);
                }
            }
        }

        DebugLogger.getInstance(mContext).log(TAG, "flags should be done");

        while (BaseCall.isReadyDelayed(reader)) {
            input = reader.readLine();
            DebugLogger.getInstance(mContext).log(TAG, input);
        }

        DebugLogger.getInstance(mContext).log(TAG, "flags done");

        return greetings;
    }

    /**
     * Returns true with no server traffic when the local AMR file already exists; otherwise
     * fetches the message body and saves the second MIME part's base64 content through
     * saveBase64Stream, returning false if that part is never reached.
     */
    public Boolean downloadAmr(Context context, Greeting greeting, PrintWriter writer, BufferedReader reader) throws IOException {
        //does the amr file exist??
        File amrFile = new File(context.getFilesDir() + "/" + "greeting_" + greeting.getId() + ".amr");
        if (!amrFile.exists()) {
            DebugLogger.getInstance(mContext).log(TAG, "Downloading greeting amr for " + greeting.getServerId());
            int searchCount = 0;
            String line;
            Boolean success = false;

            //default boundary until the response announces one
            String boundary = "-----------------";

            writer.println("5 UID FETCH " + greeting.getServerId() + " BODY[TEXT]");

            BaseCall.blockingSleepUntilReadyOrTimeout(reader);

            //skip the first response line
            reader.readLine();

            while(BaseCall.isReadyDelayed(reader)){
                line = reader.readLine();
                DebugLogger.getInstance(mContext).log(TAG, line);
                //what is the boundary??
                if (line.contains("boundary")) {
                    // Takes the text between `boundary="` (10 characters) and the last character
                    // of the line; `boundary="abc"` gives abc.
                    boundary = line.substring(line.indexOf("boundary") + 10, line.length() - 1);
                }
                //get to the 2nd boundary line
                if (onlyContains(line, boundary)) {
                    searchCount++;
                }

                if (searchCount == 2) {
                    //skip the part headers up to the empty line
                    while (!TextUtils.isEmpty(line.trim())) {
                        line = reader.readLine();
                    }
                    success = saveBase64Stream(context, greeting.getFilename(), reader, boundary);
                }
            }
            return success;
        } else {
            DebugLogger.getInstance(mContext).log(TAG, greeting.getId() + ".amr already exists");

            return true;
        }
    }

    /**
     * True when data contains string and nothing but whitespace is left once every occurrence is
     * removed; ("  abc ", "abc") gives true and ("--abc", "abc") gives false.
     */
    private Boolean onlyContains(String data, String string) {
        //does the string contain string only
        Boolean result = false;
        if (data.contains(string)) {
            data = data.replace(string, "").trim();
            result = TextUtils.isEmpty(data);
        }
        return result;
    }

    /**
     * Brings the server's flags in line with the greeting: it removes the greeting flag when
     * hasGreetingsFlag is false, then adds \Deleted and/or the greeting flag as needed, draining
     * replies between steps; it returns true in every case that does not throw.
     */
    public Boolean storeNewFlags(PrintWriter writer, BufferedReader reader, Greeting greeting) throws IOException {
        Boolean result = true;
        String command = "";

        //flush pending responses
        while (BaseCall.isReadyDelayed(reader)) {
            String data = reader.readLine();
            DebugLogger.getInstance(mContext).log(TAG, data);
        }

        if (!greeting.hasGreetingsFlag()) {
            writer.println("03 UID STORE " + greeting.getServerId() + " -FLAGS ($CNS-Greeting-On)");
            BaseCall.blockingSleepUntilReadyOrTimeout(reader);

            while (BaseCall.isReadyDelayed(reader)) {
                String data = reader.readLine();
                DebugLogger.getInstance(mContext).log(TAG, data);
            }
        }

        String flagsToSet = "";
        // For example a deleted greeting that also has the flag gives "\Deleted $CNS-Greeting-On";
        // when neither applies, the string stays empty and no +FLAGS command is sent.
        flagsToSet += greeting.getIsDeleted() ? "\\Deleted " : "";
        flagsToSet += greeting.hasGreetingsFlag() ? "$CNS-Greeting-On" : "";
        if (!flagsToSet.trim().equals("")) {
            command = String.format("03 UID STORE " + greeting.getServerId() + " +FLAGS (%s)", flagsToSet);
            DebugLogger.getInstance(mContext).log(TAG, command);
            writer.println(command);
            writer.flush();

            BaseCall.blockingSleepUntilReadyOrTimeout(reader);
        }

        //flush pending responses
        while (BaseCall.isReadyDelayed(reader)) {
            String data = reader.readLine();
            DebugLogger.getInstance(mContext).log(TAG, data);
        }


        return result;
    }

    /**
     * Appends a new greeting to the GREETINGS mailbox as one literal made of the headers, a blank
     * line, the base64 audio and a closing boundary, and returns the greeting with the UID from
     * the server's OK line as its server id. It returns null if the server never sends "+ Ready",
     * if the audio cannot be sent, or if no OK line arrives.
     */
    public Greeting uploadGreeting(Context context, Greeting greeting, PrintWriter writer, BufferedReader reader, OutputStream stream) throws IOException {
        int paddingCount = 0;

        //flush the reader
        while (BaseCall.isReadyDelayed(reader)) {
            String data = reader.readLine();
            DebugLogger.getInstance(mContext).log(TAG, data);
        }

        // The config's mU value is used as both the From and To address.
        String user = ConfigManager.getInstance(context).getConfig().mU;
        String messageHeaders = "";
        messageHeaders += "From: " + user + "\r\n";
        messageHeaders += "To: " + user + "\r\n";
        messageHeaders += "Subject : greeting\r\n";
        messageHeaders += "MIME-Version: 1.0\r\n";
        String headerBoundary = "-123456XYZ";

        //is this long or short???
        StringBuilder sb = new StringBuilder();
        // LONG greetings are sent as normal-greeting; every other type is sent as voice-signature.
        if (greeting.getType() == Greeting.GreetingType.LONG) {
            sb.append("X-CNS-Greeting-Type: normal-greeting\r\n");
        } else {
            sb.append("X-CNS-Greeting-Type: voice-signature\r\n");
        }
        sb.append(messageHeaders);
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(headerBoundary).append("\"\r\n");
        // The same boundary is also written as the closing line after the audio.
        sb.append(headerBoundary).append("\r\n");
        sb.append("Content-Type: audio/amr; name=\"greeting.amr\"\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n");
        sb.append("Content-Disposition: attachment; filename=\"greeting.amr\"\r\n");


        String headers = sb.toString();

        DebugLogger.getInstance(mContext).log(TAG, headers);

        Long base64Length = calculateBase64Length(context, greeting);
        // The literal size is the base64 length plus the header length plus a 20-character margin;
        // for base64 of 1000 and headers of 300 this gives 1320. The bytes sent after the audio
        // (the CRLF after the headers, the CRLF after the audio and the boundary line, 16 in all)
        // fit within that margin.
        Long estimatedLength = base64Length + headers.length() + 10;
        estimatedLength += 10;

        DebugLogger.getInstance(mContext).log(TAG, "estimated length = " + estimatedLength.toString());
        DebugLogger.getInstance(mContext).log(TAG, "estimated base length :" + base64Length);
        // The {n} literal tells the server how many bytes of message follow; the server answers
        // with a continuation line before any of them are sent.
        writer.println(String.format("03 APPEND GREETINGS {%d}", estimatedLength));
        writer.flush();
        BaseCall.blockingSleepUntilReadyOrTimeout(reader, 8000);
        while (BaseCall.isReadyDelayed(reader)) {
            String data = reader.readLine();
            DebugLogger.getInstance(mContext).log(TAG, data);
            if (data.contains("+ Ready")) {
                writer.print(headers + "\r\n");
                // The writer must be flushed here because the base64 audio goes straight to the
                // raw stream, bypassing the writer's buffer.
                writer.flush();
                if (!uploadBase64Stream(context, stream, greeting)) {
                    return null;
                }

                //closing sequence
                writer.print("\r\n");
                writer.print(headerBoundary + "\r\n");
                writer.flush();
                BaseCall.blockingSleepUntilReadyOrTimeout(reader, 6400);
                //pad with empty lines until the server answers
                while (!reader.ready()) {
                    if (writer.checkError()) {
                        break;
                    }

                    paddingCount++;
                    DebugLogger.getInstance(mContext).log(TAG, "padding counter: " + paddingCount);
                    writer.print("\r\n");
                    writer.flush();
                    BaseCall.blockingSleepUntilReadyOrTimeout(reader);
                }

                while (BaseCall.isReadyDelayed(reader)) {
                    data = reader.readLine();
                    DebugLogger.getInstance(mContext).log(TAG, data);
                    if (data.contains("OK")) {
                        String searchMarker = "[";
                        // Takes the last bracketed part and the word after its last space; "03 OK
                        // [APPENDUID 1 42] APPEND completed" gives the segment "[APPENDUID 1 42]"
                        // and the UID "42".
                        String uidSegment = data.substring(data.lastIndexOf(searchMarker), data.lastIndexOf("]") + 1);
                        String uid = uidSegment.substring(uidSegment.lastIndexOf(" ") + 1, uidSegment.lastIndexOf("]"));
                        greeting.setServerId(uid.trim());
                        DebugLogger.getInstance(mContext).log(TAG, "ServerId of greeting is now " + uid.trim());
                        return greeting;
                    }
                }

                // Only the first "+ Ready" line is acted on; if no OK line followed, the method
                // falls through to return null.
                break;
            }
        }

        return null;
    }

    /**
     * Base64-encodes the greeting's AMR file onto the raw stream with CRLF line breaks, using the
     * same flags as calculateBase64Length so the byte count matches the size announced in APPEND;
     * it returns false when there is no file or the copy fails.
     */
    private Boolean uploadBase64Stream(Context context, OutputStream stream, Greeting greeting) {
        //base64
        Boolean result = false;

        if (greeting.hasAmrFile(context)) {
            File amrFile = greeting.getAmrFile(context);
            if (amrFile.exists()) {
                // NO_CLOSE: closing the encoder writes its last group and padding but keeps the
                // socket open.
                Base64OutputStream base64Stream = new Base64OutputStream(stream, Base64.CRLF | Base64.NO_CLOSE);
                try (FileInputStream inputStream = new FileInputStream(amrFile)) {
                    long numBytes = ByteStreams.copy(inputStream, base64Stream);
                    base64Stream.close();
                    DebugLogger.getInstance(mContext).log(TAG, "Base 64 write : " + numBytes);
                } catch (FileNotFoundException e) {
                    return result;
                } catch (IOException e) {
                    DebugLogger.getInstance(mContext).log(TAG, "Error base64 upload " + e.getMessage());
                    return result;
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Decodes the base64 body one line at a time into a private app file, then drains the rest of
     * the reply; it returns false on any exception, and whatever bytes were already written stay
     * in the file.
     */
    private Boolean saveBase64Stream(Context context, String filename, BufferedReader reader, String boundary) {
        Boolean result = false;
        String line;

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);

            line = reader.readLine();

            DebugLogger.getInstance(mContext).log(TAG + "_amr", line);
            //decode until an empty line or the closing boundary
            while (line != null && !TextUtils.isEmpty(line.trim()) && !onlyContains(line, boundary)) {
                // Each line is decoded separately, which relies on every base64 line holding whole
                // 4-character groups, as wrapped base64 lines do.
                fileOutputStream.write(Base64.decode(line, Base64.DEFAULT));
                line = reader.readLine();
            }

            // After the data ends, the remaining MIME lines and the tagged reply are read and
            // discarded so the connection is left ready for the next command.
            if (line != null) {
                while (BaseCall.isReadyDelayed(reader)) {
                    line = reader.readLine();
                }
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            result = true;
        } catch (Exception e) {
            DebugLogger.getInstance(mContext).log(TAG, e.getMessage());
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Measures the encoded size by encoding the file into an output that discards the bytes,
     * giving the count the upload will later send; it returns -1 when there is no file or the file
     * cannot be read.
     */
    private long calculateBase64Length(Context context, Greeting greeting) {
        long result = -1;

        if (greeting.hasAmrFile(context)) {
            File amrFile = greeting.getAmrFile(context);
            if (amrFile.exists()) {
                Base64EncodeLengthStream lengthStream = new Base64EncodeLengthStream(new NullOutputStream(), Base64.CRLF);
                try (FileInputStream inputStream = new FileInputStream(amrFile)) {
                    result = lengthStream.getEncodedLength(inputStream);
                    DebugLogger.getInstance(mContext).log(TAG, "Measured base64 length: " + result);
                } catch (IOException e) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Sends UID SEARCH ALL and collects the tokens after "* SEARCH"; "* SEARCH 4 7 9" gives ["4",
     * "7", "9"]. It returns null if no SEARCH line arrives, and an empty list if that line carries
     * no UIDs.
     */
    public List<String> getAllUids(PrintWriter writer, BufferedReader reader) throws IOException {
        DebugLogger.getInstance(mContext).log(TAG, "Fetching UIDs");

        String command = "04 UID SEARCH ALL";
        DebugLogger.getInstance(mContext).log(TAG, command);
        writer.println(command);
        BaseCall.blockingSleepUntilReadyOrTimeout(reader, 9600);

        List<String> uids = null;
        // Reading continues until the reader goes quiet, so the tagged "04" reply is also consumed
        // here.
        while (BaseCall.isReadyDelayed(reader)) {
            String data = reader.readLine();

            DebugLogger.getInstance(mContext).log(TAG, data);
            data = data.trim();
            if (data.startsWith("*") && data.contains("* SEARCH")) {
                uids = new ArrayList<>();
                //parse response to get UIDs
                String[] pieces = data.split(" ");
                for (int i = 2; i < pieces.length; i++) {
                    String s = pieces[i];
                    try {
                        uids.add(s);
                    } catch (Exception e) {
                        DebugLogger.getInstance(mContext).log(TAG, "Failed to parse UID from " + data);
                    }
                }
            }
        }

        DebugLogger.getInstance(mContext).log(TAG, "Done with getting all UIDS");

        return uids;
    }
}
