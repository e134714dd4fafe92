package be.obravia.kpng.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;
import be.obravia.kpng.visualvoicemail.manager.NotificationManagerWrapper;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.Scheduler;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.permissions.Permissions;
import be.obravia.kpng.visualvoicemail.sms.SmsHelper;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The app's state and the device around it, as the screen tests set them up. */
public final class AppState {
    /** An IMSI of the operator's customers (R.string.imsi_start_with_required). */
    public static final String IMSI = "001010123456789";

    private AppState() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test gets a new Application; the app's singletons would still hold the last one. */
    public static void reset() throws Exception {
        SmsFixture.settle();
        for (Class<?> c : Arrays.asList(SmsManager.class, SmsHelper.class, SettingsManager.class,
                PreferencesManager.class, ConfigManager.class, ErrorManager.class, ApiManager.class,
                DatabaseManager.class, Scheduler.class, NotificationManagerWrapper.class, DebugLogger.class)) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** A granted app with the operator's SIM in the device. */
    public static void grantedWithSim() {
        shadowOf(app()).grantPermissions(Permissions.REQUIRED_PERMISSIONS);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
    }

    /** The launcher's intent for this app. */
    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** The user answers the system's permission dialog; returns the activity started after it. */
    public static Intent answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        Intent next;
        do {                                            // skips the system's permission dialog
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** The radio delivers a binary (data) SMS with this 7-bit text from this number. */
    public static void deliverBinarySms(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                                   // no service centre
        pdu.write(0x44);                                // SMS-DELIVER with a user data header
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {     // semi-octets, padded with F
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(new byte[]{0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0}); // PID, DCS 7-bit, 2024-01-01 00:00
        pdu.write(GsmAlphabet.stringToGsm7BitPackedWithHeader(text, new byte[]{6, 5, 4, 0x15, 0x7B, 0, 0}));
        // Robolectric registers the manifest's filter without its <data> (the system adds sms://localhost:port)
        Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the app started makes this true (30 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }
}
