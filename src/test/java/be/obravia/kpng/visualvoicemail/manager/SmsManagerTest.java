/*
 * Checks the outgoing side of SmsManager under Robolectric. It covers which text goes to the
 * platform number for status, enable and disable requests, how activation resends on timeout and
 * then gives up, and how a failed send reaches error listeners and analytics. Sends are read from
 * the shadow of the default telephony SmsManager, and timeouts are driven by advancing the main
 * looper clock. Every error the manager reports is collected into one list, so the tests can
 * compare exact sequences.
 */
package be.obravia.kpng.visualvoicemail.manager;

import static be.obravia.kpng.visualvoicemail.SmsFixture.PLATFORM;
import static be.obravia.kpng.visualvoicemail.SmsFixture.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager.ErrorType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsManagerTest {
    private Application app;
    private SmsManager sms;
    /**
     * Filled by the listener registered in setUp, in the order the errors are raised.
     */
    private final List<ErrorType> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = SmsFixture.reset();
        sms = SmsManager.getInstance(app);
        sms.addErrorListener(errors::add);
    }

    private ShadowSmsManager sent() {
        return shadowOf(android.telephony.SmsManager.getDefault());
    }

    /**
     * Returns the last sent text after checking it went to PLATFORM, then clears it so the next
     * call or an assertNull sees only later sends.
     */
    private String lastText() {
        ShadowSmsManager.TextSmsParams last = sent().getLastSentTextMessageParams();
        assertEquals(PLATFORM, last.getDestinationAddress());
        sent().clearLastSentTextMessageParams();
        return last.getText();
    }

    @Test
    public void sendsStatusEnableAndDisableTexts() {
        sms.sendStatusSms();
        assertEquals("STATUS", lastText());
        sms.sendEnableApp();
        assertEquals("ACTIVATE", lastText());
        // Enabling records the wish to be enabled; disabling, checked below, clears it.
        assertTrue(PreferencesManager.getInstance(app).wantsToEnable());
        sms.sendDisableApp();
        assertEquals("DEACTIVATE", lastText());
        assertEquals(false, PreferencesManager.getInstance(app).wantsToEnable());
    }

    @Test
    public void activationResendsOnTimeoutUpToTheMaximumUntilStatusArrives() throws Exception {
        int timeout = app.getResources().getInteger(be.obravia.kpng.visualvoicemail.R.integer.activation_timeout_ms);
        int max = app.getResources().getInteger(be.obravia.kpng.visualvoicemail.R.integer.activation_max_attempts);
        sms.sendActivation();
        assertEquals("ACTIVATE", lastText());

        // One timeout with no STATUS reply reports ACTIVATION_TIMEOUT and resends, raising the
        // attempt count from 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
        assertEquals(List.of(ErrorType.ACTIVATION_TIMEOUT), errors);
        assertEquals("ACTIVATE", lastText());
        assertEquals(2, PreferencesManager.getInstance(app).getRegistrationAttempts());

        // A STATUS reply ends the activation: the next timeout neither sends nor reports, and the
        // attempt count resets to 0.
        receive(PLATFORM, true, "STATUS:st=U;rc=0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
        assertNull(sent().getLastSentTextMessageParams());
        assertEquals(1, errors.size());
        assertEquals(0, PreferencesManager.getInstance(app).getRegistrationAttempts());

        // A new registration gets the maximum of sends again; the timeout after the last reports it.
        errors.clear();
        sms.sendActivation();
        // Runs max - 1 times; for example, with max 3 it checks sends 1 and 2, each followed by
        // the timeout that triggers the next send.
        for (int attempt = 1; attempt < max; attempt++) {
            assertEquals("ACTIVATE", lastText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
        }
        assertEquals("ACTIVATE", lastText());
        assertEquals(max, PreferencesManager.getInstance(app).getRegistrationAttempts());
        // The timeout after the last send sends nothing more and reports
        // EXCEEDED_ACTIVATION_ATTEMPTS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
        assertNull(sent().getLastSentTextMessageParams());
        assertEquals(ErrorType.EXCEEDED_ACTIVATION_ATTEMPTS, errors.get(errors.size() - 1));
        // That last report is preceded by max others, one per timeout, the final timeout included.
        assertEquals(max, errors.size() - 1);
    }

    @Test
    public void failedSendReachesErrorListeners() throws Exception {
        sms.sendStatusSms();
        // Firing the sent PendingIntent with a radio error code imitates the platform reporting a
        // failed send.
        sent().getLastSentTextMessageParams().getSentIntent().send(app, android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE, null);
        // Idle so the broadcast carrying that result is delivered before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(ErrorType.UNABLE_TO_SEND_SMS), errors);
        assertEquals(List.of("other_error Bundle[{name=UNABLE_TO_SEND_SMS}]"), SmsFixture.analytics());
    }
}
