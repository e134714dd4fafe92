/*
 * Keeps the voicemail account settings and sync flags in the private preferences file vvm_pref.
 * One shared instance holds the first context and exposes a typed getter and setter for each key.
 * Every setter uses commit, which writes synchronously before returning. Getters return a default
 * when a key is absent. User name and password are stored Base64-encoded, and the greetings sync
 * check also consults the database.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.content.SharedPreferences;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

public class PreferencesManager {
    private static final String PREF_NAME = "vvm_pref";

    /**
     * These short strings are the stored key names; renaming one leaves values saved under the old
     * name unreadable.
     */
    public static final String KEY_SERVER = "srv";
    public static final String KEY_TUI = "tui";
    public static final String KEY_DN = "dn";
    public static final String KEY_IPT = "ipt";
    public static final String KEY_SPT = "spt";
    public static final String KEY_USER = "u";
    public static final String KEY_PASS = "pw";
    public static final String KEY_PASS_MAX_LENGTH = "pMaxLength";
    public static final String KEY_PASS_MIN_LENGTH = "pMinLength";
    public static final String KEY_WANTS_TO_ENABLE = "wanttoenable";
    public static final String KEY_WANTS_TO_DISABLE = "wanttodisable";
    public static final String KEY_AUTHENTICATE_TRY = "authenticationretries";
    public static final String KEY_AUTHENTICATION_IS_WAITING_RETRY = "authenticationwaitretry";
    public static final String KEY_ACTIVATION_ATTEMPTS = "regAttempts";
    public static final String KEY_IMSI = "imsi";
    public static final String KEY_GREETINGS_LENGTH = "greetingsLength";
    public static final String KEY_VS_LENGTH = "vsLength";
    public static final String KEY_SYNC_VOICEMAILS = "syncVoicemails";
    public static final String KEY_SYNC_GREETINGS = "syncGreetings";
    public static final String KEY_RETRY_FAILED = "retry_failed";

    private static PreferencesManager mInstance;
    private SharedPreferences sharedPref;
    /**
     * Kept only so hasToSyncGreetings can reach the greetings database.
     */
    private Context context;

    /**
     * The first caller's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static PreferencesManager getInstance(Context context){
        if(mInstance  == null){mInstance = new PreferencesManager(context);}
        return mInstance;
    }

    private PreferencesManager(Context context){
        this.context = context;
        // Only this app can read the file.
        sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives direct access to the same file, so writes made through it share keys with the methods
     * below.
     */
    public SharedPreferences getSharedPref() {
        return sharedPref;
    }

    public int getRegistrationAttempts(){
        return getSharedPref().getInt(KEY_ACTIVATION_ATTEMPTS, 0);
    }

    public void setRegistrationAttempts(int num){
        // commit blocks until the value is written, so a read right after the call sees it.
        getSharedPref().edit().putInt(KEY_ACTIVATION_ATTEMPTS, num).commit();
    }

    public String getServer() {
        return sharedPref.getString(KEY_SERVER, "");
    }

    public void setServer(String server) {
        getSharedPref().edit().putString(KEY_SERVER, server).commit();
    }

    public String getTui() {
        return getSharedPref().getString(KEY_TUI, "");
    }

    public void setTui(String tui) {
        getSharedPref().edit().putString(KEY_TUI, tui).commit();
    }

    public String getDn() {
        return getSharedPref().getString(KEY_DN, "");
    }

    public void setDn(String dn) {
        getSharedPref().edit().putString(KEY_DN, dn).commit();
    }

    public Integer getIpt() {
        return getSharedPref().getInt(KEY_IPT, 0);
    }

    public void setIpt(Integer ipt) {
        getSharedPref().edit().putInt(KEY_IPT, ipt).commit();
    }

    public String getSpt() {
        return getSharedPref().getString(KEY_SPT, "");
    }

    public void setSpt(String spt) {
        getSharedPref().edit().putString(KEY_SPT, spt).commit();
    }

    /**
     * The stored value is Base64 text and is decoded on every read.
     */
    public String getUser() {
        return Obfuscator.deObfuscate(getSharedPref().getString(KEY_USER, ""));
    }

    public void setUser(String user) {
        getSharedPref().edit().putString(KEY_USER, Obfuscator.obfuscate(user)).commit();
    }

    public String getPass() {
        return Obfuscator.deObfuscate(getSharedPref().getString(KEY_PASS, ""));
    }

    public void setPass(String pass) {
        getSharedPref().edit().putString(KEY_PASS, Obfuscator.obfuscate(pass)).commit();
    }

    /**
     * Both length limits default to 4 when they were never set.
     */
    public int getMaxLength() {
        return getSharedPref().getInt(KEY_PASS_MAX_LENGTH, 4);
    }

    public void setMaxLength(int maxLength) {
        getSharedPref().edit().putInt(KEY_PASS_MAX_LENGTH, maxLength).commit();
    }

    public int getMinLength() {
        return getSharedPref().getInt(KEY_PASS_MIN_LENGTH, 4);
    }

    public void setMinLength(int minLength) {
        getSharedPref().edit().putInt(KEY_PASS_MIN_LENGTH, minLength).commit();
    }

    /**
     * Both intent flags default to true when they were never set.
     */
    public Boolean wantsToEnable() {
        return getSharedPref().getBoolean(KEY_WANTS_TO_ENABLE, true);
    }

    public void setWantsToEnable(Boolean wantsToEnable) {
        getSharedPref().edit().putBoolean(KEY_WANTS_TO_ENABLE, wantsToEnable).commit();
    }

    public Boolean wantsToDisable() {
        return getSharedPref().getBoolean(KEY_WANTS_TO_DISABLE, true);
    }

    public void setWantsToDisable(Boolean wantsToDisable) {
        getSharedPref().edit().putBoolean(KEY_WANTS_TO_DISABLE, wantsToDisable).commit();
    }

    public int getAuthenticationRetryCount() {
        return getSharedPref().getInt(KEY_AUTHENTICATE_TRY, 0);
    }

    public void setAuthenticateTryCount(int tryCount) {
        getSharedPref().edit().putInt(KEY_AUTHENTICATE_TRY, tryCount).commit();
    }

    /**
     * This getter and setIsAuthenticationWaitingForRetry share the same key despite their
     * different names; the default is false.
     */
    public Boolean isAuthenticationWaitingForCredentials() {
        return getSharedPref().getBoolean(KEY_AUTHENTICATION_IS_WAITING_RETRY, false);
    }

    public void setIsAuthenticationWaitingForRetry(Boolean waitForCredentials) {
        getSharedPref().edit().putBoolean(KEY_AUTHENTICATION_IS_WAITING_RETRY, waitForCredentials).commit();
    }

    public void setImsi(String imsi) {
        getSharedPref().edit().putString(KEY_IMSI, imsi).commit();
    }

    public String getImsi() {
        return getSharedPref().getString(KEY_IMSI, "");
    }

    /**
     * Removes every key, including the credentials and counters, so all getters return their
     * defaults afterwards.
     */
    public void clear() {
        getSharedPref().edit().clear().commit();
    }

    public void setGreetingsLength(int length){
        getSharedPref().edit().putInt(KEY_GREETINGS_LENGTH, length).commit();
    }
    public int getGreetingsLength() {
        return getSharedPref().getInt(KEY_GREETINGS_LENGTH, 0);
    }

    public void setVsLength(int length){
        getSharedPref().edit().putInt(KEY_VS_LENGTH, length).commit();
    }
    public int getVsLength() {
        return getSharedPref().getInt(KEY_VS_LENGTH, 0);
    }

    public Boolean hasToSyncVoiceMails() {
        return getSharedPref().getBoolean(KEY_SYNC_VOICEMAILS, false);
    }
    public void setHasToSyncVoicemails(Boolean syncVoicemails) {
        getSharedPref().edit().putBoolean(KEY_SYNC_VOICEMAILS, syncVoicemails).commit();
    }

    /**
     * Returns true while any greeting is still not downloaded, whatever the stored flag says.
     * Otherwise it returns the flag, which defaults to false.
     */
    public Boolean hasToSyncGreetings() {
        GreetingsRepo greetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB(context).getRepository(Greeting.class);
        if (greetingsRepo.hasUndownloadedGreetings(context)){
            return true;
        }
        return getSharedPref().getBoolean(KEY_SYNC_GREETINGS, false);
    }
    public void setHasToSyncGreetings(Boolean syncGreetings) {
        getSharedPref().edit().putBoolean(KEY_SYNC_GREETINGS, syncGreetings).commit();
    }

    public void setRetryFailed(boolean retryFailed) {
        getSharedPref().edit().putBoolean(KEY_RETRY_FAILED, retryFailed).commit();
    }

    /**
     * Defaults to false until setRetryFailed stores a value.
     */
    public boolean hasRetryFailed(){
        return getSharedPref().getBoolean(KEY_RETRY_FAILED, false);
    }
}
