/*
 * Sends one SMS through SmsHelper, then fires its sent and delivery PendingIntents to check that
 * both the per-send listener and the helper-wide listener hear each outcome. Each result reaches
 * the per-send listener first, tagged with id 1, and then the global one, in the order sent,
 * failed, delivered. Firing the same sent intent twice shows that every result is reported, not
 * only the first.
 */
package be.obravia.kpng.visualvoicemail.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;

import be.obravia.kpng.visualvoicemail.SmsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsHelperTest {

    @Test
    public void sendShowsTextAndReportsSentFailedDelivered() throws Exception {
        Application app = SmsFixture.reset();
        final List<String> heard = new ArrayList<>();
        // Records status and id; the expected list shows this first send gets id 1.
        OnSmsSendCompleteListener listener = (status, id) -> heard.add(status + "#" + id);
        SmsHelper.get(app).setSmsSendCompleteListener((status, id) -> heard.add("all:" + status));

        SmsHelper.get(app).sendSms("STATUS", "8686", listener);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("8686", sent.getDestinationAddress());
        assertEquals("STATUS", sent.getText());

        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        sent.getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        sent.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        // Idle once so all three queued results are delivered before comparing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("SMS_SENT#1", "all:SMS_SENT", "SMS_FAILED#1", "all:SMS_FAILED",
                "SMS_DELIVERED#1", "all:SMS_DELIVERED"), heard);
    }
}
