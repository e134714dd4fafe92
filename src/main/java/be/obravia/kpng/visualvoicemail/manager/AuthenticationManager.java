/*
 * The public method draws a random client nonce and hands it to the package-private overload,
 * which takes the nonce as an argument, so a fixed one can be passed. That overload decodes the
 * challenge, parses its key=value directives, computes the MD5 digest and base64-encodes the
 * reply. The digest-uri comes from the server stored by ConfigManager.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the server's DIGEST-MD5 challenge (RFC 2831, qop=auth) for IMAP AUTHENTICATE.
 */
public class AuthenticationManager {
    /**
     * One directive: a name, then either a quoted value (group 2, backslash escapes allowed) or a
     * bare value up to the next comma (group 3).
     */
    private static final Pattern DIRECTIVE = Pattern.compile("([a-zA-Z-]+)=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]*))");

    private final Context mContext;

    public AuthenticationManager(Context context) {
        mContext = context;
    }

    /**
     * @param challengeLine the server line "+ &lt;base64 challenge&gt;"
     * @return the base64 digest-response to send, or null when the line holds no challenge
     */
    public String getMd5Response(String challengeLine, String user, String password) {
        // 16 random bytes give a 32-character lower-case hex cnonce.
        byte[] cnonce = new byte[16];
        new SecureRandom().nextBytes(cnonce);
        return getMd5Response(challengeLine, user, password, hex(cnonce));
    }

    String getMd5Response(String challengeLine, String user, String password, String cnonce) {
        // Any line that is not a server continuation starting with "+" yields null.
        if (challengeLine == null || !challengeLine.trim().startsWith("+")) {
            return null;
        }
        Map<String, String> challenge = new HashMap<>();
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below
            // and turned into null.
            String decoded = new String(Base64.decode(challengeLine.trim().substring(1).trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
            Matcher m = DIRECTIVE.matcher(decoded);
            while (m.find()) {
                // Names are lower-cased. A quoted value has each backslash-escaped character
                // replaced by that character, so a\"b becomes a"b. A bare value is trimmed. A
                // repeated directive keeps its last value.
                challenge.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3).trim());
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        String nonce = challenge.get("nonce");
        if (nonce == null) {
            return null;
        }
        // A challenge without a realm uses the empty realm, both in the hash and in the reply.
        String realm = challenge.containsKey("realm") ? challenge.get("realm") : "";
        // With a stored server host, the URI is imap/host.
        String digestUri = "imap/" + ConfigManager.getInstance(mContext).getConfig().mServer;
        // Each challenge gets exactly one answer, so the nonce count is fixed at 1.
        String nc = "00000001";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] secret = md5.digest((user + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
            // digest() above reset md5, so this starts a fresh hash whose input is the binary
            // 16-byte secret, not its hex, followed by :nonce:cnonce; the result is HA1.
            md5.update(secret);
            String ha1 = hex(md5.digest((":" + nonce + ":" + cnonce).getBytes(StandardCharsets.UTF_8)));
            // For qop=auth, A2 is AUTHENTICATE:digest-uri.
            String ha2 = hex(md5.digest(("AUTHENTICATE:" + digestUri).getBytes(StandardCharsets.UTF_8)));
            // The response is the hex MD5 of HA1:nonce:nc:cnonce:auth:HA2.
            String response = hex(md5.digest((ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
            // charset=utf-8 is sent back only when the server's challenge named a charset.
            String answer = (challenge.containsKey("charset") ? "charset=utf-8," : "")
                    + "username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",nc=" + nc
                    + ",cnonce=\"" + cnonce + "\",digest-uri=\"" + digestUri + "\",response=" + response + ",qop=auth";
            // NO_WRAP keeps the base64 on one line, as a single IMAP command line needs.
            return Base64.encodeToString(answer.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * & 0xff keeps negative bytes from printing as ffffffxx; each byte gives exactly two hex
     * digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
