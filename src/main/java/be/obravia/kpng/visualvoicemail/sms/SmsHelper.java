package be.obravia.kpng.visualvoicemail.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import java.util.HashMap;

/**
 * A helper class to send sms'
 * 
 */
public class SmsHelper {
	/**
	 * Tag for the log lines that sendSms writes through LoggingService.
	 */
	private static final String TAG = "obravia_smshelper";

	private static SmsHelper _instance;

	/**
	 * Gets an instance of this singleton
	 * 
	 * @param context
	 *            a context, used to get the application context
	 * @return an instance of SmsHelper
	 */
	@NonNull
	public static SmsHelper get(@NonNull Context context) {
		// Keeps the application context, not the caller's, so the singleton holds no Activity. The
		// receivers below are registered once, here, and live as long as the instance.
		if (_instance == null) {
			_instance = new SmsHelper(context.getApplicationContext());
		}

		return _instance;
	}

	private final String SENT = "SMS_SENT";
	private final String DELIVERED = "SMS_DELIVERED";
	private final String KEY_SMS_ID = "smsId";

	private Context mContext;
	private OnSmsSendCompleteListener mSmsSendCompleteListener;
	private HashMap<Integer, OnSmsSendCompleteListener> mSingleListeners;
	private int mLastId = 1;

	/**
	 * Private constructor to make it a singleton
	 */
	private SmsHelper(@NonNull Context context) {
		mContext = context;
		mSingleListeners = new HashMap<Integer, OnSmsSendCompleteListener>();

		// register receiver for sending sms
		ContextCompat.registerReceiver(mContext, new BroadcastReceiver() {

			// Broadcasts from the two-argument sendSms carry no id, so they arrive as 0. Ids from
			// the listener overload start at 1, so 0 matches no single listener unless a caller
			// passed 0 as uniqueId.
			@Override
			public void onReceive(Context context, Intent intent) {

				int smsId = 0;
				if (intent.hasExtra(KEY_SMS_ID)) {
					smsId = intent.getExtras().getInt(KEY_SMS_ID);
				}

				// Result codes not listed here produce no callback at all.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					fireSmsSendComplete(SmsStatus.SMS_SENT, smsId);
					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
					fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
					break;
				}

			}
		}, new IntentFilter(SENT), ContextCompat.RECEIVER_NOT_EXPORTED);

