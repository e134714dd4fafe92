package be.obravia.kpng.visualvoicemail.Utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * an output stream that counts the data that passes through it
 * and then throws it away.
 */
public class NullOutputStream extends OutputStream {
	/**
	 * the number of bytes written
	 */
	private long mLength = 0;

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {
		mLength++;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] buffer) throws IOException {
		// the super implementation delegates to write(byte[], int, int), which does the counting
		super.write(buffer);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// The super call checks offset and count against the buffer and throws before anything is
		// counted. It then passes each byte to write(int), which counts it.
		super.write(buffer, offset, count);
	}

	/**
	 * return total number of bytes written to this stream
	 *
	 * @return the number of bytes written to the fake output stream
	 */
	public long getLength() {
		return mLength;
	}

	/**
	 * reset the number of bytes written counter
	 *
	 */
	public void reset() {
		mLength = 0;
	}
}
