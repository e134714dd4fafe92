/*
 * Exercises the download scheduler against a local OMTP server under Robolectric. Each test starts
 * offline, so scheduleDownloadMessages(true) fails with a not-on-mobile-data report and leaves
 * four retry alarms. The tests then restore, fire or outlast those alarms and check the database,
 * the bound sync service and the notifications. setUp points the app's config at the server
 * through a parsed STATUS SMS. tearDown waits for any running API call before closing the server,
 * so a download never races the socket close.
 */
package be.obravia.kpng.visualvoicemail.manager;

import static be.obravia.kpng.visualvoicemail.SmsFixture.analytics;
import static be.obravia.kpng.visualvoicemail.SmsFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;

import co.selrania.android.orm.type.ISO8601Date;

import omtpserver.Mailbox;
import omtpserver.OmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Notification ids read back with getNotification: the new-voicemail notice and the
     * full-mailbox warning.
     */
    private static final int VOICEMAIL = 63434746, MAILBOX_FULL = 63434745;
    private Application app;
    /**
     * Credentials that match the u= and pw= fields useServer puts into the config.
     */
    private final Mailbox mailbox = new Mailbox("user", "secret");
    private OmtpServer server;
    private VoiceMailRepo voicemails;
    private AlarmManager alarmManager;
    /**
     * The emulated active network, captured before setUp clears it, so a test can go online again
     * by restoring it.
     */
    private NetworkInfo online;

    @Before
    public void setUp() throws Exception {
        app = SmsFixture.reset();
        // Built with 0 here; useServer reads the real port back through getPort instead of
        // assuming a number.
        server = new OmtpServer(mailbox, 0);
        // One unread voicemail on the server; the tests expect it to arrive as id 1 and raise the
        // new count to 1.
        mailbox.addVoicemail("+32471234567", System.currentTimeMillis(), false, SmsFixture.amr(3));
        useServer();
        voicemails = (VoiceMailRepo) DatabaseManager.getDefaultDB(app).getRepository(VoiceMail.class);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Start offline so the first scheduled download fails at once and falls back to alarms.
        connectivity().setActiveNetworkInfo(null);
        PreferencesManager.getInstance(app).setHasToSyncVoicemails(true);
    }

    @After
    public void tearDown() throws Exception {
        // Wait for any in-flight API call to end so closing the server does not cut off a download
        // still reading from it.
        await(() -> !ApiManager.getInstance(app).isCalling());
        server.close();
    }

    private void useServer() {
        // Parses a ready STATUS SMS naming this server's current port and credentials and stores
        // it as the app config; it must run again whenever the server is recreated.
        ConfigManager.getInstance(app).updateConfig((StatusSms) SmsManager.getInstance(app).parseSMS(
                "STATUS:st=R;rc=0;srv=1:localhost;ipt=" + server.getPort() + ";u=user;pw=secret"));
    }

    private org.robolectric.shadows.ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Blocks until the scheduler has reported the missing mobile data connection and its API call
     * has ended; the analytics line is the text form of that event and its bundle.
     */
    private void awaitOffline() throws InterruptedException {
        await(() -> analytics().contains("other_error Bundle[{name=NOT_ON_MOBILE_DATA_CONNECTION}]")
                && !ApiManager.getInstance(app).isCalling());
    }

    @Test
    public void retryAlarmsAreRestoredOnNetworkChangeAndRunTheDownload() throws Exception {
        // Alarm times are measured from here: each of the four must fall at least 5 and under 21
        // minutes later.
        long start = System.currentTimeMillis();
        Scheduler.getInstance(app).scheduleDownloadMessages(true);
        awaitOffline();
        assertEquals(4, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            long after = alarm.getTriggerAtMs() - start;
            // For example, an alarm 10 minutes out gives after = 600000, inside [300000, 1260000).
            assertTrue(after >= 5 * 60000 && after < 21 * 60000);
        }
        // No voicemail notice yet: the failed first attempt alone does not notify.
        assertNull(shadowOf(notifications()).getNotification(VOICEMAIL));

        // The alarms are lost (as on a restart); a network change arms the ones still to come.
        for (ScheduledAlarm alarm : alarms()) {
            alarmManager.cancel(alarm.operation);
        }
        // The connectivity broadcast makes the app re-arm the alarms; idling the main looper runs
        // that receiver before the count is checked.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, alarms().size());

        // Go online before firing the first alarm so its download reaches the server.
        connectivity().setActiveNetworkInfo(online);
        alarms().get(0).operation.send();
        // A successful download both stores the voicemail and clears every remaining alarm.
        await(() -> voicemails.getNewVoiceMailCount() == 1 && alarms().isEmpty());
        assertTrue(voicemails.findById("1").isVisible());
        await(() -> shadowOf(notifications()).getNotification(VOICEMAIL) != null);
    }

    @Test
    public void syncServiceRunsThroughTheDispatcherWhenOnlineAndRetries() throws Exception {
        // With the server closed, every download fails, so both the offline run and the first
        // online run end in errors.
        server.close();
        Scheduler.getInstance(app).scheduleDownloadMessages(true);
        awaitOffline();
        // Offline, no SyncService connection has been made.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Online: the job binds SyncService, whose download fails (no server) and asks for a retry.
        connectivity().setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // An unbound connection shows a sync run has started and finished; also waiting for
        // isCalling to clear ensures its failed download is over before counting.
        await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty() && !ApiManager.getInstance(app).isCalling());
        // Bound connections so far; the retry below must add exactly one.
        int runs = shadowOf(app).getBoundServiceConnections().size();

        // A fresh server on a new port; useServer writes that port into the config so the retry
        // can reach it.
        server = new OmtpServer(mailbox, 0);
        useServer();
        // Advancing the main looper clock 30 seconds lets the retry the failed run asked for
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(runs + 1, shadowOf(app).getBoundServiceConnections().size());
        await(() -> voicemails.getNewVoiceMailCount() == 1 && voicemails.findById("1").isReallySaved(app));
    }

    @Test
    public void lastFailedRetryNotifiesAndWarnsOfFullMailbox() throws Exception {
        // Thirty hidden new voicemails, ids 100 to 129, as a SYNC SMS leaves them before download.
        for (int i = 100; i < 130; i++) {
            VoiceMail vm = new VoiceMail();
            vm.setId(String.valueOf(i));
            vm.setFromWho("+32471000000");
            vm.setDate(new ISO8601Date(System.currentTimeMillis()));
            vm.setNew(true);
            vm.setIsVisible(false); // as a SYNC SMS adds them, until downloaded or given up on
            voicemails.add(vm);
        }
        Scheduler.getInstance(app).scheduleDownloadMessages(true);
        awaitOffline();
        assertNull(shadowOf(notifications()).getNotification(VOICEMAIL));

        // Twenty minutes later the last alarm fails too.
        app.getSharedPreferences("schedule_pref", 0).edit().putLong("alarm_range_start", System.currentTimeMillis() - 21 * 60000).commit();
        // Cleared so awaitOffline waits for this run's report, not the one already logged.
        analytics().clear();
        // Fires the fourth of the four alarms.
        alarms().get(3).operation.send();
        awaitOffline();
        await(() -> shadowOf(notifications()).getNotification(VOICEMAIL) != null);
        assertEquals(app.getString(R.string.error_mailbox_full_notification),
                shadowOf(notifications()).getNotification(MAILBOX_FULL).extras.getString("android.text"));
        // The failure is also kept as a preference flag.
        assertTrue(PreferencesManager.getInstance(app).hasRetryFailed());
    }
}
