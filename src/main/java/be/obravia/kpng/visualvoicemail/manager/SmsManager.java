/*
 * Runs the visual voicemail SMS exchange with a configured number. It sends ACTIVATE, DEACTIVATE
 * and STATUS texts, and parses incoming binary SMS bodies into status or sync messages. Status
 * replies end any pending activation wait and set the enabled state; when the subscriber is ready
 * they also update config and schedule downloads. Sync replies store a voicemail record or start
 * mailbox and greetings syncs. Activation arms a delayed Handler timer that re-sends until the
 * attempt limit is reached, with the count kept in preferences. Status and error listeners are
 * called while their list is locked, and failed sends from SmsHelper go down the same error path.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.os.Handler;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.core.DeviceUtils;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.SyncGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.interfaces.ErrorListener;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.SyncSMS;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.sms.OnSmsSendCompleteListener;
import be.obravia.kpng.visualvoicemail.sms.SmsHelper;
import be.obravia.kpng.visualvoicemail.sms.SmsStatus;

import co.selrania.android.orm.type.ISO8601Date;
import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

public class SmsManager {
    /**
     * Lazily set singleton; only getInstance assigns it.
     */
    private static SmsManager mInstance;
    private static final String TAG = "obravia_sms_manager";
    /**
     * Destination for every outgoing command text, read once from resources in the constructor.
     */
    private String mSmsNumber = "";
    private Context mContext;
    private int mMaxActivationAttempts;
    /**
     * True from sendActivation until a status SMS arrives or the timer fires;
     * activationTimeOutExpired checks it, so a timer that fires after a status reply does nothing.
     */
    private Boolean mIsWaitingForActivationSms = false;
    /**
     * Only returned by getClientPrefix; nothing else in this class reads it.
     */
    private static final String mClientPrefix = "//VVM";
    /**
     * Both listener lists are guarded by synchronizing on the list object itself in add, remove
     * and fire.
     */
    private List<StatusSmsReceivedListener> mStatusListeners = new ArrayList<>();
    private List<ErrorListener> mErrorListeners = new ArrayList<>();

    public SmsManager(Context context) {
        mContext = context;
        mSmsNumber = mContext.getString(R.string.config_sms_number);
        mMaxActivationAttempts = mContext.getResources().getInteger(R.integer.activation_max_attempts);

        // Only SMS_FAILED is acted on: it is reported as UNABLE_TO_SEND_SMS and passed to the
        // error listeners. Every other send status is ignored.
        SmsHelper.get(mContext).setSmsSendCompleteListener(new OnSmsSendCompleteListener() {
            @Override
            public void OnSmsSendComplete(SmsStatus status, int id) {
                switch (status) {
                    case SMS_FAILED:
                        onError(ErrorManager.ErrorType.UNABLE_TO_SEND_SMS);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Stores the application context so the singleton does not keep an Activity alive; once
     * created, later context arguments are ignored.
     */
    public static SmsManager getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new SmsManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Null and already registered listeners are skipped, so adding one twice still gives one
     * callback per status SMS.
     */
    public void addStatusSmsListener(StatusSmsReceivedListener listener) {
        if (listener != null) {
            synchronized (mStatusListeners) {

                if (!mStatusListeners.contains(listener)) {
                    mStatusListeners.add(listener);
                }

            }
        }
    }

    /**
     * Null is ignored, and removing a listener that was never added leaves the list unchanged.
     */
    public void removeStatusSmsListener(StatusSmsReceivedListener listener) {
        if (listener != null) {
            synchronized (mStatusListeners) {

                if (mStatusListeners.contains(listener)) {
                    mStatusListeners.remove(listener);
                }

            }
        }
    }

    /**
     * Same rules as addStatusSmsListener: nulls and duplicates are skipped.
     */
    public void addErrorListener(ErrorListener listener) {
        if (listener != null) {
            synchronized (mErrorListeners) {

                if (!mErrorListeners.contains(listener)) {
                    mErrorListeners.add(listener);
                }

            }
        }
    }

    public void removeErrorListener(ErrorListener listener) {
        if (listener != null) {
            synchronized (mErrorListeners) {

                if (mErrorListeners.contains(listener)) {
                    mErrorListeners.remove(listener);
                }

            }
        }
    }

    /**
     * Callbacks run on the caller's thread while the list lock is held. The loop reads size on
     * each pass, so a listener that adds or removes on the same thread changes the list during the
     * loop.
     */
    private void fireStatusSmsReceived(StatusSms status) {
        synchronized (mStatusListeners) {
            for (int i = 0; i < mStatusListeners.size(); i++) {
                StatusSmsReceivedListener listener = mStatusListeners.get(i);

                if (listener != null) {
                    listener.onStatusSmsReceived(status);
                }

            }
        }
    }

    /**
     * Called through onError, which reports to ErrorManager first and then notifies each
     * registered listener in order.
     */
    private void fireErrorListeners(ErrorManager.ErrorType errorType) {
        synchronized (mErrorListeners) {
            for (int i = 0; i < mErrorListeners.size(); i++) {

                ErrorListener listener = mErrorListeners.get(i);
                if (listener != null) {
                    listener.onError(errorType);
                }

            }
        }
    }

    /**
     * Parses only; unlike onMessageReceived it reports no error and dispatches nothing.
     */
    public VVMSms parseSMS(String data) {
        return VVMSms.parse(data, mContext);
    }

    /**
     * Method to process an incoming binary message from either the status or sync SMS channel
     *
     * @param smsBody
     * @return boolean: true if there has been a valid body to work with, otherwise false
     */
    public Boolean onMessageReceived(String smsBody) {
        //Parse message
        ServiceProvider.get(LoggingService.class).log(this, "Parsing vvm sms: " + smsBody);
        // A null result means the body could not be parsed; it is reported and false is returned
        // without touching any state.
        VVMSms message = VVMSms.parse(smsBody, mContext);

        if (message == null) {
            ErrorManager.getInstance(mContext).reportError(ErrorManager.ErrorType.UNABLE_TO_PARSE_SMS);
            return false;
        }

        if (message instanceof StatusSms) {
            DebugLogger.getInstance(mContext).log(TAG, "Binary sms parsed as STATUS");
            StatusSms status = (StatusSms) message;
            // Local handling runs before the listeners fire, so they already see the updated
            // preferences and enabled state.
            onStatusSmsReceived(status);
            fireStatusSmsReceived(status);
            return true;
        } else if (message instanceof SyncSMS) {
            DebugLogger.getInstance(mContext).log(TAG, "Binary sms parsed as SYNC");
            SyncSMS sync = (SyncSMS) message;

            // An event matching none of these cases does nothing, yet the method still returns
            // true.
            switch (sync.mEvent) {
                case NEW_MESSAGE:
                    onNewMessageDownload(sync);
                    break;
                case MAILBOX_UPDATE:
                    // A mailbox update schedules a message download and also refreshes greetings.
                    onMailBoxUpdated();
                    downloadGreetings();
                    break;
                case GREETINGS_UPDATE:
                    downloadGreetings();
                    break;
            }

            return true;
        }

        //something went wrong
        return false;
    }

    private void onNewMessageDownload(SyncSMS sync) {
        PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(true);
        VoiceMail voicemail = addVoiceMailFromSync(sync);
        // The record was already stored by addOrUpdate, so downloadSyncVoiceMail skips its add
        // branch and only schedules the download.
        downloadSyncVoiceMail(voicemail);
    }

    private void onMailBoxUpdated() {
        PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(true);
        Scheduler.getInstance(mContext).scheduleDownloadMessages(true);
    }

    /**
     * Builds a hidden, undownloaded, new record from the sync fields and marks it as a PDF when
     * the sync type is FAX. addOrUpdate means a repeated sync for the same id overwrites the
     * stored record.
     */
    private VoiceMail addVoiceMailFromSync(SyncSMS syncObject) {
        VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(mContext).getRepository(VoiceMail.class);

        //Create voice mail item based on sync
        VoiceMail voiceMail = new VoiceMail();
        voiceMail.setId(syncObject.mId);
        voiceMail.setFromWho(syncObject.mS);
        voiceMail.setDownloaded(false);
        // The sync date is carried across as epoch milliseconds into the ORM's ISO8601Date.
        voiceMail.setDate(new ISO8601Date(syncObject.mDate.getTime()));
        voiceMail.setDeleted(false);
        voiceMail.setDuration(syncObject.mL);
        voiceMail.setNew(true);
        voiceMail.setIsVisible(false);
        voiceMail.setIsPdf(syncObject.mType == SyncSMS.Type.FAX);

        voiceMailRepo.addOrUpdate(voiceMail);

        return voiceMail;
    }

    private void onStatusSmsReceived(StatusSms status) {
        DebugLogger.getInstance(mContext).log(TAG, "received status sms");

        //Mark has to sync voicemails
        PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(true);

        //Stop any possible activation timer
        mIsWaitingForActivationSms    = false;
        // Any status reply counts as the answer to activation, so the attempt counter goes back to
        // 0 for the next activation cycle.
        PreferencesManager.getInstance(mContext).setRegistrationAttempts(0);

        // A non-zero result code is reported, but processing continues and the subscriber status
        // is still applied.
        if (status.mRc != 0) {
            ErrorManager.getInstance(mContext).reportError(status.mRc);
        }

        // NEW and READY both enable the app and run onReady; PROV, UNKNOWN and BLOCKED disable it.
        switch (status.mSubscriberStatus) {
            case SUBSCRIBER_NEW:
                SettingsManager.getInstance(mContext).setEnabled(true);
                onReady(status);
                break;
            case SUBSCRIBER_READY:
                SettingsManager.getInstance(mContext).setEnabled(true);
                onReady(status);
                break;
            case SUBSCRIBER_PROV:
                SettingsManager.getInstance(mContext).setEnabled(false);
                break;
            case SUBSCRIBER_UNKNOWN:
                SettingsManager.getInstance(mContext).setEnabled(false);
                break;
            case SUBSCRIBER_BLOCKED:
                SettingsManager.getInstance(mContext).setEnabled(false);
                break;
        }
    }

    /**
     * sendActivation
     * Send activation sms to number
     */
    public void sendActivation() {
        DebugLogger.getInstance(mContext).log(TAG, "Sending activation");
        // The counter is raised and the timer armed before the text is sent, so a send that fails
        // still counts as an attempt and still times out.
        int attempts = PreferencesManager.getInstance(mContext).getRegistrationAttempts();

        mIsWaitingForActivationSms = true;

        PreferencesManager.getInstance(mContext).setRegistrationAttempts(attempts + 1);

        startActivationTimer();

        PreferencesManager.getInstance(mContext).setWantsToEnable(true);
        SmsHelper.get(mContext).sendSms("ACTIVATE", mSmsNumber);
    }

    /**
     * sendEnableApp
     * Ask the system to re-enable the user, in case he/she disabled first.
     */
    public void sendEnableApp() {
        // Unlike sendActivation, this arms no timer and leaves the attempt counter alone, so no
        // retry follows if no reply arrives.
        PreferencesManager.getInstance(mContext).setWantsToEnable(true);
        SmsHelper.get(mContext).sendSms("ACTIVATE", mSmsNumber);
    }

    /**
     * sendDisableApp
     * Ask the system to disable the user.
     */
    public void sendDisableApp() {
        PreferencesManager.getInstance(mContext).setWantsToEnable(false);
        SmsHelper.get(mContext).sendSms("DEACTIVATE", mSmsNumber);
    }

    /**
     * The listener overloads also clear the opposite wants flag, which the no-argument versions
     * leave as it is.
     */
    public void sendEnableApp(OnSmsSendCompleteListener listener) {
        PreferencesManager.getInstance(mContext).setWantsToEnable(true);
        PreferencesManager.getInstance(mContext).setWantsToDisable(false);
        SmsHelper.get(mContext).sendSms("ACTIVATE", mSmsNumber, listener);
    }

    public void sendDisableApp(OnSmsSendCompleteListener listener) {
        PreferencesManager.getInstance(mContext).setWantsToDisable(true);
        PreferencesManager.getInstance(mContext).setWantsToEnable(false);
        SmsHelper.get(mContext).sendSms("DEACTIVATE", mSmsNumber, listener);
    }

    private void startActivationTimer() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                activationTimeOutExpired();
            }
        }, mContext.getResources().getInteger(R.integer.activation_timeout_ms));
    }

    /**
     * With a maximum of 3, the first send sets attempts to 1, then timeouts resend at 1 and at 2
     * (raising it to 2 and 3). At 3, 3 < 3 is false, so EXCEEDED_ACTIVATION_ATTEMPTS is reported
     * after three ACTIVATE texts in total.
     */
    private void activationTimeOutExpired() {
        if (mIsWaitingForActivationSms) {
            DebugLogger.getInstance(mContext).log(TAG, "activation time expired");
            onError(ErrorManager.ErrorType.ACTIVATION_TIMEOUT);
            // Cleared before any resend, and sendActivation sets it again, so a fresh timer finds
            // it true.
            mIsWaitingForActivationSms = false;
            // On timeout the activation is sent again while the attempts are under the maximum. That
            // bumps the attempt counter and starts a fresh timer. At the maximum the retries stop.
            if (PreferencesManager.getInstance(mContext).getRegistrationAttempts() < mMaxActivationAttempts) {
                sendActivation();
            } else {
                onError(ErrorManager.ErrorType.EXCEEDED_ACTIVATION_ATTEMPTS);
            }
        }
    }

    /*
     * sendStatusSms
     * send status sms to the phone number
     *
     */
    public void sendStatusSms() {
        // Changes no flags or counters; the reply comes back through onMessageReceived as a status
        // SMS.
        SmsHelper.get(mContext).sendSms("STATUS", mSmsNumber);
    }

    /**
     * onReady
     * When a subscriber is ready, the config should be set
     *
     * @param status StatusSms: status sms message
     */
    public void onReady(StatusSms status) {
        DebugLogger.getInstance(mContext).log(TAG, "Received subscriber ready");
        // Config is updated from the status first, so the scheduled download and the greetings
        // call run with the new settings.
        ConfigManager.getInstance(mContext).updateConfig(status);
        PreferencesManager.getInstance(mContext).setIsAuthenticationWaitingForRetry(false);
        Scheduler.getInstance(mContext).scheduleDownloadMessages(true);
        downloadGreetings();
    }

    /**
     * onError
     * Error handle of the sms manager
     *
     * @param errorType ErrorManager.ErrorType: error type
     */
    private void onError(ErrorManager.ErrorType errorType) {
        ErrorManager.getInstance(mContext).reportError(errorType);
        fireErrorListeners(errorType);
    }

    /**
     * downloadGreetings
     * Download start task to download the user greetings
     *
     * @return Boolean: return true if the greeting has been started
     */
    public Boolean downloadGreetings() {
        // The greetings flag is set before the call, so a pending sync is recorded even when
        // makeCall returns false.
        PreferencesManager.getInstance(mContext).setHasToSyncGreetings(true);

        SyncGreetingsCall call = new SyncGreetingsCall();
        return ApiManager.getInstance(mContext).makeCall(call);
    }

    /**
     * downloadSyncVoiceMail
     * Downloads a voice mail and adds it if necessary
     *
     * @param voiceMail VoiceMail: voice mail to download
     */
    public void downloadSyncVoiceMail(VoiceMail voiceMail) {
        VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(mContext).getRepository(VoiceMail.class);

        // The id check stops a duplicate add: an existing record is left untouched, while a new
        // one is stored hidden.
        if (!voiceMailRepo.hasVoiceMail(voiceMail.getId())) {
            voiceMail.setIsVisible(false);
            voiceMailRepo.add(voiceMail);
        }

        // The download is scheduled whether or not a record was added.
        Scheduler.getInstance(mContext).scheduleDownloadMessages(true);
    }

    /**
     * isCorrectCustomer
     * Function to check if the current imsi is equal to the imsi configured for the application
     *
     * @return return true if the imsi is correct.
     */
    public Boolean isCorrectCustomer() {
        DebugLogger.getInstance(mContext).log("obravia_vvm", "IMSI: " + DeviceUtils.getImsi(mContext));

        // Compares the IMSI with the required prefix resource; on a match it returns true without
        // tracking anything.
        Boolean result = DeviceUtils.getImsi(mContext).startsWith(mContext.getString(R.string.imsi_start_with_required));

        if (!result) {

            String imsiPrefix = "";

            //Check for a valid string
            if (DeviceUtils.getImsi(mContext).length() >= 5) {
                imsiPrefix = DeviceUtils.getImsi(mContext).substring(0, 5);
            }

            Long imsiStart = -1L;

            //Try casting to long, otherwise set to -1
            try {
                // A prefix with any non-digit character also fails to parse and falls back to -1.
                imsiStart = Long.parseLong(imsiPrefix);
            } catch (Exception e) {
                imsiStart = -1L;
            }

            ServiceProvider.get(Analytics.class).trackWrongCustomer(imsiStart);
        }

        return result;
    }

    public String getClientPrefix(){
        return mClientPrefix;
    }
}
