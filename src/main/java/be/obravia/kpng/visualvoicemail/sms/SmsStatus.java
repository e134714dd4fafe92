package be.obravia.kpng.visualvoicemail.sms;

/**
 * Various statuses of a sent sms
 * 
 */
public enum SmsStatus {
	/**
	 * Sms is sent
	 */
	SMS_SENT,
	/**
	 * Sms is delivered
	 */
	SMS_DELIVERED,
	/**
	 * Sms is not sent
	 */
	SMS_FAILED;
}
