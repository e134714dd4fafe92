package co.selrania.android.ui.text.linkify;

import android.text.TextPaint;

/**
 * A link that opens its URL when clicked, drawn in the link colour without an underline.
 */
public class URLSpan extends android.text.style.URLSpan {

	public URLSpan(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		super.updateDrawState(paint);
		paint.setUnderlineText(false);
	}
}
