/*
 * Holds the values parsed from a STATUS message. VVMSms.parseStatusSms creates it through the
 * no-argument constructor, which tags it as Type.STATUS, and then writes the public fields
 * directly from key=value pairs. Any field whose key is absent keeps its initial empty string or
 * zero. The two static parsers turn raw text into the SubscriberStatus and ReturnCode enums, and
 * both return null for a value they do not recognise, so readers of mSubscriberStatus and
 * mReturnCode must handle null.
 */
package be.obravia.kpng.visualvoicemail.data.models;

public class StatusSms extends VVMSms {

    /**
     * Raw numeric code from the rc key, set together with mReturnCode; a number outside 0 to 7 is
     * kept here while mReturnCode becomes null.
     */
    public int mRc = 0;
    public ReturnCode mReturnCode;

    public String mRs = "";
    public String mSrv = "";
    public String mTui = "";
    public String mDn = "";
    public Integer mIpt = 0;
    public SubscriberStatus mSubscriberStatus;
    private int mSpt = 0;
    public String mU = "";
    public String mPw = "";
    private String mLang = "";
    public int mG_len = 0;
    public int mVs_len = 0;
    /**
     * Bounds come from a single pw_len value such as 4-15; a value not made of exactly two
     * dash-separated parts leaves both at 0.
     */
    public int mPw_min_length = 0;
    public int mPw_max_length = 0;
    private String mSmtp_u = "";
    private String mSmtp_pw = "";
    private String mPm = "N";
    private String mGm = "N";

    public StatusSms() {
        super(Type.STATUS);
    }

    public enum SubscriberStatus {
        SUBSCRIBER_NEW,
        SUBSCRIBER_READY,
        SUBSCRIBER_PROV,
        SUBSCRIBER_UNKNOWN,
        SUBSCRIBER_BLOCKED
    }

    public enum ReturnCode {
        SUCCESS,
        SYSTEM_ERROR,
        SUBSCRIBER_ERROR,
        MAILBOX_UNKNOWN,
        VVM_NOT_ACTIVATED,
        VVM_NOT_PROVISIONED,
        VVM_CLIENT_UNKNOWN,
        VVM_MAILBOX_NOT_INIT
    }

    /**
     * Quotes are stripped, then the value is trimmed and upper-cased, so a value of "r" with
     * surrounding spaces maps to SUBSCRIBER_READY. Anything other than one of the five letters
     * returns null, and a null argument throws.
     */
    public static SubscriberStatus parseSubscriberStatus(String data) {
        data = data.replace("\"", "").trim().toUpperCase();
        if (data.equals("N")) {
            return SubscriberStatus.SUBSCRIBER_NEW;
        } else if (data.equals("R")) {
            return SubscriberStatus.SUBSCRIBER_READY;
        } else if (data.equals("P")) {
            return SubscriberStatus.SUBSCRIBER_PROV;
        } else if (data.equals("U")) {
            return SubscriberStatus.SUBSCRIBER_UNKNOWN;
        } else if (data.equals("B")) {
            return SubscriberStatus.SUBSCRIBER_BLOCKED;
        } else {
            return null;
        }
    }

    /**
     * Non-numeric text throws NumberFormatException, which VVMSms.parse catches, turning the whole
     * message into null; a number outside 0 to 7 returns null.
     */
    public static ReturnCode parseReturnCode(String data) {
        int rc = Integer.parseInt(data);
        switch (rc) {
            case 0:
                return ReturnCode.SUCCESS;
            case 1:
                return ReturnCode.SYSTEM_ERROR;
            case 2:
                return ReturnCode.SUBSCRIBER_ERROR;
            case 3:
                return ReturnCode.MAILBOX_UNKNOWN;
            case 4:
                return ReturnCode.VVM_NOT_ACTIVATED;
            case 5:
                return ReturnCode.VVM_NOT_PROVISIONED;
            case 6:
                return ReturnCode.VVM_CLIENT_UNKNOWN;
            case 7:
                return ReturnCode.VVM_MAILBOX_NOT_INIT;
        }
        return null;
    }
}
