/*
 * Tests how NotificationManagerWrapper builds the new-voicemail notification, the launcher badge
 * broadcast and the error notification, using notification and broadcast state recorded by
 * Robolectric. The first test registers a fake contacts provider, grants READ_CONTACTS and sets
 * the launcher maker to HTC, so the caller name, the badge intent and the error path can all be
 * checked. The second test does none of this, and expects the formatted number and an intent that
 * opens the voicemail.
 */
package be.obravia.kpng.visualvoicemail.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import be.obravia.kpng.visualvoicemail.SmsFixture;
import be.obravia.kpng.visualvoicemail.Utils.BadgeUtil;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import co.selrania.android.orm.type.ISO8601Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** BadgeUtil is instrumented so the test can pick the maker of the launcher it badges. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "be.obravia.kpng.visualvoicemail.Utils.BadgeUtil")
public class NotificationManagerWrapperTest {
    /**
     * Read once when the class loads, so the HH:mm string the test expects is made from the same
     * instant as the stored voicemail.
     */
    private static final long TODAY = System.currentTimeMillis();

    /** The contacts provider: knows one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A row comes back only for the number in international form, so the wrapper must look
            // up +32471234567 and not 0471234567. The row has four values, and MatrixCursor
            // rejects a row whose length differs from the projection, so the lookup must ask for
            // four columns.
            if (uri.getLastPathSegment().equals("+32471234567")) {
                cursor.addRow(new Object[]{7L, "alice-key", "Alice", null});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Unlike the repository test helper, this one sets new explicitly and also stores the row.
     */
    private static VoiceMail voicemail(VoiceMailRepo repo, String id, String from, long date) {
        VoiceMail vm = new VoiceMail();
        vm.setId(id);
        vm.setFromWho(from);
        vm.setDate(new ISO8601Date(date));
        vm.setNew(true);
        repo.add(vm);
        return vm;
    }

    @Test
    public void newVoicemailsWithContactNameBadgeErrorAndHide() throws Exception {
        Application app = SmsFixture.reset();
        // The badge code chooses its broadcast by this static maker field, which the instrumented
        // package lets the test overwrite.
        ReflectionHelpers.setStaticField(BadgeUtil.class, "MANUFACTURER", "HTC");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Without this grant, as in the second test, the caller name is not looked up and the
        // number is shown instead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB(app).getRepository(VoiceMail.class);
        VoiceMail known = voicemail(repo, "1", "0471234567", TODAY);
        // This voicemail is not from today. The big text shows it with a date, 09/09/2001 as the
        // test expects, instead of a time, and formats 0032470000000 as +32 470 00 00 00.
        voicemail(repo, "2", "0032470000000", 1000000000000L);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationManagerWrapper.getInstance(app).showNotification(known);
        // The new-voicemail notification is read back under the same id later used to check that
        // hideNotification removed it.
        Notification shown = shadowOf(manager).getNotification(63434746);
        String time = new SimpleDateFormat("HH:mm").format(new Date(TODAY));
        assertEquals("2 new voicemails", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New voicemail from Alice", shown.tickerText.toString());
        assertEquals("Alice " + time, shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Alice " + time + "\n+32 470 00 00 00 09/09/2001",
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The test takes the second broadcast sent; it is the HTC badge intent. Its count, 2,
        // matches the two new voicemails.
        Intent badge = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.htc.launcher.action.SET_NOTIFICATION", badge.getAction());
        assertEquals("2", badge.getStringExtra("com.htc.launcher.extra.COUNT"));

        NotificationManagerWrapper.getInstance(app).showErrorNotification("Mailbox full");
        // hideNotification removes only the new-voicemail notification, and the error notification
        // posted just before stays.
        NotificationManagerWrapper.getInstance(app).hideNotification();
        assertNull(shadowOf(manager).getNotification(63434746));
        Notification error = shadowOf(manager).getNotification(63434745);
        assertEquals("Voicemail error", error.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mailbox full", error.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownCallerWithoutContactsPermissionShowsTheNumberAndOpensTheVoicemail() throws Exception {
        // No contacts provider or permission is set up here, so the number 0471234567 appears
        // formatted as +32 471 23 45 67. With one voicemail the title uses the singular form.
        Application app = SmsFixture.reset();
        VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB(app).getRepository(VoiceMail.class);
        VoiceMail unknown = voicemail(repo, "5", "0471234567", TODAY);
        NotificationManagerWrapper.getInstance(app).showNotification(unknown);

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(63434746);
        assertEquals("1 new voicemail", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New voicemail from +32 471 23 45 67", shown.tickerText.toString());
        // Tapping the notification opens DetailActivity, with the voicemail id passed as the id
        // extra.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("be.obravia.kpng.visualvoicemail.activity.DetailActivity", open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("id"));
    }
}