		// register receiver for delivered sms
		ContextCompat.registerReceiver(mContext, new BroadcastReceiver() {

			// Only RESULT_OK and RESULT_CANCELED are reported for delivery; any other code is
			// ignored.
			@Override
			public void onReceive(Context context, Intent intent) {
				int smsId = 0;
				if (intent.hasExtra(KEY_SMS_ID)) {
					smsId = intent.getExtras().getInt(KEY_SMS_ID);
				}

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					fireSmsSendComplete(SmsStatus.SMS_DELIVERED, smsId);
					break;
				case Activity.RESULT_CANCELED:
					fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
					break;
				}
			}

		}, new IntentFilter(DELIVERED), ContextCompat.RECEIVER_NOT_EXPORTED);

	}

	/**
	 * Sets the listener to the current instance
	 * 
	 * @param listener
	 *            the listener which will be set
	 */
	public void setSmsSendCompleteListener(OnSmsSendCompleteListener listener) {
		mSmsSendCompleteListener = listener;
	}

	/**
	 * Sends an SMS with the given text to the given number
	 * 
	 * @param text
	 *            text of the sms
	 * @param number
	 *            the number where the sms has to be send to
	 */
	public void sendSms(String text, String number) {
		// Logging runs before the null check, so a call with null text or number is logged and
		// then skipped without any callback.
		ServiceProvider.get(LoggingService.class).log(TAG, text + " to " + number);
		if (text != null && number != null) {
			SmsManager sms = SmsManager.getDefault();
			// setPackage limits the broadcast to this app, which the RECEIVER_NOT_EXPORTED
			// receivers require in order to get it.
			PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent(SENT).setPackage(mContext.getPackageName()), 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED).setPackage(mContext.getPackageName()), 0);

			sms.sendTextMessage(number, null, text, sentPI, deliveredPI);
		}
	}

	/**
	 * Sends an SMS with the given text to the given number with a listener for
	 * a result.
	 * 
	 * @param text
	 *            text of the sms
	 * @param number
	 *            the number where the sms has to be send to
	 * @param listener
	 *            the listener that will be informed about the result
	 */
	public void sendSms(String text, String number, OnSmsSendCompleteListener listener) {
		ServiceProvider.get(LoggingService.class).log(TAG, text + " to " + number);
		// The counter advances on every call, even when an existing id is reused, so new ids are
		// never handed out twice.
		int tempId = mLastId++;
		// a listener that is already registered keeps its existing id
		if (mSingleListeners.containsValue(listener)) {
			for (Integer key : mSingleListeners.keySet()) {
				if (mSingleListeners.get(key).equals(listener)) {
					tempId = key;
					break;
				}
			}
		} else {
			mSingleListeners.put(tempId, listener);
		}
		if (text != null && number != null) {

			SmsManager sms = SmsManager.getDefault();
			Intent sentIntent = new Intent(SENT);
			Intent deliveredIntent = new Intent(DELIVERED);
			sentIntent.setPackage(mContext.getPackageName());
			deliveredIntent.setPackage(mContext.getPackageName());
			sentIntent.putExtra(KEY_SMS_ID, tempId);
			deliveredIntent.putExtra(KEY_SMS_ID, tempId);

			// The id is the request code: an equal intent with other extras gives back the earlier PendingIntent.
			PendingIntent sentPI = PendingIntent.getBroadcast(mContext, tempId, sentIntent, 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, tempId, deliveredIntent, 0);

			sms.sendTextMessage(number, null, text, sentPI, deliveredPI);
		}
	}

	/**
	 * Sends an SMS with the given text to the given number, tagged with the
	 * given id.
	 * 
	 * @param text
	 *            text of the sms
	 * @param number
	 *            the number where the sms has to be send to
	 * @param uniqueId
	 *            the id of the sms
	 */
	public void sendSms(String text, String number, int uniqueId) {
		// No single listener is registered here, so only the instance listener hears about this
		// id, unless it equals an id from the listener overload.
		if (text != null && number != null) {

			SmsManager sms = SmsManager.getDefault();

			Intent sentIntent = new Intent(SENT);
			Intent deliveredIntent = new Intent(DELIVERED);
			sentIntent.setPackage(mContext.getPackageName());
			deliveredIntent.setPackage(mContext.getPackageName());
			sentIntent.putExtra(KEY_SMS_ID, uniqueId);
			deliveredIntent.putExtra(KEY_SMS_ID, uniqueId);

			PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, deliveredIntent, 0);

			sms.sendTextMessage(number, null, text, sentPI, deliveredPI);
		}
	}

	/**
	 * Gets if the device is able to send SMS
	 * 
	 * @return <code>true</code> if the device is able to send SMS's, otherwise
	 *         <code>false</code>
	 */
	public boolean isAbleToSendSMS() {
		boolean ready = false;

		// Both the telephony feature and a phone type other than NONE are required; either missing
		// gives false.
		boolean hasTelephony = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		if (hasTelephony) {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				ready = true;
			}
		}

		return ready;
	}

	/**
	 * Tells the local listener, and the instance listener (if any) that the
	 * status of an sms changed
	 * 
	 * @param status
	 *            the current {@link SmsStatus}
	 * @param id
	 *            the id of the sms
	 */
	private void fireSmsSendComplete(SmsStatus status, int id) {
		// The per-send listener is called first, then the instance listener, so both see every
		// status. Entries are never removed, so each later status for an id reaches its listener
		// again.
		if (mSingleListeners.containsKey(id)) {
			mSingleListeners.get(id).OnSmsSendComplete(status, id);
		}

		if (mSmsSendCompleteListener != null) {
			mSmsSendCompleteListener.OnSmsSendComplete(status, id);
		}
	}

	/**
	 * Gets if the mobile networking is available
	 * 
	 * @return <code>true</code> if the device is able to use mobile
	 *         networks(and thus data and sms), otherwise <code>false</code>.
	 */
	public Boolean isMobileAvailable() {
		TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
		Boolean mobileAvailable = false;
		if ((telephonyManager.getNetworkOperator() != null) && !(telephonyManager.getNetworkOperator().equals(""))) {
			mobileAvailable = true;
		}
		return mobileAvailable;
	}
}
