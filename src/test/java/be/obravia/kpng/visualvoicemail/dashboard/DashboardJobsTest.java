/*
 * Exercises the dashboard, edit mode, the detail screen and sharing end to end under Robolectric,
 * with an OmtpServer on a free local port holding the mailbox and the app's preferences pointed at
 * it. setUp resets SMS state and FileProvider's root cache, stores the server, port, credentials
 * and IMSI, registers a one-row contacts provider and makes every media file report 5 s. tearDown
 * waits for the API session to end before it closes the server. Tests seed the Mailbox and the
 * VoiceMailRepo, open screens and poll with await, which pumps the main looper while the sessions
 * run on their own threads. serverFlag reads mailbox flags under the box lock.
 */
package be.obravia.kpng.visualvoicemail.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import be.obravia.kpng.visualvoicemail.AppState;
import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.settings.SettingsActivity;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import co.selrania.android.orm.type.ISO8601Date;

import omtpserver.Mailbox;
import omtpserver.OmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The dashboard, edit mode, detail and share jobs, run through the screens and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * Base time in ms for the seeded messages; offsets of milliseconds, minutes or hours from it
     * set their order and the times shown.
     */
    private static final long T0 = 1_700_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The user and password match the ones stored in setUp, so the app's sessions can log in.
     */
    private final Mailbox box = new Mailbox("user", "secret");
    private OmtpServer server;
    private VoiceMailRepo repo;

    @Before
    public void setUp() throws Exception {
        SmsFixture.reset();
        Field cache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's files folder
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Port 0 lets the server take any free port; setIpt then stores the port it got.
        server = new OmtpServer(box, 0);
        PreferencesManager p = PreferencesManager.getInstance(app);
        p.setServer("localhost");
        p.setIpt(server.getPort());
        p.setUser("user");
        p.setPass("secret");
        AppState.grantedWithSim();
        p.setImsi(AppState.IMSI);
        // With sync on, opening the dashboard starts a session; tests that only read stored rows
        // turn it off.
        p.setHasToSyncVoicemails(true);
        // READ_CONTACTS plus the provider below let rows show contact names such as Alice.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Every data source reports 5000 ms, which matches the 5 s duration given to stored rows
        // and the 5s length the detail screen shows.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        repo = (VoiceMailRepo) DatabaseManager.getDefaultDB(app).getRepository(VoiceMail.class);
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !ApiManager.getInstance(app).isCalling()); // the next test's session waits behind this one
        server.close();
    }

    /** One stored contact: Alice at 0471000001. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Matches on how the lookup Uri's last segment ends, so 0471000001 and +32471000001 both
         * hit; any other number gets an empty cursor. The row has four values, so the query must
         * ask for four columns, or MatrixCursor rejects the row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (uri.getLastPathSegment().endsWith("471000001")) c.addRow(new Object[]{7L, "alice", "Alice", null});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Five seconds of AMR-NB 12.2 audio: the header and 250 frames of 32 bytes. */
    static byte[] amr() {
        // 6 + 250 × 32 = 8006 bytes; at 20 ms a frame, 250 frames make the 5 s.
        byte[] b = new byte[6 + 250 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
        // Only the first byte of each frame is set; the rest stay zero.
        for (int i = 6; i < b.length; i += 32) b[i] = 0x3c;
        return b;
    }

    /**
     * Adds a row straight to the repo, without the server, so the dashboard lists it with no
     * download; callers may change it and update it again.
     */
    private VoiceMail stored(String id, String from, long date) {
        VoiceMail vm = new VoiceMail();
        vm.setId(id);
        vm.setFromWho(from);
        vm.setDate(new ISO8601Date(date));
        vm.setDuration(5);
        repo.add(vm);
        return vm;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 120 s. Each round advances the main looper by 10 ms and sleeps 20 ms of
        // real time, so background threads make progress. A last idle runs whatever was posted,
        // and the assertion fails if the condition never held.
        for (long end = System.currentTimeMillis() + 120_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static ListView list(DashboardActivity act, int tab) {
        // The pager's adapter holds the tab fragments: tab 0 lists all messages and tab 1 only the
        // new ones, as the counts in the first test show.
        DashboardAdapter a = (DashboardAdapter) ((ViewPager) act.findViewById(R.id.pager)).getAdapter();
        return (ListView) a.getItem(tab).getView().findViewById(R.id.all_fragment_lst);
    }

    static View row(ListView l, int i) {
        // Builds a row with no view to reuse, so each call reflects the adapter's current data.
        return l.getAdapter().getView(i, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // null when no dialog was shown or the latest one is closed, so await keeps polling.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void clickPositive() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<DashboardActivity> dashboard() {
        return Robolectric.buildActivity(DashboardActivity.class).setup();
    }

    private boolean serverFlag(int index, String flag) {
        synchronized (box) {
            // The index counts inbox messages in the order the test added them.
            return box.inbox.get(index).flags.contains(flag);
        }
    }

    @Test
    public void dashboardPushesChangesFetchesAndListsVoicemailsWithNewCount() throws Exception {
        // Three server messages, the second already \Seen. Only the first is stored locally, heard
        // and dirty, so the session has to push \Seen for it.
        box.addVoicemail("0471000001", T0, false, amr());
        box.addVoicemail("0471000002", T0 + 60_000, false, amr(), "\\Seen");
        box.addVoicemail("0471000003", T0 + 120_000, false, amr());
        VoiceMail heard = stored("1", "0471000001", T0);
        heard.setNew(false);
        heard.setDirty(true);
        repo.update(heard);

        DashboardActivity act = dashboard().get();
        // Waits both for the heard flag to be pushed and for the other two messages to be listed.
        await(() -> serverFlag(0, "\\Seen") && list(act, 0).getCount() == 3);

        // Rows are newest first: row 0 is 0471000003 at T0 + 2 min, and row 2 is Alice's at T0.
        View newest = row(list(act, 0), 0), alice = row(list(act, 0), 2);
        assertEquals("Alice", text(alice, R.id.txt_name));
        assertEquals(new SimpleDateFormat("HH:mm").format(T0), text(alice, R.id.txt_date));
        assertEquals("5", text(alice, R.id.txt_time_length_seconds));
        // An unknown caller shows the number in +32 form; the spaces added by formatting are
        // stripped before comparing.
        assertEquals("+32471000003", text(newest, R.id.txt_name).replace(" ", ""));
        // the unknown caller's row used again for Alice: her badge opens her contact, not the dialer
        list(act, 0).getAdapter().getView(2, newest, list(act, 0)).findViewById(R.id.img_contact).performClick();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, shadowOf(act).getNextStartedActivity().getAction());
        // The new tab has one row: message 1 was heard locally and message 2 arrived \Seen, which
        // leaves only message 3.
        assertEquals(1, list(act, 1).getCount());
        assertEquals(app.getString(R.string.dashboard_tab_new, 1L),
                ((com.google.android.material.tabs.TabLayout) act.findViewById(R.id.tabLayout)).getTabAt(1).getText());
    }

    @Test
    public void changedImsiAsksToResetAndOpensTheTutorial() throws Exception {
        // A saved audio file for the stored row lets the test check that the reset deletes it.
        File audio = FileStorage.getFile(stored("1", "0471000001", T0).getFileName(app));
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(amr());
        }
        // This IMSI differs from the one the SIM reports, so the dashboard asks to reset when it
        // opens.
        PreferencesManager.getInstance(app).setImsi("206019999999999");
        DashboardActivity act = dashboard().get();

        // Confirming wipes the rows, the files and the config, finishes the dashboard and opens
        // the tutorial.
        clickPositive();
        assertEquals(TutorialActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
        assertEquals(0, repo.findAll().size());
        assertFalse(audio.exists());
        assertFalse(ConfigManager.getInstance(app).hasConfig());
    }

    @Test
    public void thirtyVoicemailsWarnThatTheMailboxIsFull() throws Exception {
        // Sync is off, so the 30 rows come only from the repo.
        PreferencesManager.getInstance(app).setHasToSyncVoicemails(false);
        // T0 + i gives each row its own time, 1 ms apart.
        for (int i = 1; i <= 30; i++) stored("" + i, "0471000001", T0 + i);
        // Row 1 is marked dirty, which gives the opened dashboard a change to push.
        VoiceMail dirty = repo.findById("1");
        dirty.setDirty(true);
        repo.update(dirty);
        dashboard();
        await(() -> app.getString(R.string.error_mailbox_full).equals(dialogText()));
    }

    @Test
    public void apiErrorsShowTheirDialogsAndNoDataOffersApnSettings() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the dashboard reports that it is not on a data network; the saved
        // NetworkInfo is put back further down.
        shadowOf(cm).setActiveNetworkInfo(null);
        DashboardActivity act = dashboard().get();
        await(() -> app.getString(R.string.error_not_on_data_network).equals(dialogText()));
        clickPositive();
        // The dialog's positive button opens the APN settings.
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        await(() -> !ApiManager.getInstance(app).isCalling()); // a session may be queued on a pool thread not yet started
        SmsFixture.settle(); // each session the start queued ends offline, before the network returns

        // The network is back but the server is closed, so the connection fails and the generic
        // error shows.
        shadowOf(cm).setActiveNetworkInfo(network);
        server.close();
        // checkForMessages starts a new session by hand, because the session from opening has
        // already ended.
        act.checkForMessages();
        await(() -> app.getString(R.string.error_unknown).equals(dialogText()));
    }

    @Test
    public void editModeDeletesWithUndoSyncsDeletesAndShares() throws Exception {
        // Three messages from 0471000000 to 0471000002, one minute apart; the middle one is Alice.
        for (int i = 0; i < 3; i++) box.addVoicemail("047100000" + i, T0 + i * 60_000, false, amr());
        ActivityController<DashboardActivity> c = dashboard();
        DashboardActivity act = c.get();
        // Waits until the first sync has ended and all three rows are listed.
        await(() -> list(act, 0).getCount() == 3 && !ApiManager.getInstance(app).isCalling());
        shadowOf(act).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        ListView l = list(act, 0);
        // visible attaches the window, so the getLocationInWindow checks below give real
        // positions.
        c.visible();
        shadowOf(act).clickMenuItem(R.id.action_edit_messages);
        assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.chk_selected).getVisibility());
        // One row is selected by its checkbox and another by an item click; both count toward the
        // 2 in the bar's title.
        row(l, 0).findViewById(R.id.chk_selected).performClick();
        l.performItemClick(row(l, 1), 1, 0);
        assertEquals("2 " + app.getString(R.string.dashboard_selected), actionMode(act).getMenu().findItem(R.id.txt_selected).getTitle());
        shadowOf(Looper.getMainLooper()).idle();
        int[] toolbar = new int[2], editBar = new int[2];
        act.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        act.findViewById(R.id.action_mode_bar).getLocationInWindow(editBar);
        assertEquals(toolbar[1], editBar[1]); // the edit-mode bar takes the toolbar's place
        // Delete hides the two selected rows at once and offers undo; undo brings all three back.
        editAction(act, R.id.action_delete);
        assertEquals(1, list(act, 0).getCount());
        assertEquals(String.format(app.getString(R.string.undo_messages), "2"), text(act.findViewById(R.id.undobar), R.id.undobar_message));
        act.findViewById(R.id.undobar_button).performClick();
        assertEquals(3, list(act, 0).getCount());

        shadowOf(act).clickMenuItem(R.id.action_edit_messages);
        l.performItemClick(row(list(act, 0), 0), 0, 0);
        l.performItemClick(row(list(act, 0), 1), 1, 0);
        // The second delete is left in place; the 6 s of looper time that follows runs past the
        // undo bar, so the deletes are sent to the server.
        editAction(act, R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Rows are newest first, so list rows 0 and 1 are server messages 2 and 1, and message 0
        // keeps no \Deleted flag.
        await(() -> serverFlag(2, "\\Deleted") && serverFlag(1, "\\Deleted") && !serverFlag(0, "\\Deleted"));

        shadowOf(act).clickMenuItem(R.id.action_edit_messages);
        l.performItemClick(row(list(act, 0), 0), 0, 0);
        // The chooser wraps the send intent, which is read from EXTRA_INTENT.
        editAction(act, R.id.action_forward);
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 0 is now message id 1, so the shared file's name ends with -1.amr.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("-1.amr"));

        // shared again without its file, and the dashboard is closed before the download ends
        assertTrue(FileStorage.getFile(repo.findById("1").getFileName(app)).delete());
        shadowOf(act).clickMenuItem(R.id.action_edit_messages);
        l.performItemClick(row(list(act, 0), 0), 0, 0);
        synchronized (box) { // the server answers once the dashboard is gone
            editAction(act, R.id.action_forward);
            // The dashboard is destroyed while the server is held back, so the download ends after
            // the screen is gone and the share must still start.
            c.pause().stop().destroy();
        }
        // peek leaves the intent in place for the get that follows.
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    /** Presses an item of the edit mode's contextual bar. */
    private static void editAction(DashboardActivity act, int id) throws Exception {
        // Needs edit mode to be on, since actionMode reads the live mode from the fragment.
        actionMode(act).getMenu().performIdentifierAction(id, 0);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static ActionMode actionMode(DashboardActivity act) throws Exception {
        DashboardAdapter a = (DashboardAdapter) ((ViewPager) act.findViewById(R.id.pager)).getAdapter();
        Field f = VoiceMailListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(a.getAllFragment());
    }

    @Test
    public void detailDownloadsPlaysMarksHeardCallsAndDeletes() throws Exception {
        // Sync is off, so only the detail screen talks to the server.
        PreferencesManager.getInstance(app).setHasToSyncVoicemails(false);
        box.addVoicemail("0471000001", T0, false, amr());
        stored("1", "0471000001", T0);
        ActivityController<DashboardActivity> dash = dashboard();
        ListView l = list(dash.get(), 0);
        // Outside edit mode, an item click opens the detail screen with the row's id in the id
        // extra.
        l.performItemClick(row(l, 0), 0, 0);
        Intent open = shadowOf(dash.get()).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("id"));

        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, open).setup();
        DetailActivity d = detail.get();
        ImageView play = d.findViewById(R.id.btn_play_pause);
        // Opening the detail downloads 1.amr, marks it heard and starts playing, so the button
        // shows pause.
        await(() -> FileStorage.contains("1.amr") && !repo.findById("1").isNew());
        assertEquals(R.drawable.btn_pause_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("5s", text(d.getWindow().getDecorView(), R.id.txt_length));

        play.performClick();
        assertEquals(R.drawable.btn_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seek = d.findViewById(R.id.prg_seek);
        // 60% of a 5 s message is 3 s, the position txt_seek shows once playback resumes.
        seek.setProgress(60);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        play.performClick();
        await(() -> "3s".equals(text(d.getWindow().getDecorView(), R.id.txt_seek)));
        // leaving the screen stops the audio; back on it, a ringing call pauses it
        detail.pause();
        assertFalse(((MediaPlayer) field(d, "mPlayer")).isPlaying());
        detail.resume();
        play.performClick();
        // One second of looper time lets the restarted player report that it is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((MediaPlayer) field(d, "mPlayer")).isPlaying());
        // The ringing state reaches the screen at once: the player pauses and the button shows
        // play again.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(((MediaPlayer) field(d, "mPlayer")).isPlaying());
        assertEquals(R.drawable.btn_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());

        d.findViewById(R.id.btn_speaker).performClick();
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        d.findViewById(R.id.txt_number).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+32471000001", dial.getDataString());

        // Delete marks the row deleted, returns to the dashboard with the id in KEY_DELETED and
        // finishes the screen.
        shadowOf(d).clickMenuItem(R.id.action_delete);
        Intent back = shadowOf(d).getNextStartedActivity();
        assertEquals(Arrays.asList("1"), back.getStringArrayListExtra(DashboardActivity.KEY_DELETED));
        assertTrue(repo.findById("1").isDeleted() && d.isFinishing());
        // Read before destroy, so the test can still join the thread once the screen is gone.
        Thread poller = (Thread) field(d, "mPollThread");
        detail.pause().stop().destroy();
        // Waits at most 2 s for the poller to stop.
        poller.join(2000);
        assertFalse(poller.isAlive()); // the progress poller ends with the screen
        // Passing the result intent to the dashboard shows the undo bar for the deleted id.
        dash.newIntent(back);
        assertEquals(View.VISIBLE, dash.get().findViewById(R.id.undobar).getVisibility());
        await(() -> !ApiManager.getInstance(app).isCalling()); // the heard flag waits for the next session
        // 6 s of looper time runs past the undo bar, so the delete is sent along with the heard
        // flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> serverFlag(0, "\\Seen") && serverFlag(0, "\\Deleted"));
    }

    @Test
    public void syncSmsNotifiesAndTheNotificationOpensTheFaxDetail() throws Exception {
        // The true flag with a PDF body makes this a fax message.
        box.addVoicemail("0471000009", T0, true, "%PDF-1.4 /Type /Page".getBytes());
        // A SYNC SMS for new message id 1 starts a session that fetches it and posts one
        // notification.
        SmsManager.getInstance(app).onMessageReceived("SYNC:ev=NM;id=1;c=1;t=f;s=0471000009;dt=14/11/2023 22:13  +0000;l=1");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        // getSavedIntent gives the intent held in the notification's PendingIntent.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Roaming on the active network makes the detail show its roaming notice.
        cm.getActiveNetworkInfo().setRoaming(true);
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, d.findViewById(R.id.inc_roaming).getVisibility());
        View pdf = d.findViewById(R.id.btn_open_pdf);
        assertTrue(pdf.getVisibility() == View.VISIBLE && pdf.isEnabled());

        // checkActivities(true) makes starting an activity fail when nothing resolves it, so
        // opening the PDF falls back to the no-app dialog.
        shadowOf(app).checkActivities(true);
        pdf.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.detail_no_pdf_app_found), dialogText());

        // With the check off, the view intent is recorded; it must carry a content Uri and a read
        // grant for the viewer.
        shadowOf(app).checkActivities(false);
        pdf.performClick();
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void shareDownloadsMissingFilesThenOffersThemUnderReadableNames() throws Exception {
        box.addVoicemail("0471000001", T0, false, amr());
        box.addVoicemail("0471000002", T0, false, amr());
        stored("1", "0471000001", T0);
        stored("2", "0471000002", T0);
        // Only message 1 has its file, so message 2 must be downloaded before anything can be
        // shared.
        FileStorage.save("1.amr", amr());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = new boolean[1];

        // false means the share did not finish at once; the callback sets done when it ends.
        assertFalse(new ShareManager(act).shareVoiceMails(act, Arrays.asList("1", "2"), ok -> done[0] = ok));
        await(() -> done[0] && shadowOf(act).peekNextStartedActivity() != null);
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A shared name is the date as yyyyMMdd_HHmm, then the contact's name and the id, so
        // Alice's message 1 becomes <date>_Alice-1.amr.
        String name = new SimpleDateFormat("yyyyMMdd_HHmm").format(T0) + "_Alice-1.amr";
        assertEquals("content://" + app.getPackageName() + ".files/sharing/" + name, uris.get(0).toString());
        assertTrue(new File(FileStorage.INSTANCE.getStorage().getSharingDir(), name).exists());
        // Message 2's unknown caller appears in the text in spaced +32 form.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("+32 471 00 00 02"));
    }

    /**
     * NATIVE graphics mode makes draw render real pixels, so the PNG files show the actual layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotsOfTheDashboardAndTheDetail() throws Exception {
        PreferencesManager.getInstance(app).setHasToSyncVoicemails(false);
        // Three rows an hour apart; only row 1 has an audio file.
        for (int i = 1; i <= 3; i++) stored("" + i, "047100000" + i, T0 + i * 3_600_000L);
        FileStorage.save("1.amr", amr());
        snap(dashboard().get(), "dashboard");
        snap(Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", "1")).setup().get(), "detail");
    }

    private static void snap(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
