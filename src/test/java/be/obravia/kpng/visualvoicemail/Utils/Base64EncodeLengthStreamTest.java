/*
 * Checks that Base64EncodeLengthStream counts exactly the bytes that Base64.encode with CRLF
 * produces, and that NullOutputStream counts bytes written one at a time or as an array.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The size a greeting upload announces rests on this count. */
@RunWith(RobolectricTestRunner.class)
public class Base64EncodeLengthStreamTest {

    @Test
    public void countsEveryEncodedByteWithTheLastGroupAndLineBreak() throws Exception {
        byte[] audio = new byte[1606]; // 1606 is not a multiple of 3
        long length = new Base64EncodeLengthStream(new NullOutputStream(), Base64.CRLF).getEncodedLength(new ByteArrayInputStream(audio));
        // 1606 = 3 × 535 + 1, so one byte is left over and is encoded as a padded last group; the
        // expected value comes from really encoding the same bytes.
        assertEquals(Base64.encode(audio, Base64.CRLF).length, length);

        NullOutputStream counter = new NullOutputStream();
        counter.write('a');
        counter.write(new byte[]{'b', 'c'});
        // One single byte plus a two-byte array gives 3.
        assertEquals(3, counter.getLength());
    }
}
