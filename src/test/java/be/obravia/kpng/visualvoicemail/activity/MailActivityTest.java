package be.obravia.kpng.visualvoicemail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.util.MailManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The debug log job: MailActivity mails the log4j files to smtp.mailer.example:25 (the test hosts file maps it here),
 * over STARTTLS with the JVM's key store.
 */
@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
    private MailActivity activity;

    @Before
    public void open() {
        // Robolectric gives each test a new external storage folder; the real app keeps one.
        ReflectionHelpers.setStaticField(DebugLogger.class, "mInstance", null);
        Crouton.cancelAllCroutons(); // its queue outlives other tests
        // setup runs create, start and resume; visible attaches the window, so the text search in
        // shows can reach the status message.
        activity = Robolectric.buildActivity(MailActivity.class).setup().visible().get();
    }

    @Test
    public void sendMailsTheLogFilesToTheSmtpHost() throws Exception {
        // Exactly one log Uri is expected, under Download/<app name>/vvm_log; a second log file or
        // another folder fails here before any mail is sent.
        List<Uri> logs = ShareManager.getLogUri(activity);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getPath().endsWith("/Download/" + activity.getString(R.string.app_name) + "/vvm_log"));

        // With requireTLS the server refuses a mail sent before STARTTLS. It takes its TLS sockets
        // from the JVM's default SSL context.
        Wiser smtp = Wiser.create(SMTPServer.port(25).bindAddress(InetAddress.getByName("127.0.0.1"))
                .requireTLS().startTlsSocketFactory(SSLContext.getDefault()));
        smtp.start();
        // The finally stops the server even when an assertion fails, so port 25 is free again for
        // the failure test, which needs nothing listening there.
        try {
            send();
            assertTrue(shows(R.string.stats_send_success));
            // A success leaves the send button disabled; the failure test expects it enabled
            // again.
            assertFalse(activity.findViewById(R.id.btn_send).isEnabled());

            // getMessages holds every message received since start; only the first is checked.
            MimeMessage mail = smtp.getMessages().get(0).getMimeMessage();
            assertEquals(MailManager.TO, mail.getAllRecipients()[0].toString());
            // Read as raw MIME: the app's javax.mail handlers would meet the server's jakarta.mail ones.
            MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(mail.getRawInputStream(), mail.getContentType()));
            // Index 1 is the second body part, which must be the attachment named vvm_log.
            assertEquals("vvm_log", parts.getBodyPart(1).getFileName());
            String log = new String(parts.getBodyPart(1).getInputStream().readAllBytes());
            // The whole log is passed as the assertion message, so a failing check prints what was
            // actually mailed.
            assertTrue(log, log.contains("Receiver name:be.obravia.kpng.visualvoicemail.receiver.TextSMSReceiver"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void failedSendShowsTheFailure() throws Exception {
        send(); // nothing listens on port 25
        assertTrue(shows(R.string.stats_send_failure_unknown));
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
    }

    /**
     * Clicks send, checks that the progress indicator shows at once, then waits until the button
     * is visible again, which marks the end of the background send.
     */
    private void send() throws InterruptedException {
        View button = activity.findViewById(R.id.btn_send);
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prg_loading).getVisibility());
        // At most 500 rounds of 20 ms, about 10 s; each round idles the main looper so posted UI
        // updates run. A timeout does not fail here; the caller's assertions report it.
        for (int i = 0; i < 500 && button.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * True when any view in the window's tree shows the given string; findViewsWithText matches
     * text that contains it, ignoring case.
     */
    private boolean shows(int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
