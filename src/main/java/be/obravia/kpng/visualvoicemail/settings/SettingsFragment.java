/*
 * Settings screen that turns the voicemail service on or off by SMS and opens related screens.
 * Toggling the checkbox moves mState to ENABLING or DISABLING and sends an enable or disable SMS
 * through SmsManager. The send result settles the state to ENABLED or DISABLED and persists it in
 * SettingsManager. handleState renders each state onto the checkbox, the dependent preferences and
 * the activity's progress indicator. Status SMS that arrive through onStatusSmsReceived also reset
 * the toggle. The fragment registers as status listener in setListeners and unregisters in
 * onDestroy.
 */
package be.obravia.kpng.visualvoicemail.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Window;

import androidx.annotation.Nullable;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.AboutActivity;
import be.obravia.kpng.visualvoicemail.activity.ChangePasswordActivity;
import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.activity.MailActivity;
import be.obravia.kpng.visualvoicemail.activity.TermsActivity;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.sms.OnSmsSendCompleteListener;
import be.obravia.kpng.visualvoicemail.sms.SmsStatus;

import co.selrania.android.serviceprovider.core.ServiceProvider;

public class SettingsFragment extends PreferenceFragment implements StatusSmsReceivedListener {

    /**
     * ENABLED and DISABLED are stable states. ENABLING and DISABLING are shown while an SMS send
     * is pending, and they keep the checkbox disabled so it cannot be toggled again.
     */
    private enum EnableState {
        ENABLED,
        ENABLING,
        DISABLED,
        DISABLING,
    }

    /**
     * Filled in loadViews by resource key. The keys must match those in the preferences XML;
     * otherwise findPreference returns null and the later calls on these fields throw.
     */
    private Preference mPreferenceGreetings;
    private Preference mPreferenceTerms;
    private Preference mPreferenceChangePass;
    private Preference mPreferenceRoaming;
    private Preference mPreferenceAbout;
    private Preference mPreferenceNotification;
    private Preference mPreferenceSendLog;
    private CheckBoxPreference mPreferenceEnable;

    /**
     * Starts from SettingsManager's stored value in onCreate. The toggle callbacks and
     * updateChecked change it, and handleState mirrors it onto the UI.
     */
    private EnableState mState;

    // When set, the enable switch's change listener does nothing
    private boolean mIgnoreListener = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before loadViews looks them up.
        addPreferencesFromResource(R.xml.settingspreferences);

        mState = SettingsManager.getInstance(getActivity()).isEnabled() ? EnableState.ENABLED : EnableState.DISABLED;

