/*
 * Reads lines from the pipe that a ThreadStreamReader fills on its own thread. That reader's
 * newline count answers ready() and goes down by one for each line read here.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class SslBufferedReader extends BufferedReader {
	private ThreadStreamReader mThreadedStreamReader;
	private Reader mReader;

	public SslBufferedReader(Reader in, ThreadStreamReader threadedStreamReader) {
		super(in);

		this.mThreadedStreamReader = threadedStreamReader;
		this.mReader = in;
	}
	
	public SslBufferedReader(Reader in, int size)  {
		super(in, size);

		this.mReader = in;
	}

	@Override
	public boolean ready() throws IOException {
		// True only while the copying thread has passed on more newlines than this reader has
		// consumed, so a caller can see that a full line is waiting without blocking.
		return mThreadedStreamReader.ready();
	}

	@Override
	public String readLine() throws IOException {
		String toReturn;
		try {
			toReturn = super.readLine();
		} catch (IOException e) {
			// The pipe only reports that the copy stopped; the socket's own failure says why.
			IOException socketError = mThreadedStreamReader.getError();
			throw socketError != null ? socketError : e;
		}
		// Decremented only after a successful read, so the count stays matched to the lines still
		// waiting in the pipe.
		mThreadedStreamReader.newlinePulled();
		return toReturn;
	}
}
