/*
 * Checks which plain-text SMS the app swallows. While it is enabled, Dutch and French
 * new-voicemail notices and texts starting with //VVM: from the platform number are consumed
 * (false), while other texts and any text from another sender pass through (true).
 */
package be.obravia.kpng.visualvoicemail.receiver;

import static be.obravia.kpng.visualvoicemail.SmsFixture.PLATFORM;
import static be.obravia.kpng.visualvoicemail.SmsFixture.receive;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSMSReceiverTest {

    @Test
    public void swallowsPlatformVoicemailTextsOnlyWhileEnabled() throws Exception {
        Application app = SmsFixture.reset();
        assertFalse(receive(PLATFORM, false, "U hebt een nieuwe voicemail"));
        assertFalse(receive(PLATFORM, false, "Vous avez un nouveau message vocal"));
        assertFalse(receive(PLATFORM, false, "//VVM:SYNC:ev=NM;id=1"));
        assertTrue(receive(PLATFORM, false, "Your bill is ready"));
        assertTrue(receive("0470000000", false, "You have a new voicemail"));

        // Once disabled, even a voicemail notice from the platform passes through.
        SettingsManager.getInstance(app).setEnabled(false);
        assertTrue(receive(PLATFORM, false, "You have a new voicemail"));
    }
}