        loadViews();
        // loadViews must run first, because updateChecked and handleState dereference the
        // preference fields.
        updateChecked(SettingsManager.getInstance(getActivity()).isEnabled());
        setListeners();
    }

    private void loadViews() {
        mPreferenceRoaming = findPreference(getString(R.string.prefs_roaming));
        mPreferenceAbout = findPreference(getString(R.string.prefs_about));
        mPreferenceTerms = findPreference(getString(R.string.prefs_terms));
        mPreferenceChangePass = findPreference(getString(R.string.prefs_password));
        mPreferenceGreetings = findPreference(getString(R.string.prefs_greetings));
        mPreferenceNotification = findPreference(getString(R.string.prefs_notification_sound));
        mPreferenceSendLog = findPreference(getString(R.string.prefs_send_debug));
        mPreferenceEnable = (CheckBoxPreference) findPreference(getString(R.string.prefs_total_switch));
    }

    private void setListeners() {
        mPreferenceEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean enabled = (Boolean) newValue;

                // The analytics event is recorded for every toggle, before the mIgnoreListener
                // check.
                ServiceProvider.get(Analytics.class).trackToggleOnOff(enabled);

                if (!mIgnoreListener) {
                    // The change listener runs before the new value is stored, so isChecked still
                    // holds the old value; unchecked here means the user is turning the service
                    // on.
                    if (!mPreferenceEnable.isChecked()) {
                        mState = EnableState.ENABLING;
                        handleState(mState);

                        // Example: tapping an unchecked box shows ENABLING, with the checkbox
                        // disabled and the progress indicator on. On SMS_SENT the setting is
                        // stored as true, and handleState checks and re-enables the box and
                        // enables the dependent preferences.
                        SmsManager.getInstance(getActivity()).sendEnableApp(new OnSmsSendCompleteListener() {

                            @Override
                            public void OnSmsSendComplete(SmsStatus pSmsStatus, int pDataIdentifier) {

                                // Only SMS_SENT and SMS_FAILED are handled. The callback may
                                // arrive after the screen was left, in which case handleState
                                // skips all UI work.
                                switch (pSmsStatus) {

                                    case SMS_SENT:
                                        mState = EnableState.ENABLED;

                                        // The enabled setting is persisted only after the SMS is
                                        // reported sent. On failure it is set back and the state
                                        // reverts, also when the screen was left.
                                        SettingsManager.getInstance(getActivity()).setEnabled(true);

                                        handleState(mState);

                                        break;

                                    case SMS_FAILED:
                                        mState = EnableState.DISABLED;

                                        // Storing false keeps the persisted setting in line with
                                        // the reverted DISABLED state.
                                        SettingsManager.getInstance(getActivity()).setEnabled(false);

                                        // The "%s" placeholder is filled by a plain string
                                        // replace, not by a format call. A screen that was left
                                        // shows nothing.
                                        if (isAdded()) showErrorDialog(getString(R.string.error_sending_sms).replace("%s", getString(R.string.name_network)));

                                        handleState(mState);
                                        break;
                                }
                            }
                        });
                    } else {
                        // Checked means the user is turning the service off. This branch mirrors
                        // the enable branch with the roles swapped.
                        mState = EnableState.DISABLING;
                        handleState(mState);

                        SmsManager.getInstance(getActivity()).sendDisableApp(new OnSmsSendCompleteListener() {

                            @Override
                            public void OnSmsSendComplete(SmsStatus pSmsStatus, int pDataIdentifier) {

                                switch (pSmsStatus) {
                                    case SMS_SENT:
                                        mState = EnableState.DISABLED;

                                        SettingsManager.getInstance(getActivity()).setEnabled(false);

                                        handleState(mState);
                                        break;

                                    case SMS_FAILED:
                                        // A failed disable SMS leaves the service on, so both the
                                        // stored setting and the state go back to ENABLED.
                                        mState = EnableState.ENABLED;

                                        SettingsManager.getInstance(getActivity()).setEnabled(true);

                                        // Same plain replace of %s as in the enable branch, and
                                        // skipped once the fragment is no longer added.
                                        if (isAdded()) showErrorDialog(getString(R.string.error_sending_sms).replace("%s", getString(R.string.name_network)));

                                        handleState(mState);
                                        break;
                                }
                            }
                        });
                    }
                }
                // Returning true lets the checkbox store the new value; handleState later sets the
                // checked value explicitly from the send result.
                return true;
            }
        });

        // This registration pairs with the removal in onDestroy, so status SMS reach
        // onStatusSmsReceived while the fragment exists.
        SmsManager.getInstance(getActivity()).addStatusSmsListener(SettingsFragment.this);

        mPreferenceAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                startActivity(i);
                return true;
            }
        });

        mPreferenceTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), TermsActivity.class);
                startActivity(i);
                return true;
            }
        });

        mPreferenceChangePass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivityForResult(i, 1);
                return true;
            }
        });

        mPreferenceRoaming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ServiceProvider.get(Analytics.class).trackBtnPressRoaming();
                openRoamingSettings();
                return true;
            }
        });

        mPreferenceGreetings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGreetings();
                return true;
            }
        });

        mPreferenceNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ServiceProvider.get(Analytics.class).trackChangeNotificationSound();

                // Returning false leaves the click unconsumed, so the preference's own default
                // click handling still runs after the analytics event.
                return false;
            }
        });

        mPreferenceSendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // DebugLogger is asked for the log before MailActivity opens.
                shareDebugLog();
                return false;
            }
        });
    }

    // region helpers
    private void showErrorDialog(String pMessage) {
        // Any exception from building or showing the dialog is swallowed, so the SMS callbacks
        // that call this never see it.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.error_title));
            builder.setMessage(pMessage);
            builder.show();
        } catch (Exception e) {

        }
    }

    private void openRoamingSettings() {
        // Three levels of fallback: the data roaming settings action, then the general settings
        // screen, then an untitled dialog with an error text if neither screen can be started.
        try {
            Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Older versions open the phone app's settings screen instead
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.Settings");
                intent.setComponent(cn);
            }
            startActivity(intent);
        } catch (Exception E) {
            try {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
            } catch (Exception e) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.txt_error_roaming).setCancelable(true);
                AlertDialog alert = builder.create();
                // requestWindowFeature has to be called before show, which is why the dialog is
                // created first and shown last.
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.show();
            }
        }
    }

    private void openGreetings() {
        Intent i = new Intent(getActivity(), GreetingsActivity.class);
        startActivity(i);
    }

    private void shareDebugLog() {
        DebugLogger.getInstance(getActivity()).requestLog();

        Intent i = new Intent(getActivity(), MailActivity.class);
        startActivity(i);
    }
    // endregion

    // region API
    @Override
    public void onStatusSmsReceived(StatusSms pSms) {
        showLoading(false);

        // NEW and READY turn the toggle on. PROV, UNKNOWN and BLOCKED turn it off. Any other
        // status leaves it as it is. Only mState and the UI change here; SettingsManager's stored
        // value is not written.
        switch (pSms.mSubscriberStatus) {
            case SUBSCRIBER_NEW:
                updateChecked(true);
                break;
            case SUBSCRIBER_READY:
                updateChecked(true);
                break;
            case SUBSCRIBER_PROV:
                updateChecked(false);
                break;
            case SUBSCRIBER_UNKNOWN:
                updateChecked(false);
                break;
            case SUBSCRIBER_BLOCKED:
                updateChecked(false);
                break;
        }
    }

    /**
     * Sets the state, the checkbox (stored under SettingsManager's key) and the dependent
     * preferences.
     */
    private void updateChecked(Boolean enabled) {
        mState = enabled ? EnableState.ENABLED : EnableState.DISABLED;
        handleState(mState);

        // This still runs when there is no activity and handleState skipped its work, so the
        // dependent preferences always follow the value passed in.
        enablePreferences(enabled);
    }

    /**
     * About, terms and send-log stay enabled in every state; only these four preferences follow
     * the toggle.
     */
    private void enablePreferences(Boolean enabled) {
        mPreferenceRoaming.setEnabled(enabled);
        mPreferenceGreetings.setEnabled(enabled);
        mPreferenceChangePass.setEnabled(enabled);
        mPreferenceNotification.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in setListeners, so SmsManager no longer calls into this
        // fragment.
        SmsManager.getInstance(getActivity()).removeStatusSmsListener(SettingsFragment.this);
    }
    // endregion

    // region state

    private void handleState(EnableState pState) {
        // All UI updates are skipped when the fragment has no activity, for example when an SMS
        // callback arrives after the screen was closed. The callers still update mState in that
        // case.
        CoreActivity activity = getSupportActivity();

        if (activity != null) {

            switch (pState) {

                // The stable states set the checked value, re-enable the checkbox, update the
                // dependent preferences and hide the progress indicator.
                case ENABLED:
                    mPreferenceEnable.setSummary(R.string.settings_name_enable_enabled);
                    mPreferenceEnable.setChecked(true);
                    mPreferenceEnable.setEnabled(true);

                    enablePreferences(true);

                    activity.setSupportProgressBarIndeterminateVisibility(false);

                    break;

                // The transient states leave the checked value unchanged, disable the checkbox and
                // show the progress indicator.
                case ENABLING:
                    mPreferenceEnable.setSummary(R.string.settings_name_enable_enabling);
                    mPreferenceEnable.setEnabled(false);

                    activity.setSupportProgressBarIndeterminateVisibility(true);

                    break;

                case DISABLED:
                    mPreferenceEnable.setSummary(R.string.settings_name_enable_disabled);
                    mPreferenceEnable.setChecked(false);
                    mPreferenceEnable.setEnabled(true);

                    enablePreferences(false);

                    activity.setSupportProgressBarIndeterminateVisibility(false);

                    break;

                case DISABLING:
                    mPreferenceEnable.setSummary(R.string.settings_name_enable_disabling);
                    mPreferenceEnable.setEnabled(false);

                    activity.setSupportProgressBarIndeterminateVisibility(true);

                    break;
            }
        }
    }
    // endregion

    // region helper
    @Nullable
    private CoreActivity getSupportActivity() {
        // A null activity is returned as null; a host that is not a CoreActivity makes the cast
        // throw ClassCastException.
        return (CoreActivity) getActivity();
    }

    private void showLoading(boolean loading) {

    }
    // endregion
}
