/*
 * Passes SMS texts to VVMSms.parse and checks which subclass it returns, StatusSms or SyncSMS, and
 * the fields it fills. The tests cover key=value entries split by semicolons, how enum codes map,
 * values with colons or dashes, dates with a zone offset, and the inputs for which parse gives up
 * and returns null.
 */
package be.obravia.kpng.visualvoicemail.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class VVMSmsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusSmsGivesEveryField() {
        // A leading colon before STATUS is accepted. srv has three colon-separated parts, and only
        // the middle one, vvm.example, is kept. pw_len 4-8 is split at the dash into a minimum and
        // a maximum.
        StatusSms sms = (StatusSms) VVMSms.parse(":STATUS:st=\"R\";rc=0;srv=1:vvm.example:2;tui=123;dn=555;ipt=993;"
                + "u=user;pw=secret;pw_len=4-8;g_len=30;vs_len=10", context);

        assertEquals(StatusSms.SubscriberStatus.SUBSCRIBER_READY, sms.mSubscriberStatus);
        assertEquals(StatusSms.ReturnCode.SUCCESS, sms.mReturnCode);
        assertEquals("vvm.example", sms.mSrv);
        assertEquals("123", sms.mTui);
        assertEquals("555", sms.mDn);
        assertEquals(Integer.valueOf(993), sms.mIpt);
        assertEquals("user", sms.mU);
        assertEquals("secret", sms.mPw);
        assertEquals(4, sms.mPw_min_length);
        assertEquals(8, sms.mPw_max_length);
        assertEquals(30, sms.mG_len);
        assertEquals(10, sms.mVs_len);
    }

    @Test
    public void statusCodesAndOddEntries() {
        // Lowercase p still maps to the provisioning status, so status letters are matched without
        // regard to case. An srv value with no colon is kept whole. A pw_len with no dash leaves
        // the minimum at 0. The entry junk, which has no '=', is skipped, and u=a=b leaves u
        // empty.
        StatusSms sms = (StatusSms) VVMSms.parse("STATUS:st=p;rc=7;srv=plain.host;pw_len=6;junk;u=a=b", context);
        assertEquals(StatusSms.SubscriberStatus.SUBSCRIBER_PROV, sms.mSubscriberStatus);
        assertEquals(StatusSms.ReturnCode.VVM_MAILBOX_NOT_INIT, sms.mReturnCode);
        assertEquals(7, sms.mRc);
        assertEquals("plain.host", sms.mSrv);
        assertEquals(0, sms.mPw_min_length);
        assertEquals("", sms.mU);

        // Unknown codes leave the enums null, but the numeric rc is kept. A trailing colon in srv
        // still yields host.
        sms = (StatusSms) VVMSms.parse("STATUS:st=X;rc=9;srv=host:", context);
        assertNull(sms.mSubscriberStatus);
        assertNull(sms.mReturnCode);
        assertEquals(9, sms.mRc);
        assertEquals("host", sms.mSrv);
    }

    @Test
    public void syncSmsGivesEveryField() {
        // The date has two spaces before its +0100 offset. It is read as 18:30 at that offset,
        // which is 17:30 in UTC. t=f maps to FAX.
        SyncSMS sms = (SyncSMS) VVMSms.parse("SYNC:ev=NM;id=42;c=3;t=f;s=0471234567;dt=24/12/2020 18:30  +0100;l=17", context);

        assertEquals(SyncSMS.Event.NEW_MESSAGE, sms.mEvent);
        assertEquals("42", sms.mId);
        assertEquals(3, sms.mC);
        assertEquals(SyncSMS.Type.FAX, sms.mType);
        assertEquals("0471234567", sms.mS);
        assertEquals(Integer.valueOf(17), sms.mL);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(sms.mDate);
        assertEquals(17, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));

        assertEquals(SyncSMS.Event.MAILBOX_UPDATE, ((SyncSMS) VVMSms.parse("SYNC:ev=MBU", context)).mEvent);
        assertEquals(SyncSMS.Event.GREETINGS_UPDATE, ((SyncSMS) VVMSms.parse("SYNC:ev=GU;t=X", context)).mEvent);
        // An unknown type letter falls back to VOICE.
        assertEquals(SyncSMS.Type.VOICE, ((SyncSMS) VVMSms.parse("SYNC:ev=GU;t=X", context)).mType);
        long before = System.currentTimeMillis();
        // A date that cannot be parsed is replaced by the current time.
        assertTrue(((SyncSMS) VVMSms.parse("SYNC:ev=NM;dt=yesterday", context)).mDate.getTime() >= before);
    }

    @Test
    public void malformedMessagesGiveNull() {
        assertNull(VVMSms.parse(null, context));
        assertNull(VVMSms.parse("", context));
        assertNull(VVMSms.parse("HELLO:st=R", context));
        // An srv value with exactly two colon-separated parts makes the whole message fail.
        assertNull(VVMSms.parse("STATUS:srv=a:b;st=R", context));
        assertNull(VVMSms.parse("STATUS", context));
        assertNull(VVMSms.parse("STATUS:st=R;rc=zero", context));
        assertNull(VVMSms.parse("SYNC:ev=NM;c=many", context));
    }
}
