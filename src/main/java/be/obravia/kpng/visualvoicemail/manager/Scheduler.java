/*
 * Runs the voicemail download with timed retries and decides when to notify the user. A download
 * starts at once, four wake-up alarms are set 5, 10, 15 and 20 minutes later, and a network-bound
 * job is queued; each alarm runs the same guarded download. A successful download cancels the
 * alarms, makes every voicemail visible and notifies if a sync was pending. A failure raises an
 * error only once the stored retry window has passed. The retry window's start time is kept in a
 * private preferences file, so restoreAlarms can rebuild the alarms later.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.receiver.AlarmReceiver;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Scheduler
{
    private static final String TAG = "obravia_vvm_scheduler";

    /**
     * The context passed to the first getInstance call, kept for as long as the singleton lives.
     */
    private Context mContext;
    private AlarmManager mAlarmManager;
    private VoiceMailRepo mVoiceMailRepo;
    /**
     * Holds only the start time of the current retry window, in epoch milliseconds.
     */
    private SharedPreferences mSchedulePrefs;
    private final static String PREF_FILENAME = "schedule_pref";
    private final static String PREF_KEY_ALARM_RANGE_START = "alarm_range_start";
    private final static int MAX_RETRY = 5;
    /**
     * 300000 ms. Retry alarms are spaced by this amount.
     */
    private final static int INTERVAL_MS = 1000 * 60 * 5; //5mins

    private static Scheduler mInstance;

    /**
     * Lazily creates the one shared instance. Any context passed after the first call is ignored.
     */
    public static Scheduler getInstance(@NotNull Context context) {
        if (mInstance == null) {
            mInstance = new Scheduler(context);
        }
        return mInstance;
    }

    private Scheduler(@NotNull Context context) {
        mContext = context;
        mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(context).getRepository(VoiceMail.class);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mSchedulePrefs = mContext.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Passing true clears an earlier "retry failed" flag, so that new voicemails can notify again.
     */
    public void scheduleDownloadMessages(boolean newVoiceMailsAvailable) {
        if (newVoiceMailsAvailable) {
            PreferencesManager.getInstance(mContext).setRetryFailed(false);
        }

        DebugLogger.getInstance(mContext).log("obravia_vvm", "Downloading amr for event voicemail");
        DebugLogger.getInstance(mContext).log("obravia_vvm", "New voicemails available: " + String.valueOf(newVoiceMailsAvailable));
        // Old alarms are cancelled before new ones are set, so that two retry windows never
        // overlap.
        clearAlarms();
        // One of the MAX_RETRY attempts is the direct call below, so only 4 alarms are set, at +5,
        // +10, +15 and +20 minutes.
        scheduleNextRetries(MAX_RETRY - 1); //-1 for immideatly sync
        tryDownloadMessages();

        // Also queues a SyncService job with a zero execution window, limited to any network
        // connection. Its tag is the class name, so scheduling it again targets the same job.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));

        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(SyncService.class)
                .setTag(SyncService.class.getName())
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .build());
    }

    /**
     * Order matters here. The retry flag is cleared before showNotification so the notification is
     * not suppressed. The pending-sync flag is read before it is reset to false.
     */
    public void onDownloadMessagesSuccess() {
        mVoiceMailRepo.makeAllVisible();
        DebugLogger.getInstance(mContext).log(TAG, "Download all messages, clearing retries");
        PreferencesManager.getInstance(mContext).setRetryFailed(false);
        clearAlarms();
        if(hasToSyncVoicemails()) {
            showNotification();
        }
        PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(false);
    }

    public boolean hasToSyncVoicemails() {
        return PreferencesManager.getInstance(mContext).hasToSyncVoiceMails();
    }

    /**
     * For example, if the window starts at T, its end is T + 5 min × 4 = T + 20 min, so a failure
     * at T + 12 min returns true. If nothing is stored, the start is 0 and the end is 1,200,000
     * ms, so the result is false.
     */
    private boolean hasMoreRetriesScheduled() {
        long startTime = mSchedulePrefs.getLong(PREF_KEY_ALARM_RANGE_START, 0);
        long endTime = startTime + INTERVAL_MS * (MAX_RETRY - 1);
        DebugLogger.getInstance(mContext).log(TAG, "more retries ? " + System.currentTimeMillis() + " < " + endTime);
        return System.currentTimeMillis() < endTime;
    }

    /**
     * When no retries remain, this calls showNotification before setting the retry-failed flag, so
     * the new-voicemail notification can still appear now. Later showNotification calls stay
     * silent until a success, or until scheduleDownloadMessages(true) clears the flag.
     */
    public void onDownloadMessagesFailed() {
        if (!hasMoreRetriesScheduled()) {
            DebugLogger.getInstance(mContext).log(TAG, "Download amrs failed, no retries available, show error");

            // No more retries are scheduled, so now we can raise an error to the user.
            mVoiceMailRepo.makeAllVisible();
            // The mailbox-full error is shown once 30 or more voicemails are not deleted.
            if (mVoiceMailRepo.getNotDeletedVoiceMailCount() >= 30) {
                NotificationManagerWrapper.getInstance(mContext).showErrorNotification(
                        mContext.getString(R.string.error_mailbox_full_notification)
                );
            }
            showNotification();
            PreferencesManager.getInstance(mContext).setRetryFailed(true);
        } else {
            DebugLogger.getInstance(mContext).log(TAG, "Download amrs failed, retries are available");
        }
    }

    /**
     * Notifies about only the first entry returned by getNewVoiceMails, and only while the
     * retry-failed flag is false.
     */
    private void showNotification() {
        DebugLogger.getInstance(mContext).log(TAG, "Want to show notification in scheduler");
        List<VoiceMail> newVoiceMails = mVoiceMailRepo.getNewVoiceMails();
        if (PreferencesManager.getInstance(mContext).hasRetryFailed()) {
            DebugLogger.getInstance(mContext).log(TAG, "Scheduler trying to show notification, but retry failed so we hide the notification as it was set during the fail.");
        } else if (newVoiceMails.size() > 0) {
            NotificationManagerWrapper.getInstance(mContext).showNotification(
                    newVoiceMails.get(0)
            );
        } else {
            DebugLogger.getInstance(mContext).log(TAG, "Download amrs failed, can't create notification, no new voicemails.");
        }
    }

    /**
     * The window start is committed synchronously before any alarm is set, so
     * hasMoreRetriesScheduled and restoreAlarms see it. Alarm k (starting at 0) fires at start +
     * (k+1) × 5 min and uses request code k.
     */
    private void scheduleNextRetries(int numberOfRetries) {
        long currentTime = System.currentTimeMillis();
        mSchedulePrefs.edit().putLong(PREF_KEY_ALARM_RANGE_START, currentTime).commit();
        long alarmTime = currentTime;
        int requestCode = 0;
        for (int i = 0;i < numberOfRetries;i++) {
            alarmTime = alarmTime + INTERVAL_MS;
            setAlarm(alarmTime, requestCode);
            requestCode++;
        }
        DebugLogger.getInstance(mContext).log(TAG, "Done scheduling " + numberOfRetries + " retries.");
    }

    /**
     * Times that are not in the future are dropped without notice. The request code keeps each
     * alarm's PendingIntent separate, because all of them share the same AlarmReceiver intent.
     */
    private void setAlarm(long millis, int requestCode) {
        if (millis > System.currentTimeMillis()) {
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            // On KitKat and later, set() may be delayed by the system, so setExact is used there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, millis, PendingIntent.getBroadcast(mContext, requestCode, intent, 0));
            } else {
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            DebugLogger.getInstance(mContext).log(TAG, "Scheduled alarm at " + millis + ", current millis is: " + System.currentTimeMillis());
        }
    }

    /**
     * Sets up to 5 alarms, at offsets of 0 to 20 minutes from the stored start, with request codes
     * 0 to 4. setAlarm skips any that have already passed. For example, restoring 12 minutes after
     * the start leaves only the +15 and +20 alarms.
     */
    public void restoreAlarms() {
        // Reschedule the retry alarms from the stored range start
        DebugLogger.getInstance(mContext).log(TAG, "Trying to restore retry alarms");
        if (mSchedulePrefs.contains(PREF_KEY_ALARM_RANGE_START)) {
            long alarmTime = mSchedulePrefs.getLong(PREF_KEY_ALARM_RANGE_START, 0);
            int requestCode = 0;
            for (int i = 0;i < MAX_RETRY;i++) {
                setAlarm(alarmTime + (INTERVAL_MS * i), requestCode);
                requestCode++;
            }
        }
    }

    /**
     * Cancels request codes 0 to 4. This covers the 4 codes that scheduleNextRetries uses and the
     * 5 that restoreAlarms uses.
     */
    private void clearAlarms() {
        DebugLogger.getInstance(mContext).log(TAG, "Clearing future retry alarms");
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        // Every retry alarm uses its own request code
        for (int requestCode = 0; requestCode < MAX_RETRY; requestCode++) {
            PendingIntent cancelIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, 0);
            mAlarmManager.cancel(cancelIntent);
        }
    }

    /**
     * Runs the same guarded download as the immediate attempt, so an alarm that fires after a
     * successful sync does nothing.
     */
    public void onAlarmHit() {
        DebugLogger.getInstance(mContext).log(TAG, "Alarm hit, try sync");
        tryDownloadMessages();
    }

    /**
     * Starts a download only while the pending-sync flag is set. The listener sends the result to
     * onDownloadMessagesSuccess or onDownloadMessagesFailed, which either ends the retry cycle or
     * leaves it to the remaining alarms.
     */
    public void tryDownloadMessages() {
        if(hasToSyncVoicemails()) {
            DebugLogger.getInstance(mContext).log(TAG, "scheduler thinks it good to call download all messages");
            DownloadAllMessages downloadAllMessages = new DownloadAllMessages();
            downloadAllMessages.setFinishedListener(new DownloadAllMessages.FinishedListener() {
                @Override
                public void onFinish(boolean success) {
                    DebugLogger.getInstance(mContext).log(TAG, "Download finished in scheduler, succeeded: " + String.valueOf(success));
                    if (success) {
                        onDownloadMessagesSuccess();
                    } else {
                        onDownloadMessagesFailed();
                    }
                }
            });
            DebugLogger.getInstance(mContext).log(TAG, "Going to sync voicemails from scheduler");
            ApiManager.getInstance(mContext).makeCall(downloadAllMessages);
        } else {
            DebugLogger.getInstance(mContext).log(TAG, "Trying to sync voicemails from scheduler but sync not required.S");
        }
    }
}
