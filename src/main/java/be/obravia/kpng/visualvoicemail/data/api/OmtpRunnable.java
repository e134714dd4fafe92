package be.obravia.kpng.visualvoicemail.data.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * One OMTP command exchange, run by ApiManager on an open, authenticated session.
 */
public interface OmtpRunnable {

    enum OmtpReturnCall {
        SUCCESS,
        FAILURE,
        UNKNOWN
    }

    OmtpReturnCall run(Context context, PrintWriter writer, BufferedReader reader, OutputStream outputStream) throws IOException, InterruptedException;

    /**
     * Told when the session could not run this call (no network, timeout, error).
     */
    void onNotCalled(Context context);
}
