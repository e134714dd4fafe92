/*
 * Applies one typeface to the paint both when text is measured and when it is drawn, so the
 * laid-out width matches the drawn glyphs.
 */
package co.selrania.android.ui.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures its text in the given Typeface.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface mTypeface;

	public TypefaceSpan(Typeface typeface) {
		mTypeface = typeface;
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Measuring with the same typeface keeps line breaks consistent with what is drawn.
		paint.setTypeface(mTypeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}
}
