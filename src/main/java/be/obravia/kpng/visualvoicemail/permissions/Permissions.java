/*
 * Checks runtime permission grants and keeps one flag in a private preferences file recording that
 * the contacts permission was requested. hasAskedContactsPermission and askedContactsPermission
 * share the "contacts" key through getPrefs.
 */
package be.obravia.kpng.visualvoicemail.permissions;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class Permissions {

	/**
	 * Four manifest permission names, in a form that can be passed directly as hasPermission's
	 * varargs.
	 */
	public final static String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true only if every listed permission is granted; after the first denial the &&
     * short-circuits the remaining checks. With no arguments the loop never runs and the result is
     * true.
     */
    public static boolean hasPermission(@NonNull Context context, String... permissions) {
        boolean hasPermissions = true;

        for (String permission : permissions) {
            hasPermissions = hasPermissions
                    && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        return hasPermissions;
    }

    public static boolean hasAskedContactsPermission(@NonNull Context context) {
        // Defaults to false until askedContactsPermission has stored true.
        return getPrefs(context).getBoolean("contacts", false);
    }

    public static void askedContactsPermission(@NonNull Context context) {
        getPrefs(context).edit().putBoolean("contacts", true).apply();
    }

    @NonNull
    private static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
    }
}
