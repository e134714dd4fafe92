/*
 * Checks the package's SpannableStringBuilder, a chained builder of styled text, against what a
 * TextView receives and draws. The first test chains ranged styles, a URL, an appended image,
 * padding and more text. It then measures, lays out and draws the view so that the image and
 * padding spans are really used, and it checks each span's class and range through span(). The
 * other two tests check that dontSplitSpaceOnNewline and toUpperCase rewrite the characters but
 * leave each span on its range.
 */
package co.selrania.android.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;

import co.selrania.android.ui.text.linkify.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpannableStringBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textViewShowsTheBuiltSpans() {
        TextView view = new TextView(context);
        // An end of -1 means the text's end at the time of the call. "Call us" has length 7, so
        // textSize(…, 5, -1) gives 5..7 and textStyle(…, 0, -1) gives 0..7, and neither grows over
        // the image, padding or "!" appended later.
        view.setText(new SpannableStringBuilder(context, "Call us")
                .color(Color.RED, 0, 4)
                .textSize(TypedValue.COMPLEX_UNIT_PX, 30, 5, -1)
                .textStyle(Typeface.BOLD, 0, -1)
                .setTypeface(Typeface.MONOSPACE)
                .setTypeface("fonts/none.ttf", 0, -1) // no such asset: no span
                .url("tel:123", 5, 7)
                .appendImage(R.drawable.logo_small)
                .appendPaddingPx(24)
                .append("!")
                .build());
        // Measuring, laying out and drawing into a bitmap of the view's size makes the image and
        // padding spans be sized and drawn, not merely stored.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        Spanned text = (Spanned) view.getText();
        // The image and the padding each add one character, at 7 and 8, which read as spaces in
        // toString, before the appended "!".
        assertEquals("Call us  !", text.toString());
        assertEquals(Color.RED, span(text, ForegroundColorSpan.class, 0, 4).getForegroundColor());
        assertEquals(30, span(text, AbsoluteSizeSpan.class, 5, 7).getSize());
        assertEquals(Typeface.BOLD, span(text, StyleSpan.class, 0, 7).getStyle());
        assertEquals(1, text.getSpans(0, text.length(), TypefaceSpan.class).length);
        assertEquals("tel:123", span(text, URLSpan.class, 5, 7).getURL());
        assertNotNull(span(text, ImageSpan.class, 7, 8).getDrawable());
        // The padding span reports the 24 px given to appendPaddingPx as its width.
        assertEquals(24, span(text, PaddingSpan.class, 8, 9).getSize(view.getPaint(), text, 8, 9, null));
        // The laid-out line must be wider than the padding alone, so the text and image took room
        // too.
        assertTrue(view.getLayout().getLineWidth(0) > 24);
    }

    @Test
    public void dontSplitSpaceOnNewlineMakesEverySpaceNonBreakingAndKeepsTheSpans() {
        Spanned text = (Spanned) new SpannableStringBuilder(context, "Call me back after five")
                .color(Color.RED, 5, 12).dontSplitSpaceOnNewline().build();
        // Every space becomes a no-break space, and the string keeps its length, so the span's
        // 5..12 range still covers the same characters.
        assertEquals("Call\u00A0me\u00A0back\u00A0after\u00A0five", text.toString());
        assertEquals(Color.RED, span(text, ForegroundColorSpan.class, 5, 12).getForegroundColor());
    }

    @Test
    public void toUpperCaseKeepsEachSpanOnItsOwnRange() {
        Spanned text = (Spanned) new SpannableStringBuilder(context, "Call me back")
                .color(Color.RED, 5, 7).toUpperCase().build();
        assertEquals("CALL ME BACK", text.toString());
        assertEquals(Color.RED, span(text, ForegroundColorSpan.class, 5, 7).getForegroundColor());
    }

    /**
     * Asserts there is exactly one span of the type over the whole text and that it spans
     * start..end, then returns it for checks on its value.
     */
    private static <T> T span(Spanned text, Class<T> type, int start, int end) {
        T[] spans = text.getSpans(0, text.length(), type);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        return spans[0];
    }
}
