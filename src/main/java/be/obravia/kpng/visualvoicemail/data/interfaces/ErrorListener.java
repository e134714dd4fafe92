package be.obravia.kpng.visualvoicemail.data.interfaces;

import be.obravia.kpng.visualvoicemail.manager.ErrorManager;

/**
 * Told about the errors SmsManager raises (sms that could not be sent, activation timeout).
 */
public interface ErrorListener {
    void onError(ErrorManager.ErrorType type);
}
