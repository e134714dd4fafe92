/*
 * Drives the tutorial's registration screen under Robolectric, from ticking the terms to what each
 * STATUS reply leads to. Before each test, AppState is reset and set up with permissions granted
 * and a SIM, the launcher intent is followed to the tutorial activity, and a local OmtpServer is
 * started for the mailbox. register() sends the STATUS SMS to the platform number. reply() then
 * feeds back a binary STATUS SMS whose st field picks the path: R and N open the dashboard, P
 * sends ACTIVATE, and U and B show errors. Afterwards the server is closed and AppState reset
 * again, so nothing shared carries into the next test.
 */
package be.obravia.kpng.visualvoicemail.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.AppState;
import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.StartApp;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import omtpserver.Mailbox;
import omtpserver.OmtpServer;

/** Registration in the tutorial: terms, the STATUS SMS and what its reply decides. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The number the STATUS SMS must be sent to, and the sender that reply() gives every answer.
     */
    private static final String PLATFORM = "8686";
    /**
     * The number and password here match the u= and pw= fields that reply() sends.
     */
    private final Mailbox mailbox = new Mailbox("0471000000", "4321");
    private OmtpServer server;
    private Activity tutorial;

    @Before
    public void openTutorial() throws Exception {
        // Given port 0, the real port is read back with getPort() when reply() builds the ipt=
        // field.
        server = new OmtpServer(mailbox, 0);
        // Resetting before granting means each test starts from the same state, whatever the
        // previous test left.
        AppState.reset();
        AppState.grantedWithSim();
        tutorial = StartApp.follow(AppState.launcher());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // A second reset here keeps a test that failed halfway from leaking state into the next.
        AppState.reset();
    }

    private void click(int id) {
        tutorial.findViewById(id).performClick();
        AppState.idle();
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        // Gives null when no SMS is recorded, which the foreign-SIM test relies on after clearing
        // the record.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Ticks the terms, taps Next and returns the SMS that went to the platform. */
    private String register() {
        click(R.id.lin_terms);
        click(R.id.next_button);
        // Checks the address before returning the text, so every caller also proves the SMS went
        // to the platform.
        assertEquals(PLATFORM, lastSms().getDestinationAddress());
        return lastSms().getText();
    }

    private void reply(String status) throws Exception {
        // Only st changes between calls; srv and ipt point the app at the local server started in
        // openTutorial().
        AppState.deliverBinarySms(PLATFORM, "STATUS:st=" + status + ";rc=0;srv=localhost;ipt=" + server.getPort() + ";u=0471000000;pw=4321;"
                + "pw_len=4-8;g_len=30;vs_len=10");
    }

    /**
     * A failed registration must show three things at once: a dialog with the given message, the
     * generic failure text in txt_status, and an enabled Previous button so the user can go back.
     */
    private void assertError(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tutorial.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(tutorial.getString(R.string.error_registration_failed),
                ((TextView) tutorial.findViewById(R.id.txt_status)).getText().toString());
        assertTrue(tutorial.findViewById(R.id.prev_button).isEnabled());
    }

    @Test
    public void nextStaysOffUntilTheTermsAreTickedAndTickingAsksThePermissions() {
        // Uses contains rather than equals because the events list keeps every event logged so
        // far.
        assertTrue(FirebaseAnalytics.getInstance(tutorial).events.contains("screen_registration"));
        // SEND_SMS is denied so that ticking the box has to ask for it, instead of finding it
        // already granted.
        shadowOf(AppState.app()).denyPermissions("android.permission.SEND_SMS");
        assertFalse(tutorial.findViewById(R.id.next_button).isEnabled());
        click(R.id.tutorial_chk);
        assertNull(AppState.answerPermissions(tutorial, true));
        assertTrue(tutorial.findViewById(R.id.next_button).isEnabled());
        // lin_terms and tutorial_chk toggle the same tick, so this second click unticks the terms
        // and turns Next off again.
        click(R.id.lin_terms);
        assertFalse(tutorial.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void readyStoresTheImsiAndOpensTheDashboard() throws Exception {
        // The STATUS request is the bare word, with no parameters.
        assertEquals("STATUS", register());
        reply("R");
        assertEquals(AppState.IMSI, PreferencesManager.getInstance(tutorial).getImsi());
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void newClosesTheNutOnTheServerThenGoesOnAsReady() throws Exception {
        register();
        reply("N");
        // The N path is asynchronous: the test waits until the server has recorded the closed nut
        // and the activity is finishing before checking the stored IMSI.
        assertTrue(AppState.await(() -> mailbox.nutClosed && tutorial.isFinishing()));
        assertEquals(AppState.IMSI, PreferencesManager.getInstance(tutorial).getImsi());
        assertEquals(DashboardActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provSendsActivateAndWaitsForTheNextStatus() throws Exception {
        register();
        reply("P");
        // P does not finish the screen; it sends ACTIVATE and only the following R reply closes
        // it.
        assertEquals("ACTIVATE", lastSms().getText());
        assertFalse(tutorial.isFinishing());
        reply("R");
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void unknownAndBlockedShowTheirErrorsAndEnablePrevious() throws Exception {
        register();
        reply("U");
        assertError(R.string.error_subscriber_unknown);

        // Previous followed by register() again shows the screen can be retried in the same
        // activity after an error.
        click(R.id.prev_button);
        register();
        reply("B");
        assertError(R.string.error_subscriber_blocked);
    }

    @Test
    public void aForeignSimShowsItsErrorWithoutSpinnerOrSms() {
        // With this subscriber id in place of the one AppState sets up, the app must refuse to
        // register.
        shadowOf((TelephonyManager) AppState.app().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("206011234567890");
        // Clears the SMS record so that the null checked below means Next sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        click(R.id.lin_terms);
        click(R.id.next_button);
        assertNull(lastSms());
        assertEquals(tutorial.getString(R.string.error_customer_unknown),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, tutorial.findViewById(R.id.prg_loading).getVisibility());
    }

    @Test
    public void aFailedStatusSmsShowsItsError() throws Exception {
        register();
        // Fires the sent-status intent of the STATUS SMS with a no-service result, as the radio
        // would after a failed send.
        lastSms().getSentIntent().send(AppState.app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        AppState.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message has a %s that the app fills with the network name, so the expected text is
        // built the same way.
        assertEquals(tutorial.getString(R.string.error_sending_sms).replace("%s", tutorial.getString(R.string.name_network)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
