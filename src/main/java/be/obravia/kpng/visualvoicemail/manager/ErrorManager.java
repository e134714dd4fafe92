/*
 * Funnels three kinds of error into one record. A session result and an ErrorType are logged and
 * tracked by their enum name. A STATUS SMS return code is logged as a number and tracked through
 * the int form of trackError. Analytics is fetched from the ServiceProvider on each report, so the
 * application's registration must already have run.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;

import co.selrania.android.serviceprovider.core.ServiceProvider;

/**
 * Records every error the app meets in the debug log and in analytics.
 */
public class ErrorManager {
    private static final String TAG = "obravia_vvm_error";

    /**
     * Errors raised inside the app; the constant's name is the text that reaches the log and
     * analytics, so renaming one changes what is reported.
     */
    public enum ErrorType {
        UNABLE_TO_SEND_SMS,
        UNABLE_TO_PARSE_SMS,
        ACTIVATION_TIMEOUT,
        EXCEEDED_ACTIVATION_ATTEMPTS,
        PIN_TOO_WEAK,
        PIN_INCORRECT,
        PIN_INVALID_CHARS,
        PIN_SYSTEM_ERROR_OR_TOO_WEAK
    }

    private static ErrorManager mInstance;

    private final Context mContext;

    /**
     * Only the application context is kept, so an activity passed in is not held by the static
     * instance.
     */
    public static ErrorManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ErrorManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private ErrorManager(Context context) {
        mContext = context;
    }

    /** An OMTP session that did not succeed. */
    public void reportError(ApiManager.ApiResult result) {
        report(result.name());
    }

    /** A STATUS SMS return code (rc) other than 0. */
    public void reportError(int returnCode) {
        DebugLogger.getInstance(mContext).log(TAG, "Status sms return code " + returnCode);
        ServiceProvider.get(Analytics.class).trackError(returnCode);
    }

    public void reportError(ErrorType type) {
        report(type.name());
    }

    /**
     * Shared by both enum overloads: one log line, then an analytics event, under the same name.
     */
    private void report(String name) {
        DebugLogger.getInstance(mContext).log(TAG, "Error " + name);
        ServiceProvider.get(Analytics.class).trackError(name);
    }
}
