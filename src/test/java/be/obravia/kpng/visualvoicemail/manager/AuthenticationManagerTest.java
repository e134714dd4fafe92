/*
 * Checks AuthenticationManager.getMd5Response, which builds a DIGEST-MD5 answer from a base64
 * challenge that follows an IMAP "+ " continuation. The test fixes the client nonce so the encoded
 * answer can be compared word for word. It also checks that a reply that is not a continuation, or
 * a challenge without realm and nonce, gives null.
 */
package be.obravia.kpng.visualvoicemail.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import be.obravia.kpng.visualvoicemail.data.models.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    /** The worked example of RFC 2831, section 4. */
    @Test
    public void digestMd5ResponseMatchesTheRfcExample() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // PreferencesManager and ConfigManager keep singletons in static mInstance fields.
        // Clearing them makes this test build both again, so the config set below is the one they
        // use.
        for (Class<?> c : new Class<?>[]{PreferencesManager.class, ConfigManager.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Config config = new Config();
        // The server name becomes part of digest-uri as imap/elwood.innosoft.com.
        config.mServer = "elwood.innosoft.com";
        ConfigManager.getInstance(context).updateConfig(config);
        String challenge = "realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\",algorithm=md5-sess,charset=utf-8";
        AuthenticationManager manager = new AuthenticationManager(context);

        // The fourth argument sets the cnonce. Without it the response value could not match the
        // expected string.
        String answer = manager.getMd5Response("+ " + Base64.encodeToString(challenge.getBytes(), Base64.NO_WRAP), "chris", "secret", "OA6MHXh6VqTrRk");
        assertEquals("charset=utf-8,username=\"chris\",realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",nc=00000001,"
                + "cnonce=\"OA6MHXh6VqTrRk\",digest-uri=\"imap/elwood.innosoft.com\",response=d388dad90d4bbd760a152321f2143af7,qop=auth",
                new String(Base64.decode(answer, Base64.DEFAULT)));
        assertNull(manager.getMd5Response("01 NO AUTHENTICATE failure", "chris", "secret"));
        assertNull(manager.getMd5Response("+ " + Base64.encodeToString("qop=\"auth\"".getBytes(), Base64.NO_WRAP), "chris", "secret"));
    }
}
