/*
 * Drives the real SettingsActivity under Robolectric by tapping its preference rows and answering
 * the SMS it sends. entriesOpenWhatTheyName checks that each row starts the expected activity or
 * intent action. The switch test walks the total switch through disable, a failed enable, an
 * enable, a blocking status from the platform, and a failure reported after the activity is
 * destroyed. The click, sent, pref and text helpers share the fragment and app set up in open, and
 * click and sent idle the main looper so listeners have run before the assertions.
 */
package be.obravia.kpng.visualvoicemail.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.SmsManager;
import android.widget.ListAdapter;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.activity.AboutActivity;
import be.obravia.kpng.visualvoicemail.activity.ChangePasswordActivity;
import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.activity.MailActivity;
import be.obravia.kpng.visualvoicemail.activity.TermsActivity;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * Kept so the last step of the switch test can pause, stop and destroy the activity.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void open() throws Exception {
        app = SmsFixture.reset();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup().visible();
        activity = controller.get();
        // The preferences live in a PreferenceFragment placed in the activity's content view.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void entriesOpenWhatTheyName() {
        int[] keys = {R.string.prefs_about, R.string.prefs_terms, R.string.prefs_password, R.string.prefs_greetings,
                R.string.prefs_send_debug, R.string.prefs_roaming, R.string.prefs_notification_sound};
        Object[] opened = {AboutActivity.class, TermsActivity.class, ChangePasswordActivity.class, GreetingsActivity.class,
                MailActivity.class, "android.settings.DATA_ROAMING_SETTINGS", "android.intent.action.RINGTONE_PICKER"};
        for (int i = 0; i < keys.length; i++) {
            click(keys[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // For Class entries, Class.toString reads "class " plus the name, matched against the
            // started component; string entries are matched against the intent action.
            assertEquals(opened[i].toString(), opened[i] instanceof Class
                    ? "class " + next.getComponent().getClassName() : next.getAction());
        }
    }

    @Test
    public void switchSendsDeactivateAndActivateAndFollowsTheOutcomeAndStatusReply() throws Exception {
        CheckBoxPreference enable = (CheckBoxPreference) pref(R.string.prefs_total_switch);
        assertEquals(text(R.string.settings_name_enable_enabled), enable.getSummary());

        click(R.string.prefs_total_switch);
        // While the DEACTIVATE is in flight, the switch shows a disabling summary and is greyed
        // out.
        assertEquals(text(R.string.settings_name_enable_disabling), enable.getSummary());
        assertFalse(enable.isEnabled());
        // A confirmed send completes the disable, and dependent entries such as greetings are
        // greyed out.
        sent("DEACTIVATE", Activity.RESULT_OK);
        assertEquals(text(R.string.settings_name_enable_disabled), enable.getSummary());
        assertFalse(pref(R.string.prefs_greetings).isEnabled());
        assertFalse(SettingsManager.getInstance(app).isEnabled());

        click(R.string.prefs_total_switch);
        assertEquals(text(R.string.settings_name_enable_enabling), enable.getSummary());
        // A failed ACTIVATE reverts to disabled, unchecks the switch and shows an error dialog
        // with the network name filled into %s.
        sent("ACTIVATE", SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(text(R.string.settings_name_enable_disabled), enable.getSummary());
        assertEquals(text(R.string.error_sending_sms).replace("%s", text(R.string.name_network)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(enable.isChecked());
        assertFalse(SettingsManager.getInstance(app).isEnabled());

        click(R.string.prefs_total_switch);
        sent("ACTIVATE", Activity.RESULT_OK);
        assertEquals(text(R.string.settings_name_enable_enabled), enable.getSummary());
        assertTrue(pref(R.string.prefs_greetings).isEnabled());
        assertTrue(SettingsManager.getInstance(app).isEnabled());

        SmsFixture.receive(SmsFixture.PLATFORM, true, "STATUS:st=B;rc=0"); // the platform blocks the subscriber
        // The status reply updates the screen without any tap.
        assertEquals(text(R.string.settings_name_enable_disabled), enable.getSummary());
        assertFalse(enable.isChecked());
        assertFalse(pref(R.string.prefs_password).isEnabled());

        // the user leaves the screen before the ACTIVATE is reported as failed
        click(R.string.prefs_total_switch);
        // The activity is destroyed before the send result arrives; the failure must still leave
        // the app disabled.
        controller.pause().stop().destroy();
        sent("ACTIVATE", SmsManager.RESULT_ERROR_NO_SERVICE);
        assertFalse(SettingsManager.getInstance(app).isEnabled());
    }

    /**
     * Checks the last SMS went to the configured number with the given text, then fires its sent
     * PendingIntent with the result and idles so the activity's listener runs.
     */
    private void sent(String text, int result) throws Exception {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(text(R.string.config_sms_number), sms.getDestinationAddress());
        assertEquals(text, sms.getText());
        sms.getSentIntent().send(app, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(int key) {
        return fragment.findPreference(text(key));
    }

    /** As a tap on the preference's row. */
    private void click(int key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Finds the row whose item is the very same preference object and passes its position to
        // onItemClick, the handler a tap on that row reaches.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int res) {
        return app.getString(res);
    }
}
