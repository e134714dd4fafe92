// Stand-in for the carrier's OMTP voicemail server (not available): IMAP over TLS on a port of this machine.
package omtpserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Serves one Mailbox to OMTP clients: AUTHENTICATE DIGEST-MD5 (RFC 2831) or LOGIN, SELECT INBOX or
 * Greetings, UID SEARCH, UID FETCH (BODY.PEEK[HEADER], FLAGS, BODY[TEXT]), UID STORE, APPEND with
 * APPENDUID, XCHANGE_TUI_PWD, XCLOSE_NUT and LOGOUT. Its TLS key is the JVM's default key store
 * (javax.net.ssl.keyStore, e.g. stubs/omtpserver/localhost.p12 for CN=localhost).
 *
 * Run: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASS -cp target/classes
 * omtpserver.OmtpServer PORT MAILBOX_DIR
 */
public class OmtpServer implements Closeable {
    private static final Pattern DIRECTIVE = Pattern.compile("([a-zA-Z-]+)=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]*))");
    /**
     * The UID prefix is optional and dropped, so a plain FETCH, SEARCH or STORE reads its set as
     * UIDs, unlike IMAP (RFC 3501), where the commands without UID take message sequence numbers.
     */
    private static final Pattern COMMAND = Pattern.compile("(\\S+) (?:UID )?(\\S+) ?(.*)", Pattern.CASE_INSENSITIVE);

    private final Mailbox mailbox;
    private final ServerSocket serverSocket;
    /** While false, commands are read but never answered. */
    public volatile boolean answering = true;

