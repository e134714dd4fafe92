package be.obravia.kpng.visualvoicemail.Utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies the source stream into a pipe on its own thread and counts the newlines it passes on, so
 * ready() can tell whether a whole line is waiting.
 */
public class ThreadStreamReader implements Runnable {

    private static final String TAG = "obravia_vvm_threaded_reader";
    private InputStream toReadFrom;
    private PipedInputStream pipedStream;
    private PipedOutputStream pipedOutput = new PipedOutputStream();
    private Context mContext;
    private final AtomicInteger mNewlineCount = new AtomicInteger();
    private volatile IOException mError;

    public ThreadStreamReader(@NonNull Context context, int size, InputStream in) throws IOException {
        mContext = context;
        pipedStream = new PipedInputStream();
        toReadFrom = in;

        // The pipe must be connected before run() starts, because writing to an unconnected
        // PipedOutputStream throws.
        pipedStream.connect(pipedOutput);
    }

    public void run() {
        try {
            int value = -1;
            // Reads one byte at a time until the source reaches end of stream. A pipe write blocks
            // while the pipe buffer is full.
            while ((value = toReadFrom.read()) != -1) {
                if (value == '\n') {
                    mNewlineCount.incrementAndGet();
                }

                pipedOutput.write(value);
            }
            // Closing the write end lets the reader see the end of the stream.
            pipedOutput.close();
        } catch (Exception e) {
            DebugLogger.getInstance(mContext).log(TAG, e.getMessage());
            if (e instanceof IOException) {
                // Kept for the reader, so that a read timeout reaches the session as itself.
                mError = (IOException) e;
            }

            try {
                // Closing the read end makes later reads throw instead of waiting for data.
                pipedStream.close();
            } catch (Exception e2) {
                DebugLogger.getInstance(mContext).log(TAG, e.getMessage());
            }
        }
    }

    /**
     * The failure that ended the copy, such as a SocketTimeoutException, or null.
     */
    public IOException getError() {
        return mError;
    }

    public InputStream getInputStream() {
        return pipedStream;
    }

    public Boolean ready() {
        // True while at least one newline has been written that readLine has not yet taken.
        return mNewlineCount.get() > 0;
    }

    public void newlinePulled() {
        mNewlineCount.decrementAndGet();
    }

    public void close() {
        try {
            pipedStream.close();
        } catch (Exception e) {
            //we're already closing down, who cares if this fails
        }

        try {
            toReadFrom.close();
        } catch (Exception e) {
            //we're already closing down, who cares if this fails
        }
    }
}
