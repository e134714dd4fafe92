/*
 * Parses the text of a visual voicemail SMS into a StatusSms or SyncSMS and serves as their common
 * base, recording which of the two kinds an instance is. The text holds an optional leading colon,
 * a command name, a colon, and then semicolon-separated key=value pairs; the first pair shares its
 * segment with the command. parse splits the text, peels off the command and hands the array to
 * parseStatusSms or parseSyncSms, which walk every segment and fill fields. Any exception thrown
 * along the way is logged and yields null, so callers get null rather than an exception.
 */
package be.obravia.kpng.visualvoicemail.data.models;

import android.content.Context;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

public class VVMSms {

    /**
     * Fixed at construction by each subclass constructor.
     */
    private Type mType;
    private static final String TAG = "acme_vvm_sms_parser";

    public enum Type {
        STATUS,
        SYNC
    }

    public VVMSms(Type type) {
        mType = type;
    }

    /**
     * For example, "STATUS:st=R;rc=0" splits into "STATUS:st=R" and "rc=0". The first segment
     * splits into STATUS and st=R, and st=R replaces that segment before the array goes to
     * parseStatusSms. Null or empty text, an unknown command, or a first segment without exactly
     * one colon all give null.
     */
    public static VVMSms parse(String command, Context context) {
        try {
            if (command == null || command.equals("")) {
                DebugLogger.getInstance(context).log(TAG, "Unable to parse binary sms");
                return null;
            }
            String[] dataArray = command.split(";");
            // A single leading colon is dropped so that ":SYNC:ev=NM" parses the same as
            // "SYNC:ev=NM".
            if (dataArray[0].startsWith(":")) {
                dataArray[0] = dataArray[0].substring(1, dataArray[0].length());
            }
            String[] commandArray = dataArray[0].split(":");
            // Rejects "STATUS" with no colon and "STATUS:" (the trailing empty part is dropped,
            // leaving length 1). It also rejects a first value holding another colon, such as
            // "STATUS:srv=a:b", which splits into three parts.
            if (commandArray.length != 2) {
                DebugLogger.getInstance(context).log(TAG, "Unable to parse binary sms");
                return null;
            }
            dataArray[0] = commandArray[1];
            if (commandArray[0].equals("STATUS")) {
                return parseStatusSms(dataArray);
            } else if (commandArray[0].equals("SYNC")) {
                return parseSyncSms(context, dataArray);
            }
            DebugLogger.getInstance(context).log(TAG, "Unable to parse binary sms");
        } catch (Exception e) {
            DebugLogger.getInstance(context).log(TAG, "Unable to parse binary sms " + e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Segments that do not split into exactly two parts are skipped, so "key=" or a value
     * containing '=' is ignored. Unknown keys are ignored, and a repeated key overwrites the
     * earlier value. A non-numeric rc, ipt, pw_len, g_len or vs_len value throws, and parse turns
     * that into null for the whole message.
     */
    private static StatusSms parseStatusSms(String[] dataArray) {
        StatusSms statusSms = new StatusSms();
        for (int i = 0; i < dataArray.length; i++) {
            String[] prop = dataArray[i].split("=");
            if (prop.length != 2){
                continue;
            }
            if (prop[0].equals("st")) { // subscriber status
                statusSms.mSubscriberStatus = StatusSms.parseSubscriberStatus(prop[1]);
            } else if (prop[0].equals("rc")) {
                statusSms.mRc = Integer.parseInt(prop[1]);
                statusSms.mReturnCode = StatusSms.parseReturnCode(prop[1]);
            } else if (prop[0].equals("srv")) {
                // keep the part after ':' when present
                if (prop[1].contains(":")) {
                    // For example, "a:b" yields b and ":b" yields b. "a:" splits to just "a"
                    // because the trailing empty part is dropped, so "a" is kept, and "a:b:c"
                    // yields b.
                    String[] srv =  prop[1].split(":");
                    if (srv.length > 1){
                        statusSms.mSrv = srv[1];
                    } else {
                        statusSms.mSrv = srv[0];
                    }
                } else  {
                    statusSms.mSrv = prop[1];
                }
            } else if (prop[0].equals("tui")) {
                statusSms.mTui = prop[1];
            } else if (prop[0].equals("dn")) {
                statusSms.mDn = prop[1];
            } else if (prop[0].equals("ipt")) {
                statusSms.mIpt = Integer.parseInt(prop[1]);
            } else if (prop[0].equals("u")) {
                statusSms.mU = prop[1];
            } else if (prop[0].equals("pw")) {
                statusSms.mPw = prop[1];
            } else if (prop[0].equals("pw_len")) {
                String[] lenArray = prop[1].split("-");
                if ( lenArray.length == 2){
                    statusSms.mPw_min_length = Integer.parseInt(lenArray[0]);
                    statusSms.mPw_max_length = Integer.parseInt(lenArray[1]);
                }
            } else if (prop[0].equals("g_len")) {
                statusSms.mG_len = Integer.parseInt(prop[1]);
            } else if (prop[0].equals("vs_len")) {
                statusSms.mVs_len = Integer.parseInt(prop[1]);
            }

        }
        return statusSms;
    }

    /**
     * Uses the same segment rules as parseStatusSms; a non-numeric c or l value throws and makes
     * parse return null. A bad dt value does not throw, because parseDate falls back to the
     * current time.
     */
    private static SyncSMS parseSyncSms(@NonNull Context context, String[] dataArray) {
        SyncSMS syncSMS = new SyncSMS();
        for (int i = 0; i < dataArray.length; i++) {
            String[] prop = dataArray[i].split("=");
            if (prop.length != 2){
                continue;
            }
            if (prop[0].equals("ev")) { // event
                syncSMS.mEvent = SyncSMS.parseEvent(prop[1]);
            } else if (prop[0].equals("id")) {
                syncSMS.mId = prop[1];
            } else if (prop[0].equals("c")) {
                syncSMS.mC = Integer.parseInt(prop[1]);
            } else if (prop[0].equals("t")) {
                syncSMS.mType = SyncSMS.parseType(prop[1]);
            } else if (prop[0].equals("s")) {
                syncSMS.mS = prop[1];
            } else if (prop[0].equals("dt")) {
                syncSMS.mDate = SyncSMS.parseDate(context, prop[1]);
            } else if (prop[0].equals("l")) {
                syncSMS.mL = Integer.parseInt(prop[1]);
            }
        }
        return syncSMS;
    }
}
