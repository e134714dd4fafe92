/*
 * Writes one debug-log line per OMTP call under a fixed tag. The line starts with "->" when the
 * call is sent, "<-" plus elapsed ms when it is answered, and "!!" plus elapsed ms and the
 * exception when it fails. The logger is reached through the owning ApiManager's context.
 */
package be.obravia.kpng.visualvoicemail.data.api;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import dexternetwork.Call;

/**
 * Reports each OMTP call of a session to the debug log: sent, answered (with its duration) or
 * failed.
 */
public class ApiReporting {
    private static final String TAG = "obravia_vvm_api";

    private final ApiManager mApiManager;

    public ApiReporting(ApiManager apiManager) {
        mApiManager = apiManager;
    }

    /**
     * The same Call should then go to the report methods, so the elapsed time they print belongs
     * to this call.
     */
    public Call newCall(String name) {
        return new Call(name);
    }

    public void reportOutgoingMessage(Call call) {
        DebugLogger.getInstance(mApiManager.getContext()).log(TAG, "-> " + call.getName());
    }

    public void reportIncomingMessage(Call call) {
        DebugLogger.getInstance(mApiManager.getContext()).log(TAG, "<- " + call.getName() + " (" + call.getElapsedMs() + " ms)");
    }

    public void reportErrorMessage(Call call, Exception e) {
        DebugLogger.getInstance(mApiManager.getContext()).log(TAG, "!! " + call.getName() + " (" + call.getElapsedMs() + " ms): " + e);
    }
}
