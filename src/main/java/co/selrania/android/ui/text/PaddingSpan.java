package co.selrania.android.ui.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Replaces its text with empty space of a fixed width in pixels.
 */
public class PaddingSpan extends ReplacementSpan {

	private final int mPaddingPx;

	public PaddingSpan(int paddingPx) {
		mPaddingPx = paddingPx;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		return mPaddingPx;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		// empty space: nothing to draw
	}
}
