package be.obravia.kpng.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import be.obravia.kpng.visualvoicemail.manager.SyncService;

import com.android.internal.telephony.GsmAlphabet;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** For the SMS, scheduling and notification tests: fresh app state, real SMS PDUs, broadcasts. */
public final class SmsFixture {
    public static final String PLATFORM = "8686";
    private static final String[] SINGLETONS = {"Utils.DebugLogger", "sms.SmsHelper", "data.api.ApiManager",
            "data.database.DatabaseManager", "manager.SmsManager", "manager.Scheduler", "manager.ConfigManager",
            "manager.ErrorManager", "manager.PreferencesManager", "manager.SettingsManager", "manager.ContactManager",
            "manager.NotificationManagerWrapper", "manager.VoiceMailParser", "manager.GreetingsParser"};

    /** Every test gets a new Application: the app's singletons built on an earlier one are dropped. */
    public static Application reset() throws Exception {
        settle();
        for (String name : SINGLETONS) {
            for (Field f : Class.forName("be.obravia.kpng.visualvoicemail." + name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ReflectionHelpers.<Set<?>>getStaticField(GooglePlayDriver.class, "sWaitingTags").clear();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseAnalytics.getInstance(app).events.clear();
        // Robolectric starts no service on bindService: create SyncService as the system would.
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), sync.onBind(null));
        return app;
    }

    /**
     * An OMTP session an earlier test left running holds up this test's sessions (AsyncTask runs
     * them one at a time) and, ending, builds the singletons anew on the old Application: it ends
     * first, and its results reach the old singletons.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 3000; i++) {
            if (pool.getActiveCount() + pool.getQueue().size() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pool.getActiveCount() + pool.getQueue().size() == 0) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("an earlier test's background work still runs");
    }

    /**
     * An SMS-DELIVER PDU in the GSM 7-bit alphabet; binary ones carry the user data header that
     * addresses the OMTP port, which makes the system hand them to the data-SMS receivers.
     */
    public static byte[] pdu(String from, boolean binary, String body) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0); // no SMSC
        o.write(binary ? 0x44 : 0x04); // SMS-DELIVER, with or without a user data header
        o.write(from.length());
        o.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            o.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        o.write(new byte[]{0, 0, 0x52, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00}); // protocol, 7-bit, 2025-12-17 12:34
        byte[] port = {5, 4, 0x15, 0x7b, 0, 0}; // 16-bit port addressing, port 5499
        o.write(binary ? GsmAlphabet.stringToGsm7BitPackedWithHeader(body, port) : GsmAlphabet.stringToGsm7BitPacked(body));
        return o.toByteArray();
    }

    /**
     * Sends the SMS as the system does, in an ordered broadcast, and tells whether it went on to a
     * later receiver (false when the app aborted it).
     */
    public static boolean receive(String from, boolean binary, String body) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent(binary ? "android.intent.action.DATA_SMS_RECEIVED" : "android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, binary, body)}).putExtra("format", "3gpp");
        // The system adds the data sms://localhost:5499; Robolectric drops the manifest filter's
        // data scheme, so the broadcast goes without it.
        final List<Intent> passed = new ArrayList<>();
        BroadcastReceiver later = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(intent);
            }
        };
        app.registerReceiver(later, new IntentFilter(sms.getAction()));
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS"); // held by the system, the sender
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(later);
        return !passed.isEmpty();
    }

    /**
     * Runs the main looper until the condition holds (background work posts back to it), at most
     * a minute: a session polls its reads in 100 ms steps and takes some 15 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** AMR audio of the given length: the header, then 50 silent 20 ms frames a second. */
    public static byte[] amr(int seconds) {
        byte[] amr = new byte[6 + seconds * 50 * 13];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i += 13) {
            amr[i] = 0x04;
        }
        return amr;
    }

    public static List<String> analytics() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
    }
}
