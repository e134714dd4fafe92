/*
 * Feeds binary SMS through the receiver against a local OMTP server and checks what each message
 * changes: stored config, the enabled flag, retry alarms, analytics, and the voicemails and
 * greetings fetched. status builds a STATUS body that points at the running server. The tests
 * expect receive to return false for messages the app handles, and true for unparsable bodies,
 * other senders and statuses ignored while disabled. tearDown lets any API call finish before the
 * server closes.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import static be.obravia.kpng.visualvoicemail.SmsFixture.PLATFORM;
import static be.obravia.kpng.visualvoicemail.SmsFixture.analytics;
import static be.obravia.kpng.visualvoicemail.SmsFixture.await;
import static be.obravia.kpng.visualvoicemail.SmsFixture.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

import omtpserver.Mailbox;
import omtpserver.OmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinarySMSReceiverTest {
    private Application app;
    private final Mailbox mailbox = new Mailbox("user", "secret");
    private OmtpServer server;
    private VoiceMailRepo voicemails;
    private GreetingsRepo greetings;

    @Before
    public void setUp() throws Exception {
        app = SmsFixture.reset();
        server = new OmtpServer(mailbox, 0);
        mailbox.addVoicemail("+32471234567", System.currentTimeMillis(), false, SmsFixture.amr(3));
        // A greeting as well as the voicemail, so a greetings fetch can be told apart from a
        // voicemail fetch.
        mailbox.addGreeting("normal-greeting", SmsFixture.amr(2));
        voicemails = (VoiceMailRepo) DatabaseManager.getDefaultDB(app).getRepository(VoiceMail.class);
        greetings = (GreetingsRepo) DatabaseManager.getDefaultDB(app).getRepository(Greeting.class);
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !ApiManager.getInstance(app).isCalling());
        server.close();
    }

    private String status(String st, int rc) {
        // pw_len=4-8 gives a password length range; the ready test expects 8 as the stored
        // maximum.
        return "STATUS:st=" + st + ";rc=" + rc + ";srv=1:localhost;ipt=" + server.getPort() + ";u=user;pw=secret;pw_len=4-8;g_len=30";
    }

    /**
     * Number of scheduled alarms; the tests read 4 as a retry schedule armed and 0 as none.
     */
    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void readyStatusStoresConfigAndFetchesVoicemailsAndGreetings() throws Exception {
        List<StatusSms> heard = new ArrayList<>();
        SmsManager.getInstance(app).addStatusSmsListener(heard::add);

        // A ready status is consumed, passed to status listeners, stored as config and enables the
        // app.
        assertFalse(receive(PLATFORM, true, status("R", 0)));

        assertEquals(StatusSms.SubscriberStatus.SUBSCRIBER_READY, heard.get(0).mSubscriberStatus);
        assertEquals("localhost", ConfigManager.getInstance(app).getConfig().mServer);
        assertEquals(8, ConfigManager.getInstance(app).getConfig().mPwMaxLength);
        assertTrue(SettingsManager.getInstance(app).isEnabled());
        // The alarms are already armed here, before the fetch awaited below has finished.
        assertEquals(4, alarms());
        await(() -> greetings.findAll().size() == 1 && voicemails.getNewVoiceMailCount() == 1);
    }

    @Test
    public void statusDecidesEnabledFlagAndReportsReturnCode() throws Exception {
        // Status B with return code 3 leaves the app disabled, arms nothing and logs the code to
        // analytics as sms_error.
        assertFalse(receive(PLATFORM, true, status("B", 3)));
        assertFalse(SettingsManager.getInstance(app).isEnabled());
        assertEquals(0, alarms());
        assertEquals("sms_error Bundle[{code=3}]", analytics().get(0));

        // While disabled, a pending disable lets one status through, a pending enable every one.
        SmsManager.getInstance(app).sendDisableApp();
        // After sendDisableApp, the first U status is consumed and the second is passed through.
        assertFalse(receive(PLATFORM, true, status("U", 0)));
        assertTrue(receive(PLATFORM, true, status("U", 0)));
        SmsManager.getInstance(app).sendEnableApp();
        // With the server closed, the fetch this status starts fails, yet the app ends up enabled
        // with retry alarms armed.
        server.close();
        assertFalse(receive(PLATFORM, true, status("N", 0)));
        assertTrue(SettingsManager.getInstance(app).isEnabled());
        assertEquals(4, alarms());
    }

    @Test
    public void syncNewMessageAddsHiddenVoicemailAndDownloadsIt() throws Exception {
        // Config is set directly so the SYNC download can reach the server without a STATUS SMS.
        ConfigManager.getInstance(app).updateConfig((StatusSms) SmsManager.getInstance(app).parseSMS(status("R", 0)));

        // A new-message SYNC: its id, sender, date and l=3 become a hidden voicemail with duration
        // 3 before any download.
        assertFalse(receive(PLATFORM, true, "SYNC:ev=NM;id=1;c=1;t=v;s=+32471234567;dt=17/12/2025 12:34 +0100;l=3"));

        VoiceMail added = voicemails.findById("1");
        assertFalse(added.isVisible());
        assertEquals(3, added.getDuration());
        // Once downloaded, it is shown and saved; no greeting is fetched for this event.
        await(() -> voicemails.findById("1").isVisible() && voicemails.findById("1").isReallySaved(app));
        assertEquals(0, greetings.findAll().size());
    }

    @Test
    public void greetingsAndMailboxUpdates() throws Exception {
        ConfigManager.getInstance(app).updateConfig((StatusSms) SmsManager.getInstance(app).parseSMS(status("R", 0)));

        // GU fetches greetings only, with no alarms and no voicemails.
        assertFalse(receive(PLATFORM, true, "SYNC:ev=GU"));
        await(() -> greetings.findAll().size() == 1 && !ApiManager.getInstance(app).isCalling());
        assertEquals(0, alarms());
        assertEquals(0, voicemails.findAll().size());

        server.close();
        // MBU with the server down arms the four retry alarms, and the failed fetch is reported as
        // FAILURE_UNKNOWN.
        assertFalse(receive(PLATFORM, true, "SYNC:ev=MBU"));
        assertEquals(4, alarms());
        await(() -> analytics().contains("other_error Bundle[{name=FAILURE_UNKNOWN}]"));
    }

    @Test
    public void unparsableBodyIsReportedAndOtherSendersIgnored() throws Exception {
        // An unparsable body from the platform is passed through and logged as
        // UNABLE_TO_PARSE_SMS.
        assertTrue(receive(PLATFORM, true, "HELLO"));
        assertEquals(List.of("other_error Bundle[{name=UNABLE_TO_PARSE_SMS}]"), analytics());

        // A status from any other number is passed through untouched: the app stays enabled and
        // nothing more is logged.
        assertTrue(receive("0470000000", true, status("B", 3)));
        assertTrue(SettingsManager.getInstance(app).isEnabled());
        assertEquals(1, analytics().size());
    }
}
