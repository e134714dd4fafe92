/*
 * A PushbackInputStream under its own name that adds no behaviour; size sets how many bytes can be
 * unread.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import java.io.InputStream;
import java.io.PushbackInputStream;

public class SslPushBackStream extends PushbackInputStream  {
	public SslPushBackStream(InputStream in) {
		super(in);
	}
	
	public SslPushBackStream(InputStream in, int size) {
		super(in, size);
	}
}
