package be.obravia.kpng.visualvoicemail.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.activity.util.MailManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugLogMailTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logFileIsWrittenAndMailedToTheSmtpHost() throws Exception {
        // Robolectric gives each test a new external storage folder; the real app keeps one.
        ReflectionHelpers.setStaticField(DebugLogger.class, "mInstance", null);
        DebugLogger logger = DebugLogger.getInstance(context);
        logger.requestLog();
        String[] paths = logger.getLogFileLocations();
        assertEquals(1, paths.length);
        assertTrue(paths[0].endsWith("/Download/" + context.getString(context.getApplicationInfo().labelRes) + "/vvm_log"));

        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            assertTrue(MailManager.getInstance().sendMail(new File[] {new File(paths[0])}, new String[] {"vvm_log"}));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(MailManager.TO, mail.getAllRecipients()[0].toString());
            // Read as raw MIME: the app's javax.mail handlers would meet GreenMail's jakarta.mail ones.
            MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(mail.getRawInputStream(), mail.getContentType()));
            assertEquals("vvm_log", parts.getBodyPart(1).getFileName());
            String log = new String(parts.getBodyPart(1).getInputStream().readAllBytes());
            assertTrue(log, log.contains("Receiver name:"));
        } finally {
            smtp.stop();
        }
    }
}
