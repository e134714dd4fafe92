// Stand-in for the carrier's voicemail platform (not available): the account and mailbox OmtpServer serves.
package omtpserver;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One subscriber: user, password, the INBOX of voicemails and faxes, and the Greetings folder.
 * Every message has a UID unique in the mailbox.
 */
public class Mailbox {
    public String user;
    public String password;
    public int pwMinLength = 4;
    public int pwMaxLength = 8;
    /** Set once the client sent XCLOSE_NUT (the new-user tutorial is done). */
    public volatile boolean nutClosed;
    public final List<Message> inbox = new ArrayList<>();
    public final List<Message> greetings = new ArrayList<>();
    private long nextUid = 1;

    public static class Message {
        public final long uid;
        public final String from;
        public final long date;
        public final boolean fax;
        /** For greetings: normal-greeting or voice-signature. */
        public final String greetingType;
        public final byte[] data;
        public final Set<String> flags = new LinkedHashSet<>();

        Message(long uid, String from, long date, boolean fax, String greetingType, byte[] data, String... flags) {
            this.uid = uid;
            this.from = from;
            this.date = date;
            this.fax = fax;
            this.greetingType = greetingType;
            this.data = data;
            this.flags.addAll(Arrays.asList(flags));
        }

        /** Seconds of AMR audio, or pages of a fax. */
        public int duration() {
            return fax ? pdfPages(data) : amrSeconds(data);
        }
    }

    public Mailbox(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public synchronized Message addVoicemail(String from, long date, boolean fax, byte[] data, String... flags) {
        Message m = new Message(nextUid++, from, date, fax, null, data, flags);
        inbox.add(m);
        return m;
    }

    public synchronized Message addGreeting(String type, byte[] amr, String... flags) {
        Message m = new Message(nextUid++, user, System.currentTimeMillis(), false, type, amr, flags);
        greetings.add(m);
        return m;
    }

    /**
     * Reads dir/mailbox.properties: user, password, then one line per message, in order:
     * vm.N = sender, yyyy-MM-dd HH:mm, file (.amr voice or .pdf fax) [, flags]
     * greeting.N = normal-greeting|voice-signature, file.amr [, flags]
     */
    public static Mailbox fromDirectory(File dir) throws Exception {
        Properties p = new Properties();
        try (Reader r = new FileReader(new File(dir, "mailbox.properties"))) {
            p.load(r);
        }
        Mailbox box = new Mailbox(p.getProperty("user"), p.getProperty("password"));
        for (int i = 1; p.getProperty("vm." + i) != null; i++) {
            String[] f = p.getProperty("vm." + i).split(",");
            long date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(f[1].trim()).getTime();
            String file = f[2].trim();
            box.addVoicemail(f[0].trim(), date, file.endsWith(".pdf"), Files.readAllBytes(new File(dir, file).toPath()), flags(f, 3));
        }
        for (int i = 1; p.getProperty("greeting." + i) != null; i++) {
            String[] f = p.getProperty("greeting." + i).split(",");
            box.addGreeting(f[0].trim(), Files.readAllBytes(new File(dir, f[1].trim()).toPath()), flags(f, 2));
        }
        return box;
    }

    private static String[] flags(String[] fields, int index) {
        return fields.length > index ? fields[index].trim().split("\\s+") : new String[0];
    }

    /** AMR-NB storage format: "#!AMR\n", then 20 ms frames whose size follows the frame type. */
    static int amrSeconds(byte[] amr) {
        final int[] sizes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
        int frames = 0;
        for (int i = 6; i < amr.length; i += sizes[(amr[i] >> 3) & 0x0f]) {
            frames++;
        }
        return (frames + 49) / 50;
    }

    static int pdfPages(byte[] pdf) {
        Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (m.find()) {
            pages++;
        }
        return pages;
    }
}
