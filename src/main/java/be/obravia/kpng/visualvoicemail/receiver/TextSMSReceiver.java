/*
 * Blocks incoming text SMS from whitelisted senders whose body matches any of four regular
 * expressions taken from string resources, but only while the service is enabled. onReceive walks
 * the PDUs and the sender whitelist and asks isMessageIllegal about each matching body.
 * isMessageIllegal compiles each pattern on first use and caches it in a field. It tests the
 * patterns in a fixed order and stops at the first match.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSMSReceiver extends BroadcastReceiver {

	/**
	 * Each pattern stays null until its first use and then lives as long as this receiver
	 * instance.
	 */
	private Pattern mRegexNL;
	private Pattern mRegexEn;
	private Pattern mRegexFr;
	private Pattern mRegexTk;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SettingsManager.getInstance(context.getApplicationContext()).isEnabled()) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				Object[] pdusObj = (Object[]) extra.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					if (currentMessage == null) continue;
					String body = currentMessage.getMessageBody();
					String phoneNumber = currentMessage.getOriginatingAddress();

					String[] senders = context.getResources().getStringArray(R.array.receiver_text_whitelist);
					for (int j = 0; j < senders.length; j++) {
						// TextUtils.equals accepts a null originating address without throwing; a
						// null address then never equals a non-null whitelist entry.
						if (TextUtils.equals(phoneNumber, senders[j])) {
							DebugLogger.getInstance(context).log("apptrakt_vvm", body);
							if (isMessageIllegal(context, body)) {
								abortBroadcast();
								DebugLogger.getInstance(context).log("obravia_vvm", "Message is illegal, killed");
								// The break leaves only the sender loop for this PDU; the outer
								// loop still goes on to the remaining PDUs.
								break;
							} else {
								DebugLogger.getInstance(context).log("apptrakt_vvm", "Message is not illegal" + body);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Check if the message shows any illegal text.
	 * 
	 * @param message Message to check.
	 * @return true if it's illegal.
	 */
	private boolean isMessageIllegal(Context context, String message) {
		// Dutch
		if (mRegexNL == null) {
			mRegexNL = Pattern.compile(context.getString(R.string.regex_plain_sms_nl));
		}
		// find() succeeds if the pattern matches anywhere in the body, so a matching substring is
		// enough. Once one pattern matches, the later ones are neither compiled nor tested.
		Matcher m = mRegexNL.matcher(message);
		if (m.find()) {
			return true;
		}

		// English
		if (mRegexEn == null) {
			mRegexEn = Pattern.compile(context.getString(R.string.regex_plain_sms_en));
		}
		m = mRegexEn.matcher(message);
		if (m.find()) {
			return true;
		}

		// French
		if (mRegexFr == null) {
			mRegexFr = Pattern.compile(context.getString(R.string.regex_plain_sms_fr));
		}
		m = mRegexFr.matcher(message);
		if (m.find()) {
			return true;
		}

		if (mRegexTk == null) {
			mRegexTk = Pattern.compile(context.getString(R.string.regex_plain_sms_tk));
		}
		m = mRegexTk.matcher(message);
		if (m.find()) {
			return true;
		}

		return false;
	}

}
