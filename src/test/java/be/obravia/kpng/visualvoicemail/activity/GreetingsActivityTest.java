/*
 * Drives GreetingsActivity against a local OMTP server that holds one voicemail and two greetings,
 * with the normal greeting flagged active. setUp stores a config pointing at the server and sends
 * a GU SYNC data SMS so the app fetches the greetings into its database. It waits for that fetch
 * before opening the activity. The tests add, record, name, upload, activate and delete greetings
 * through the pager's pages and menu. They check the mailbox, the GreetingsRepo rows and the save
 * button against each other. page and greetingId reach into the GreetingsAdapter for a position's
 * view and row id.
 */
package be.obravia.kpng.visualvoicemail.activity;

import static be.obravia.kpng.visualvoicemail.SmsFixture.PLATFORM;
import static be.obravia.kpng.visualvoicemail.SmsFixture.amr;
import static be.obravia.kpng.visualvoicemail.SmsFixture.await;
import static be.obravia.kpng.visualvoicemail.SmsFixture.receive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.activity.util.GreetingsAdapter;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GreetingsActivityTest {
    /**
     * Server-side flag marking the greeting that is active; the upload test expects it to move to
     * the new greeting.
     */
    private static final String ON = "$CNS-Greeting-On";
    private Application app;
    private final Mailbox mailbox = new Mailbox("user", "secret");
    private OmtpServer server;
    private GreetingsRepo greetings;
    private GreetingsActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        app = SmsFixture.reset();
        server = new OmtpServer(mailbox, 0);
        mailbox.addVoicemail("+32471234567", System.currentTimeMillis(), false, amr(3));
        mailbox.addGreeting("normal-greeting", amr(2), ON);
        mailbox.addGreeting("voice-signature", amr(1));
        greetings = (GreetingsRepo) DatabaseManager.getDefaultDB(app).getRepository(Greeting.class);
        // Every media source reports a 3000 ms duration, so playback works on the test's AMR
        // bytes.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse("STATUS:st=R;rc=0;srv=1:localhost;ipt="
                + server.getPort() + ";u=user;pw=secret;pw_len=4-8;g_len=30", app));
        // A binary SMS from the platform number with ev=GU makes the app fetch the greetings; the
        // await lets that fetch finish before the activity reads the database.
        receive(PLATFORM, true, "SYNC:ev=GU"); // the app fetches the server's greetings
        await(() -> !ApiManager.getInstance(app).isCalling());
        activity = Robolectric.buildActivity(GreetingsActivity.class).setup().visible().get();
        pager = activity.findViewById(R.id.greetings_pager);
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !ApiManager.getInstance(app).isCalling());
        server.close();
    }

    @Test
    public void listsRecordsPlaysNamesUploadsAndActivatesAGreeting() throws Exception {
        // The two greetings from the server fill the pager; with the active one unchanged, the
        // save button reads "activated" and is disabled.
        assertEquals(2, pager.getAdapter().getCount());
        Button save = activity.findViewById(R.id.btn_save);
        assertEquals(app.getString(R.string.change_greetings_activated), save.getText().toString());
        assertFalse(save.isEnabled());

        // Confirming the add dialog creates a third greeting and moves the pager to it at position
        // 2.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        View page = page(2);
        Greeting added = greetings.findById(greetingId(2));

        // Recording needs RECORD_AUDIO; the first click on the record button starts it and the
        // second stops it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.findViewById(R.id.img_rec).performClick();
        idle();
        byte[] voice = amr(3); // what the microphone gave
        // The bytes go into the file named by the new greeting's row between the two clicks, so
        // they are what the upload must carry.
        Files.write(new File(app.getFilesDir(), added.getFilename()).toPath(), voice);
        page.findViewById(R.id.img_rec).performClick();
        // A finished recording makes the greeting savable, and the button's label changes to
        // "save".
        assertTrue(save.isEnabled());
        assertEquals(app.getString(R.string.change_greetings_save), save.getText().toString());

        ImageView play = page.findViewById(R.id.img_play_pause);
        // Starting playback turns the play button into pause, while the record button keeps its
        // record icon.
        play.performClick();
        assertEquals(R.drawable.btn_pause_selector_large, shadowOf(play.getDrawable()).getCreatedFromResId());
        ImageView record = page.findViewById(R.id.img_rec);
        assertEquals(R.drawable.btn_record_selector, shadowOf(record.getDrawable()).getCreatedFromResId());

        ((EditText) page.findViewById(R.id.txt_name)).setText("Holidays");
        // A typed name reaches the database row right away, before any save.
        assertEquals("Holidays", greetings.findById(added.getId()).getName());

        save.performClick();
        // The upload is done once the mailbox holds a third greeting and no API call runs; idle
        // then lets the result reach the UI.
        await(() -> mailbox.greetings.size() == 3 && !ApiManager.getInstance(app).isCalling());
        idle();
        // The upload keeps the recorded bytes and the normal-greeting type, takes the active flag,
        // and the first greeting loses it.
        Mailbox.Message uploaded = mailbox.greetings.get(2);
        assertArrayEquals(voice, uploaded.data);
        assertEquals("normal-greeting", uploaded.greetingType);
        assertTrue(uploaded.flags.contains(ON));
        assertFalse(mailbox.greetings.get(0).flags.contains(ON));
        Greeting active = greetings.findById(added.getId());
        // The row then holds the server's uid as its server id, is selected and not dirty, and the
        // button is back to "activated".
        assertEquals(String.valueOf(uploaded.uid), active.getServerId());
        assertTrue(active.IsSelected());
        assertFalse(active.isDirty());
        assertEquals(app.getString(R.string.change_greetings_activated), save.getText().toString());
    }

    @Test
    public void deletesAGreetingAndGetsServerChangesAfterAGreetingsUpdateSms() throws Exception {
        // Page 1 is the voice signature; deleting it marks it \Deleted on the server and drops it
        // from the pager.
        pager.setCurrentItem(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        await(() -> !ApiManager.getInstance(app).isCalling());
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(mailbox.greetings.get(1).flags.contains("\\Deleted"));

        // On the server the active greeting changes to a new one.
        mailbox.greetings.get(0).flags.clear();
        Mailbox.Message changed = mailbox.addGreeting("normal-greeting", amr(4), ON);
        receive(PLATFORM, true, "SYNC:ev=GU");
        await(() -> !ApiManager.getInstance(app).isCalling());
        assertEquals(3, greetings.findAll().size());
        for (Greeting g : greetings.findAll()) {
            // Only the row whose server id is the new greeting's uid is selected; the server id is
            // the assertion's message, naming a failing row.
            assertEquals(g.getServerId(), g.getServerId().equals(String.valueOf(changed.uid)), g.IsSelected());
        }
    }

    @Test
    public void deletingAGreetingLeavesTheOtherGreetingsNames() throws Exception {
        // Adds two greetings at positions 2 and 3 and gives each a name before deleting the
        // server's greeting at position 1.
        String[] names = {"Office closed until Monday", "Jan Peeters"};
        for (int i = 0; i < names.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_add);
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ((EditText) page(2 + i).findViewById(R.id.txt_name)).setText(names[i]);
        }
        // The id is read before the delete, so the check still finds Jan's row after the positions
        // shift.
        String jan = greetingId(3);
        pager.setCurrentItem(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        await(() -> !ApiManager.getInstance(app).isCalling());
        idle();
        // 2 server greetings + 2 added − 1 deleted leave 3 pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Jan Peeters", greetings.findById(jan).getName());
    }

    private View page(int position) {
        // Returns the view of the fragment the adapter holds for that position.
        return ((GreetingsAdapter) pager.getAdapter()).getGreetingsFragment(position).getView();
    }

    private String greetingId(int position) {
        GreetingsAdapter adapter = (GreetingsAdapter) pager.getAdapter();
        // Moves the adapter's own cursor and reads its _id column, so the cursor is left at that
        // position.
        adapter.getCursor().moveToPosition(position);
        return adapter.getCursor().getString(adapter.getCursor().getColumnIndex("_id"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
