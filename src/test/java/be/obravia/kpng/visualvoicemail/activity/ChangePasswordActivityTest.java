/*
 * Exercises ChangePasswordActivity against a local OMTP server whose mailbox PIN is 1357. setUp
 * gives each test a fresh app and stores a config parsed from a STATUS SMS that points at the
 * server's port and sets pw_len=4-6. change fills the three fields, clicks the button and waits
 * for the outcome. tearDown waits for the API to go idle before closing the server. The first test
 * covers the checks made in the activity itself. The second covers each answer the server gives
 * and the stored PIN after a success.
 */
package be.obravia.kpng.visualvoicemail.activity;

import static be.obravia.kpng.visualvoicemail.SmsFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import omtpserver.Mailbox;
import omtpserver.OmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    private Application app;
    /**
     * The mailbox's password and the config's pw are both 1357, so "1357" is the correct current
     * PIN in the tests.
     */
    private final Mailbox mailbox = new Mailbox("user", "1357");
    private OmtpServer server;
    private ChangePasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        app = SmsFixture.reset();
        // Port 0 lets the server pick a free port, which is read back into the STATUS text through
        // getPort.
        server = new OmtpServer(mailbox, 0);
        ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse("STATUS:st=R;rc=0;srv=1:localhost;ipt="
                + server.getPort() + ";u=user;pw=1357;pw_len=4-6;g_len=30", app));
        activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().visible().get();
    }

    @After
    public void tearDown() throws Exception {
        // Waits until no API call is running, so a session does not outlive the server it talks
        // to.
        await(() -> !ApiManager.getInstance(app).isCalling());
        server.close();
    }

    @Test
    public void lengthAndConfirmationRulesComeFromTheStoredConfig() throws Exception {
        // An empty current PIN and a confirmation that differs from the new PIN (2468 vs 2469)
        // each put an error on their own field.
        change("", "2468", "2469");
        assertEquals(text(R.string.error_change_password_password_missing_old), error(R.id.txt_current_pass));
        assertEquals(text(R.string.error_change_password_password_confirm_incorrect), error(R.id.txt_new_pass_confirm));
        // The hint has six characters, the upper bound of pw_len.
        assertEquals("******", ((EditText) activity.findViewById(R.id.txt_current_pass)).getHint().toString());

        // A 3-digit PIN is under the lower bound of 4, so the dialog shows the range 4 to 6; the
        // confirm field's error is gone, which String.valueOf renders as "null".
        change("1357", "123", "123");
        assertEquals(String.format(text(R.string.error_change_password_length_req), 4, 6), dialog());
        assertEquals("null", error(R.id.txt_new_pass_confirm));
        // A 7-digit PIN is over the upper bound of 6 and gets the same message.
        change("1357", "1234567", "1234567");
        assertEquals(String.format(text(R.string.error_change_password_length_req), 4, 6), dialog());
        assertFalse(ApiManager.getInstance(app).isCalling());
    }

    @Test
    public void eachServerAnswerShowsItsTextAndSuccessStoresTheNewPin() throws Exception {
        // Each attempt below reaches the server, and the test expects a distinct dialog text for
        // each: a too-simple PIN, a wrong current PIN (9999), a letter in the PIN, and a space the
        // server cannot parse.
        change("1357", "1111", "1111");
        assertEquals(text(R.string.error_change_password_too_weak), dialog());
        change("9999", "2468", "2468");
        assertEquals(text(R.string.error_change_password_mismatch), dialog());
        change("1357", "12a4", "12a4");
        assertEquals(text(R.string.error_change_password_illegal_chars), dialog());
        change("1357", "12 4", "12 4"); // the server cannot read the command
        assertEquals(text(R.string.error_change_password_system_error_or_weak), dialog());

        // Only a valid change finishes with RESULT_SUCCESS, and the new PIN is then both in the
        // stored config and on the server.
        change("1357", "2468", "2468");
        assertEquals(ChangePasswordActivity.RESULT_SUCCESS, shadowOf(activity).getResultCode());
        assertEquals("2468", ConfigManager.getInstance(app).getConfig().mPw);
        assertEquals("2468", mailbox.password);
    }

    /**
     * The wait ends when the activity finishes, as after a success, or when the button is visible
     * again with no API call running, as after a rejected attempt.
     */
    private void change(String old, String pin, String confirm) throws Exception {
        ((EditText) activity.findViewById(R.id.txt_current_pass)).setText(old);
        ((EditText) activity.findViewById(R.id.txt_new_pass)).setText(pin);
        ((EditText) activity.findViewById(R.id.txt_new_pass_confirm)).setText(confirm);
        View button = activity.findViewById(R.id.btn_change);
        button.performClick();
        await(() -> activity.isFinishing() || button.getVisibility() == View.VISIBLE && !ApiManager.getInstance(app).isCalling());
    }

    private String error(int field) {
        // getError returns null when a field has no error, and String.valueOf turns that into
        // "null".
        return String.valueOf(((EditText) activity.findViewById(field)).getError());
    }

    private String dialog() {
        // Reads the message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int res) {
        return app.getString(res);
    }
}
