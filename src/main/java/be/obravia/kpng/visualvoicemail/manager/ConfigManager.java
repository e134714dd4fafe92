/*
 * Moves the account config between Config objects and the preferences. getConfig builds a new
 * Config from the stored values on each call. updateConfig writes all seven values back, either
 * from a Config or straight from a STATUS SMS. clearConfig removes those same keys. One instance
 * is kept in a static field and is created on the first getInstance.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;

/**
 * The account config, kept in the preferences under the keys PreferencesManager names.
 */
public class ConfigManager {
    private static ConfigManager mInstance;

    private final PreferencesManager mPreferences;

    /**
     * The context passed on that first call is the one handed to PreferencesManager; contexts
     * passed later are ignored.
     */
    public static ConfigManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigManager(context);
        }
        return mInstance;
    }

    private ConfigManager(Context context) {
        mPreferences = PreferencesManager.getInstance(context);
    }

    /**
     * A config exists once a STATUS SMS has named the server.
     */
    public boolean hasConfig() {
        // Any stored server other than the empty string counts as a config.
        return !"".equals(mPreferences.getServer());
    }

    /**
     * Each call reads the preferences anew, so editing the returned object changes nothing stored
     * until it is passed to updateConfig.
     */
    public Config getConfig() {
        Config config = new Config();
        config.mServer = mPreferences.getServer();
        config.mIpt = mPreferences.getIpt();
        config.mU = mPreferences.getUser();
        config.mPw = mPreferences.getPass();
        config.mPwMinLength = mPreferences.getMinLength();
        config.mPwMaxLength = mPreferences.getMaxLength();
        config.mGreetingsLength = mPreferences.getGreetingsLength();
        return config;
    }

    public void updateConfig(Config config) {
        mPreferences.setServer(config.mServer);
        mPreferences.setIpt(config.mIpt);
        mPreferences.setUser(config.mU);
        mPreferences.setPass(config.mPw);
        mPreferences.setMinLength(config.mPwMinLength);
        mPreferences.setMaxLength(config.mPwMaxLength);
        mPreferences.setGreetingsLength(config.mGreetingsLength);
    }

    /**
     * Copies the STATUS SMS fields one by one into a Config, then stores it through the other
     * overload, so both paths write the same keys.
     */
    public void updateConfig(StatusSms status) {
        Config config = new Config();
        config.mServer = status.mSrv;
        config.mIpt = status.mIpt;
        config.mU = status.mU;
        config.mPw = status.mPw;
        config.mPwMinLength = status.mPw_min_length;
        config.mPwMaxLength = status.mPw_max_length;
        config.mGreetingsLength = status.mG_len;
        updateConfig(config);
    }

    public void clearConfig() {
        // All seven keys that updateConfig writes are removed in one edit; commit writes them out
        // before returning, unlike apply.
        mPreferences.getSharedPref().edit()
                .remove(PreferencesManager.KEY_SERVER)
                .remove(PreferencesManager.KEY_IPT)
                .remove(PreferencesManager.KEY_USER)
                .remove(PreferencesManager.KEY_PASS)
                .remove(PreferencesManager.KEY_PASS_MIN_LENGTH)
                .remove(PreferencesManager.KEY_PASS_MAX_LENGTH)
                .remove(PreferencesManager.KEY_GREETINGS_LENGTH)
                .commit();
    }
}
