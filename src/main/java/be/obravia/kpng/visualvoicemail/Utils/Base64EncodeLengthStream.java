package be.obravia.kpng.visualvoicemail.Utils;

import android.util.Base64OutputStream;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Measures the Base64-encoded size of a stream. The wrapped stream must be a NullOutputStream, or
 * the constructor throws ClassCastException.
 */
public class Base64EncodeLengthStream extends Base64OutputStream {

    private NullOutputStream mOutputStream;

    public Base64EncodeLengthStream(OutputStream out, int flags) {
        super(out, flags);
        mOutputStream = (NullOutputStream) out;
    }

    @Override
    public void write(byte[] b) throws IOException {
        super.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
    }

    /**
     * Resets the count, encodes the whole input through this stream, closes it so the last group,
     * padding and line break are counted, and returns mOutputStream.getLength(). On IOException
     * the value reached so far is returned.
     */
    public long getEncodedLength(InputStream inputStream) {
        try {
            mOutputStream.reset();
            ByteStreams.copy(inputStream, this);
            close();
        }
        catch (IOException e) {

        }
        return mOutputStream.getLength();
    }

    public void reset() {
        mOutputStream.reset();
    }
}
