/*
 * Holds the values of a SYNC message. VVMSms.parseSyncSms fills its public fields from key=value
 * pairs and uses the three static parsers to turn the event code, type letter and date text into
 * Event, Type and Date. Unlike the parsers in StatusSms, these never return null: unknown codes
 * fall back to NEW_MESSAGE and VOICE, and an unparsable date is logged and replaced by the current
 * time.
 */
package be.obravia.kpng.visualvoicemail.data.models;

import android.content.Context;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncSMS extends VVMSms {

    /**
     * Stays null when the message has no ev key, as do mType and mDate for t and dt.
     */
    public Event mEvent;
    private String mEv = "";

    public String mId = "";

    public int mC = 0;

    private String mT = "";
    public Type mType;

    public String mS = "";

    private String mDt = "";
    public Date mDate;

    public Integer mL = 0;

    public SyncSMS() {
        super(VVMSms.Type.SYNC);
    }

    public enum Event {
        NEW_MESSAGE,
        MAILBOX_UPDATE,
        GREETINGS_UPDATE
    }

    public enum Type {
        VOICE,
        VIDEO,
        FAX,
        INFOTAINMENT,
        ECC
    }

    /**
     * Matching is exact and case-sensitive, so "nm" or any other unknown code is treated as
     * NEW_MESSAGE.
     */
    public static Event parseEvent(String data) {
        if (data.equals("NM")) {
            return Event.NEW_MESSAGE;
        } else if (data.equals("MBU")) {
            return Event.MAILBOX_UPDATE;
        } else if (data.equals("GU")) {
            return Event.GREETINGS_UPDATE;
        }
        return Event.NEW_MESSAGE;
    }

    /**
     * Only the lower-case letters match; for example, "V" falls through to VOICE like any other
     * unknown value.
     */
    public static Type parseType(String data) {
        if (data.equals("v")) {
            return Type.VOICE;
        } else if (data.equals("o")) {
            return Type.VIDEO;
        } else if (data.equals("f")) {
            return Type.FAX;
        } else if (data.equals("i")) {
            return Type.INFOTAINMENT;
        } else if (data.equals("e")) {
            return Type.ECC;
        }
        return Type.VOICE;
    }

    /**
     * The pattern expects two spaces before the zone offset. Per DateFormat.parse, text is read
     * from its start and trailing characters may be ignored; a ParseException is logged and the
     * current time is returned instead.
     */
    public static Date parseDate(@NonNull Context context, String data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm  Z", Locale.US);
        try {
            return dateFormat.parse(data);
        } catch (ParseException e) {
            DebugLogger.getInstance(context).log("acme_vvm", "failed to parse date for sync; "+data);
        }
        return new Date();
    }
}
