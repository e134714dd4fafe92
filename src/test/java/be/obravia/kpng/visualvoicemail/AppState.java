package be.obravia.kpng.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import be.obravia.kpng.visualvoicemail.permissions.Permissions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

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
        SmsFixture.reset();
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
        SmsFixture.receive(from, true, text);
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
