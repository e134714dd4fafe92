/*
 * Reads and writes the app's main on/off switch and the notification sound in the default shared
 * preferences. The preference keys are read from string resources when the shared instance is
 * created.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.data.models.Config;

public class SettingsManager
{
    private final static String TAG = "obravia_vvm";
    private Context mContext;
    private String KEY_AUTODOWNLOAD = "";
    private String KEY_TOTAL = "";
    private String KEY_NOTIFICATION_SOUND = "";

    private Config config;

    private Preference mPreferenceRoaming;

    private static SettingsManager mInstance;

    /**
     * Lazily creates the single instance. Only the first context passed is kept.
     */
    public static SettingsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsManager(context);
        }
        return mInstance;
    }

    private SettingsManager(Context context) {
        mContext = context;
        KEY_AUTODOWNLOAD = context.getString(R.string.prefs_autodownload);
        KEY_TOTAL = context.getString(R.string.prefs_total_switch);
        KEY_NOTIFICATION_SOUND = context.getString(R.string.prefs_notification_sound);
    }

    /**
     * Always returns true. No stored preference is read.
     */
    public Boolean isAutoDownloading() {
        return true;
    }

    private SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Returns true when the switch has never been stored.
     */
    public Boolean isEnabled() {
        return getDefaultSharedPreferences().getBoolean(KEY_TOTAL, true);
    }

    public void setEnabled(Boolean newVal) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_TOTAL, newVal).commit();
    }

    /**
     * After this runs, isEnabled falls back to its default of true.
     */
    public void clear() {
        getDefaultSharedPreferences().edit().remove(KEY_TOTAL).commit();
        getDefaultSharedPreferences().edit().remove(KEY_AUTODOWNLOAD).commit();
    }

    public String getSoundUri() {
        // Returns null when no sound has been chosen.
        return getDefaultSharedPreferences().getString(KEY_NOTIFICATION_SOUND, null);
    }
}