    public OmtpServer(Mailbox mailbox, int port) throws IOException {
        this.mailbox = mailbox;
        serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port);
        Thread acceptor = new Thread(this::accept, "omtp-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        OmtpServer server = new OmtpServer(Mailbox.fromDirectory(new File(args[1])), Integer.parseInt(args[0]));
        System.out.println("OMTP server for " + server.mailbox.user + " on localhost:" + server.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> new Session(socket).run(), "omtp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private class Session {
        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        private boolean authenticated;
        private List<Mailbox.Message> selected;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                in = s.getInputStream();
                out = s.getOutputStream();
                send("* OK IMAP4rev1 OMTP server ready");
                String line;
                while ((line = readLine()) != null) {
                    Matcher m = COMMAND.matcher(line.trim());
                    // Blank lines (the client's padding and its answer to the final auth step) are ignored.
                    if (!m.matches() || !answering) {
                        continue;
                    }
                    synchronized (mailbox) {
                        if (!command(m.group(1), m.group(2).toUpperCase(Locale.ROOT), m.group(3))) {
                            return;
                        }
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // the client went away
            }
        }

        /** @return false once the session ends */
        private boolean command(String tag, String cmd, String args) throws Exception {
            if (cmd.equals("LOGOUT")) {
                send("* BYE logging out");
                send(tag + " OK LOGOUT completed");
                return false;
            } else if (cmd.equals("AUTHENTICATE") && args.equalsIgnoreCase("digest-md5")) {
                authenticated = digestMd5(tag);
            } else if (cmd.equals("LOGIN")) {
                String[] a = args.split(" ");
                authenticated = a.length == 2 && a[0].equals(mailbox.user) && a[1].equals(mailbox.password);
                send(tag + (authenticated ? " OK LOGIN completed" : " NO LOGIN failed"));
            } else if (!authenticated) {
                send(tag + " BAD not authenticated");
            } else if (cmd.equals("SELECT")) {
                selected = folder(args);
                if (selected == null) {
                    send(tag + " NO no such mailbox");
                } else {
                    send("* " + selected.size() + " EXISTS");
                    send("* FLAGS (\\Seen \\Deleted $CNS-Greeting-On)");
                    send("* OK [UIDVALIDITY 1] UIDs valid");
                    send(tag + " OK [READ-WRITE] SELECT completed");
                }
            } else if (cmd.equals("SEARCH") && selected != null) {
                StringBuilder sb = new StringBuilder("* SEARCH");
                // Only the first word counts, as ALL or a UID set; any other search key, such as
                // UNSEEN, matches nothing here, while IMAP selects messages by such keys.
                for (Mailbox.Message msg : matching(args.split(" ")[0])) {
                    sb.append(' ').append(msg.uid);
                }
                send(sb.toString());
                send(tag + " OK SEARCH completed");
            } else if (cmd.equals("FETCH") && selected != null) {
                String item = args.substring(args.indexOf(' ') + 1).toUpperCase(Locale.ROOT);
                for (Mailbox.Message msg : matching(args.split(" ")[0])) {
                    String head = "* " + (selected.indexOf(msg) + 1) + " FETCH (UID " + msg.uid;
                    if (item.equals("FLAGS")) {
                        send(head + " FLAGS (" + String.join(" ", msg.flags) + "))");
                    } else {
                        // Every item other than exactly FLAGS is answered with the header or the
                        // text, and fetching BODY[TEXT] leaves the flags as they are, unlike IMAP,
                        // where a BODY[...] fetch without PEEK sets \Seen.
                        boolean header = item.contains("HEADER");
                        byte[] literal = (header ? header(msg) : text(msg)).getBytes(StandardCharsets.ISO_8859_1);
                        send(head + (header ? " BODY[HEADER] {" : " BODY[TEXT] {") + literal.length + "}");
                        out.write(literal);
                        send(")");
                    }
                }
                send(tag + " OK FETCH completed");
            } else if (cmd.equals("STORE") && selected != null) {
                Matcher m = Pattern.compile("(\\S+) ([+-]?)FLAGS(?:\\.SILENT)? \\((.*)\\)", Pattern.CASE_INSENSITIVE).matcher(args);
                if (!m.matches()) {
                    send(tag + " BAD STORE syntax");
                    return true;
                }
                List<String> flags = new ArrayList<>();
                for (String f : m.group(3).trim().split("\\s+")) {
                    if (!f.isEmpty()) {
                        flags.add(f);
                    }
                }
                for (Mailbox.Message msg : matching(m.group(1))) {
                    if (m.group(2).isEmpty()) {
                        msg.flags.clear();
                    }
                    if (m.group(2).equals("-")) {
                        msg.flags.removeAll(flags);
                    } else {
                        msg.flags.addAll(flags);
                    }
                    // This untagged FETCH is sent even for FLAGS.SILENT, which in IMAP suppresses
                    // it.
                    send("* " + (selected.indexOf(msg) + 1) + " FETCH (UID " + msg.uid + " FLAGS (" + String.join(" ", msg.flags) + "))");
                }
                send(tag + " OK STORE completed");
            } else if (cmd.equals("APPEND")) {
                append(tag, args);
            } else if (cmd.equals("XCHANGE_TUI_PWD")) {
                changePassword(tag, args);
            } else if (cmd.equals("XCLOSE_NUT")) {
                mailbox.nutClosed = true;
                send(tag + " OK NUT closed");
            } else {
                send(tag + " BAD unknown command or no mailbox selected");
            }
            return true;
        }

        private List<Mailbox.Message> folder(String name) {
            name = name.replace("\"", "").trim();
            return name.equalsIgnoreCase("INBOX") ? mailbox.inbox : name.equalsIgnoreCase("Greetings") ? mailbox.greetings : null;
        }

        /** The messages of the selected folder whose UID is in the set (n, n:m, n:*, comma-separated), or all for ALL. */
        private List<Mailbox.Message> matching(String set) {
            long max = selected.isEmpty() ? 0 : selected.get(selected.size() - 1).uid;
            List<Mailbox.Message> result = new ArrayList<>();
            for (Mailbox.Message msg : selected) {
                boolean in = set.equalsIgnoreCase("ALL");
                for (String range : set.split(",")) {
                    String[] ends = range.split(":");
                    try {
                        long a = ends[0].equals("*") ? max : Long.parseLong(ends[0]);
                        long b = ends.length == 1 ? a : ends[1].equals("*") ? max : Long.parseLong(ends[1]);
                        in |= msg.uid >= Math.min(a, b) && msg.uid <= Math.max(a, b);
                    } catch (NumberFormatException e) {
                        // not a UID set
                    }
                }
                if (in) {
                    result.add(msg);
                }
            }
            return result;
        }

        /** RFC 2831 DIGEST-MD5 with qop=auth; the client's response must match the mailbox password. */
        private boolean digestMd5(String tag) throws Exception {
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            String nonce = Base64.getEncoder().encodeToString(random);
            send("+ " + b64("realm=\"localhost\",nonce=\"" + nonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess"));
            String answer = readLine();
            Map<String, String> d = new HashMap<>();
            try {
                Matcher m = DIRECTIVE.matcher(new String(Base64.getMimeDecoder().decode(answer.trim()), StandardCharsets.UTF_8));
                while (m.find()) {
                    d.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3).trim());
                }
            } catch (IllegalArgumentException e) {
                // not base64: fails below
            }
            String uri = d.getOrDefault("digest-uri", "");
            boolean ok = mailbox.user.equals(d.get("username")) && nonce.equals(d.get("nonce")) && "auth".equals(d.get("qop"))
                    && uri.startsWith("imap/") && d.containsKey("cnonce") && d.containsKey("nc")
                    && digest(d, "AUTHENTICATE:" + uri).equals(d.get("response"));
            if (!ok) {
                send(tag + " NO AUTHENTICATE failure");
                return false;
            }
            send("+ " + b64("rspauth=" + digest(d, ":" + uri)));
            readLine();
            send(tag + " OK - success");
            return true;
        }

        private String digest(Map<String, String> d, String a2) throws Exception {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String realm = d.getOrDefault("realm", "");
            byte[] secret = md5.digest((mailbox.user + ":" + realm + ":" + mailbox.password).getBytes(StandardCharsets.UTF_8));
            md5.update(secret);
            String ha1 = hex(md5.digest((":" + d.get("nonce") + ":" + d.get("cnonce")).getBytes(StandardCharsets.UTF_8)));
            String ha2 = hex(md5.digest(a2.getBytes(StandardCharsets.UTF_8)));
            return hex(md5.digest((ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
        }

        /**
         * APPEND of a greeting as the client composes it: headers with X-CNS-Greeting-Type and the
         * boundary, parts divided by lines equal to the boundary, the audio in base64.
         */
        private void append(String tag, String args) throws IOException {
            // A flag list or date given with APPEND is skipped by this pattern, so the new
            // greeting gets no flags, unlike IMAP, which sets the listed flags on the appended
            // message.
            Matcher m = Pattern.compile("(\\S+).*\\{(\\d+)\\}").matcher(args);
            List<Mailbox.Message> target = m.matches() ? folder(m.group(1)) : null;
            // IMAP accepts APPEND to any existing mailbox; this stub refuses INBOX and every name
            // but Greetings.
            if (target != mailbox.greetings) {
                send(tag + " NO [TRYCREATE] only greetings can be appended");
                return;
            }
            send("+ Ready for literal data");
            out.flush();
            byte[] literal = in.readNBytes(Integer.parseInt(m.group(2)));
            readLine();
            String[] lines = new String(literal, StandardCharsets.ISO_8859_1).split("\r?\n");
            String type = "normal-greeting";
            String boundary = null;
            StringBuilder audio = new StringBuilder();
            int parts = 0;
            boolean body = false;
            for (String line : lines) {
                if (line.startsWith("X-CNS-Greeting-Type:")) {
                    type = line.substring(20).trim();
                } else if (boundary == null && line.contains("boundary=\"")) {
                    boundary = line.substring(line.indexOf("boundary=\"") + 10, line.lastIndexOf('"'));
                } else if (boundary != null && line.trim().equals(boundary)) {
                    parts++;
                    body = false;
                } else if (parts == 1 && line.trim().isEmpty()) {
                    body = true;
                } else if (body) {
                    audio.append(line.trim());
                }
            }
            Mailbox.Message greeting = mailbox.addGreeting(type, Base64.getMimeDecoder().decode(audio.toString()));
            send(tag + " OK [APPENDUID 1 " + greeting.uid + "] APPEND completed");
        }

        /** XCHANGE_TUI_PWD PWD=new OLD_PWD=old: digits only, within the length limits, not trivial. */
        private void changePassword(String tag, String args) throws IOException {
            Matcher m = Pattern.compile("PWD=(\\S*) OLD_PWD=(\\S*)", Pattern.CASE_INSENSITIVE).matcher(args);
            if (!m.matches()) {
                send(tag + " BAD syntax error");
                return;
            }
            String pwd = m.group(1);
            if (!m.group(2).equals(mailbox.password)) {
                send(tag + " NO old password mismatch");
            } else if (!pwd.matches("\\d+") || pwd.length() < mailbox.pwMinLength || pwd.length() > mailbox.pwMaxLength) {
                send(tag + " NO password invalid");
            } else if (pwd.chars().distinct().count() == 1 || "0123456789".contains(pwd) || "9876543210".contains(pwd)) {
                send(tag + " NO password too weak");
            } else {
                mailbox.password = pwd;
                send(tag + " OK password changed");
            }
        }

        private String header(Mailbox.Message msg) {
            StringBuilder sb = new StringBuilder();
            sb.append("From: ").append(msg.from).append("\r\n");
            sb.append("To: ").append(mailbox.user).append("\r\n");
            sb.append("Date: ").append(new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(msg.date))).append("\r\n");
            if (msg.greetingType != null) {
                sb.append("Subject: greeting\r\nX-CNS-Greeting-Type: ").append(msg.greetingType).append("\r\n");
            } else {
                sb.append(msg.fax ? "Subject: fax\r\nMessage-Context: fax-message\r\n" : "Subject: voice mail\r\nMessage-Context: voice-message\r\n");
            }
            sb.append(msg.fax ? "X-Content-Pages: " : "Content-Duration: ").append(msg.duration()).append("\r\n");
            sb.append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(boundary(msg)).append("\"\r\n\r\n");
            return sb.toString();
        }

        /**
         * The message text in the form the client composes and parses: the boundary declared on
         * the first line, parts divided by lines equal to it, a text part, then the attachment in
         * base64 with a Content-Description of the form vvm_UID_kind.
         */
        private String text(Mailbox.Message msg) {
            String b = boundary(msg);
            String kind = msg.greetingType != null ? "greeting" : msg.fax ? "fax" : "voice";
            String name = msg.uid + (msg.fax ? ".pdf" : ".amr");
            return "Content-Type: multipart/mixed; boundary=\"" + b + "\"\r\n" + b + "\r\n"
                    + "Content-Type: text/plain; charset=us-ascii\r\n\r\n"
                    + kind + " message of " + msg.duration() + (msg.fax ? " pages" : " seconds") + "\r\n" + b + "\r\n"
                    + "Content-Type: " + (msg.fax ? "application/pdf" : "audio/amr") + "; name=\"" + name + "\"\r\n"
                    + "Content-Transfer-Encoding: base64\r\n"
                    + "Content-Description: vvm_" + msg.uid + "_" + kind + "\r\n"
                    + "Content-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n"
                    + Base64.getMimeEncoder().encodeToString(msg.data) + "\r\n\r\n" + b + "\r\n";
        }

        private String boundary(Mailbox.Message msg) {
            return "-vvm-part-" + msg.uid;
        }

        private String b64(String s) {
            return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
        }

        private String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }

        private void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** One line without its CRLF, or null at the end of the stream. */
        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
