package be.obravia.kpng.visualvoicemail.sms;

/**
 * Listener interface for statuschange of sending a sms
 * 
 */
public interface OnSmsSendCompleteListener {

	/**
	 * Called when the status of an sms changes
	 * 
	 * @param status
	 *            the {@link SmsStatus} of the sms
	 * @param id
	 *            the id of the sms
	 */
	public void OnSmsSendComplete(SmsStatus status, int id);
}
