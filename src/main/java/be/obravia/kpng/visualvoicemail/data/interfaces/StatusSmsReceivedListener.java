package be.obravia.kpng.visualvoicemail.data.interfaces;

import be.obravia.kpng.visualvoicemail.data.models.StatusSms;

/**
 * Told about every STATUS sms SmsManager has handled.
 */
public interface StatusSmsReceivedListener {
    void onStatusSmsReceived(StatusSms status);
}
