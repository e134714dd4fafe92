package co.selrania.android.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import co.selrania.android.application.util.ScreenUtils;
import co.selrania.android.application.util.TypefaceUtils;
import co.selrania.android.ui.text.linkify.URLSpan;

import java.util.Locale;

/**
 * SpannableStringBuilder - a class to make it easy to build SpannableStrings.
 */
public class SpannableStringBuilder {

    @NonNull
    private SpannableString mInput;
    @NonNull
    private Context mContext;

    /**
     * Constructor which takes the actual source as a parameter
     *
     * @param context - The current {@link Context}
     * @param input   - The CharSequence which will be used as source
     */
    public SpannableStringBuilder(@NonNull Context context, @NonNull CharSequence input) {
        mContext = context;
        // Spans already on a Spanned input are kept in the copy.
        mInput = new SpannableString(input);
    }

    /**
     * Constructor which starts off with an empty CharSequence
     *
     * @param context - The current {@link Context}
     */
    public SpannableStringBuilder(@NonNull Context context) {
        mContext = context;
        mInput = new SpannableString("");
    }

    /**
     * Constructor which takes the source as a string resource (retrieved from your app resources)
     *
     * @param context - The current {@link Context}
     * @param resId   - The string resource which will be used as source
     */
    public SpannableStringBuilder(@NonNull Context context, @StringRes int resId) {
        mContext = context;
        mInput = new SpannableString(context.getString(resId));
    }

    /**
     * Applies a span to a given range within the input source.
     *
     * @param span  - The span which should be applied to the text
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @param flags - Flags to indicate the span behaviour
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder setSpan(@NonNull Object span, int start, int end, int flags) {
        // -1 is the only sentinel for "to the end". The other methods pass -1 through or resolve
        // it themselves before calling this.
        if (end == -1) {
            end = mInput.length();
        }
        mInput.setSpan(span, start, end, flags);
        return this;
    }

    /**
     * Changes the typeface style for a range within the text
     *
     * @param style    - New typeface style (Typeface.NORMAL / Typeface.BOLD / Typeface.ITALIC / Typeface.BOLD_ITALIC)
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder typefaceStyle(int style, int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        return setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Changes the text color for a range within the text
     *
     * @param color - New text color as integer
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder color(int color, int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        return setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Changes the text color for the whole text
     *
     * @param color - New text color as integer
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder color(int color) {
        return color(color, 0, -1);
    }

    /**
     * Changes the text color for a range within the text by using a color retrieved from your apps color resources
     *
     * @param colorRes - Resource for the new text color
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder colorFromResource(@ColorRes int colorRes, int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        return setSpan(new ForegroundColorSpan(mContext.getResources().getColor(colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * getDimension already returns pixels, so COMPLEX_UNIT_PX makes the conversion below a no-op.
     */
    public SpannableStringBuilder textSize(@DimenRes int textSizeRes, int start, int end) {
        return textSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(textSizeRes), start, end);
    }

    /**
     * Changes the text size for a range within the text.
     * The size is given in the given unit and converted to pixels when applied to the source CharSequence.
     *
     * @param unit     - The {@link TypedValue} unit of the size
     * @param textSize - Size to be applied to the text in range
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder textSize(int unit, float textSize, int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        // The converted size is truncated to whole pixels. For example, 14 at a density of 1.5
        // gives 21, and a result of 14.7 becomes 14.
        textSize = TypedValue.applyDimension(unit, textSize, mContext.getResources().getDisplayMetrics());
        return setSpan(new AbsoluteSizeSpan((int) textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Changes the text styling to be underlined for a range within the text
     *
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder underline(int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        return setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Changes the text styling to be underlined for the whole input text
     *
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder underline() {
        return underline(0, -1);
    }

    /**
     * Applies a certain text styling (like italic,bold,etc.) to a range within the text
     *
     * @param style - Style which should be applied (Typeface.NORMAL / Typeface.BOLD / Typeface.ITALIC / Typeface.BOLD_ITALIC)
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder textStyle(int style, int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        return setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Draws a strikethrough across a range within the text
     *
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder strikethrough(int start, int end) {
        if (end == -1) {
            end = mInput.length();
        }
        return setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Draws a strikethrough across the whole text
     *
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder strikethrough() {
        return strikethrough(0, -1);
    }

    /**
     * Changes the typeface for a range within the text
     *
     * @param path  - The respective path of the font within your application
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder setTypeface(@NonNull String path, int start, int end) {
        // If the font cannot be loaded, the builder is returned unchanged and no span is added.
        Typeface typeface = TypefaceUtils.load(mContext, path);
        if (typeface == null) {
            return this;
        }
        return setTypeface(typeface, start, end);
    }

    /**
     * Changes the typeface for a range within the text
     *
     * @param pathRes - The resource-id which should be retrieved as string. The path behind the ID will be used as new typeface
     * @param start   - Start of the range
     * @param end     - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder setTypeface(@StringRes int pathRes, int start, int end) {
        return setTypeface(mContext.getString(pathRes), start, end);
    }

    /**
     * Changes the typeface for the whole text
     *
     * @param pathRes - The resource-id which should be retrieved as string. The path behind the ID will be used as new typeface
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder setTypeface(@StringRes int pathRes) {
        // Using mInput.length() here has the same effect as passing -1.
        return setTypeface(mContext.getString(pathRes), 0, mInput.length());
    }

    /**
     * Changes the typeface for a range within the text
     *
     * @param typeface - The new typeface which should be used for the text range
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder setTypeface(@NonNull Typeface typeface, int start, int end) {
        return setSpan(new TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Changes the typeface for the whole text
     *
     * @param typeface - The new typeface which should be used for the text range
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder setTypeface(@NonNull Typeface typeface) {
        return setSpan(new TypefaceSpan(typeface), 0, mInput.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Changes the text of the source string to be uppercase
     *
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder toUpperCase() {
        // Uses the default locale, unlike appendUppercase, which uses Locale.ENGLISH. The result
        // can differ by device language.
        String string = mInput.toString().toUpperCase();
        // Only CharacterStyle spans are carried over, each on its old range. Uppercasing can change
        // the length, so a range is cut off at the end of the new text.
        CharacterStyle[] spans = mInput.getSpans(0, mInput.length(), CharacterStyle.class);
        SpannableString newInput = new SpannableString(string);
        for (CharacterStyle span : spans) {
            newInput.setSpan(span, Math.min(mInput.getSpanStart(span), string.length()), Math.min(mInput.getSpanEnd(span), string.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mInput = newInput;
        return this;
    }

    public SpannableStringBuilder dontSplitSpaceOnNewline() {
        // The non-breaking space comes from the HTML entity, and the text is rebuilt as a new
        // SpannableString. TextUtils.replace takes the first space only, so it runs until none is
        // left.
        Spanned nonBreakingSpace = Html.fromHtml("&nbsp;");
        while (TextUtils.indexOf(mInput, ' ') >= 0) {
            mInput = new SpannableString(TextUtils.replace(mInput, new String[] { " " }, new CharSequence[] { nonBreakingSpace }));
        }
        return this;
    }

    /**
     * Adds a drawable image to a text range
     * IMPORTANT NOTE: The replaced text needs to consist out of at least one character.
     *
     * @param drawable - The drawable image retrievable from your projects drawable resources
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder image(@DrawableRes int drawable, int start, int end) {
        return image(drawable, DynamicDrawableSpan.ALIGN_BASELINE, start, end);
    }

    /**
     * Adds a drawable image to a text range
     * IMPORTANT NOTE: The replaced text needs to consist out of at least one character.
     *
     * @param drawable  - The drawable image retrievable from your projects drawable resources
     * @param alignment - Vertical alignment (DynamicDrawableSpan.ALIGN_BOTTOM / DynamicDrawableSpan.ALIGN_BASELINE)
     * @param start     - Start of the range
     * @param end       - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder image(@DrawableRes int drawable, int alignment, int start, int end) {
        return setSpan(new ImageSpan(mContext, drawable, alignment), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Adds a drawable image to a text range
     * IMPORTANT NOTE: The replaced text needs to consist out of at least one character.
     *
     * @param drawable - The drawable to be applied
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder image(@NonNull Drawable drawable, int start, int end) {
        return image(drawable, DynamicDrawableSpan.ALIGN_BASELINE, start, end);
    }

    /**
     * Adds a drawable image to a text range
     * IMPORTANT NOTE: The replaced text needs to consist out of at least one character.
     *
     * @param drawable  - The drawable to be applied
     * @param alignment - Vertical alignment (DynamicDrawableSpan.ALIGN_BOTTOM / DynamicDrawableSpan.ALIGN_BASELINE)
     * @param start     - Start of the range
     * @param end       - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder image(@NonNull Drawable drawable, int alignment, int start, int end) {
        // ImageSpan draws using the drawable's bounds, so empty bounds are replaced with the
        // intrinsic size. An intrinsic size of -1 (none) is clamped to 0.
        if (drawable.getBounds() == null || drawable.getBounds().isEmpty()) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, (width > 0) ? width : 0, (height > 0) ? height : 0);
        }
        // The image replaces the characters it covers, so the range must hold at least one
        // character.
        return setSpan(new ImageSpan(drawable, alignment), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Adds a click span to a given text range
     *
     * @param listener - {@link View.OnClickListener} which will be called
     * @param start    - Start of the range
     * @param end      - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder clickable(@Nullable View.OnClickListener listener, int start, int end) {
        // A null listener gives a span that does nothing when clicked. It is still styled as a
        // ClickableSpan.
        return setSpan(new ClickableSpanWithListener(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Adds an url span to a given text range
     *
     * @param url   - The URL which should be used
     * @param start - Start of the range
     * @param end   - End of the range or -1 if the full text should be used
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder url(@NonNull String url, int start, int end) {
        return setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public SpannableStringBuilder appendUppercase(@NonNull String input) {
        // TextUtils.concat keeps the spans of Spanned inputs. The result is wrapped in a new
        // SpannableString so it can take more spans.
        mInput = new SpannableString(TextUtils.concat(mInput, input.toUpperCase(Locale.ENGLISH)));
        return this;
    }

    public SpannableStringBuilder appendUppercase(@StringRes int input) {
        return appendUppercase(mContext.getString(input));
    }

    /**
     * Appends a CharSequence to the current input
     *
     * @param input - The actual string which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder append(@NonNull CharSequence input) {
        // Appending creates a new SpannableString each time. A SpannableString previously returned
        // by build() does not change.
        mInput = new SpannableString(TextUtils.concat(mInput, input));
        return this;
    }

    /**
     * Appends the string of the given resource to a {@link SpannableStringBuilder}
     *
     * @param res - The res-id of the string which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder append(@StringRes int res) {
        return append(mContext.getString(res));
    }

    /**
     * Appends the CharSequence of another {@link SpannableStringBuilder} to the current input
     *
     * @param builder - The actual {@link SpannableStringBuilder} which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder append(@NonNull SpannableStringBuilder builder) {
        // Only spans applied before this call are included. Changing builder afterwards does not
        // affect this text.
        mInput = new SpannableString(TextUtils.concat(mInput, builder.build()));
        return this;
    }

    /**
     * Appends an image to a {@link SpannableStringBuilder}
     *
     * @param drawable - The drawable image retrievable from your projects drawable resources
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendImage(@DrawableRes int drawable) {
        // A single space is the placeholder character the image span replaces.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mContext, " ");
        spannableStringBuilder.image(drawable, 0, 1);
        append(spannableStringBuilder);
        return this;
    }

    /**
     * Appends an image to a {@link SpannableStringBuilder}
     *
     * @param drawable - The drawable to be added to the string
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendImage(@NonNull Drawable drawable) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mContext, " ");
        spannableStringBuilder.image(drawable, 0, 1);
        append(spannableStringBuilder);
        return this;
    }

    /**
     * Appends additional padding to a {@link SpannableStringBuilder}
     *
     * @param padding - The padding (in pixel) to be applied as padding to the following text
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendPaddingPx(int padding) {
        // The padding span sits on a single placeholder space appended to the end.
        SpannableStringBuilder spannablePadding = new SpannableStringBuilder(mContext, " ");
        spannablePadding.setSpan(new PaddingSpan(padding), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(spannablePadding);
        return this;
    }

    /**
     * Appends additional padding to a {@link SpannableStringBuilder}
     *
     * @param padding - The padding (in dp) to be applied as padding to the following text
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendPaddingDp(int padding) {
        // The dp value is converted to pixels and truncated to an int.
        return appendPaddingPx((int) ScreenUtils.dp2px(mContext, padding));
    }

    /**
     * Appends a new string to a {@link SpannableStringBuilder} by using a new typeface for the string
     *
     * @param pathResource - The resource-id (retrieved from your resources) which should be used as new typeface
     * @param input        - The actual string which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendWithTypeface(@StringRes int pathResource, @StringRes int input) {
        return appendWithTypeface(pathResource, mContext.getString(input));
    }

    /**
     * Appends a new string to a {@link SpannableStringBuilder} by using a new typeface for the string
     *
     * @param pathResource - The resource-id (retrieved from your resources) which should be used as new typeface
     * @param input        - The actual string which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendWithTypeface(@StringRes int pathResource, @NonNull String input) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mContext, input);
        // If the font fails to load, the text is still appended without the typeface.
        spannableStringBuilder.setTypeface(pathResource);
        append(spannableStringBuilder);
        return this;
    }

    /**
     * Appends a new string to a {@link SpannableStringBuilder} by using a new color for the string
     *
     * @param color - The color which should be applied to the final string
     * @param input - The actual string which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendWithColor(@ColorInt int color, @StringRes int input) {
        return appendWithColor(color, mContext.getString(input));
    }

    /**
     * Appends a new string to a {@link SpannableStringBuilder} by using a new color for the string
     *
     * @param color - The color which should be applied to the final string
     * @param input - The actual string which should be added to the actual {@link SpannableString}
     * @return the current SpannableStringBuilder object for chaining calls
     */
    public SpannableStringBuilder appendWithColor(@ColorInt int color, @NonNull String input) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mContext, input);
        spannableStringBuilder.color(color);
        append(spannableStringBuilder);
        return this;
    }

    /**
     * Returns the final {@link SpannableString} to be used in views which support {@link CharSequence} or {@link Spanned}
     *
     * @return The result {@link SpannableString}
     */
    public SpannableString build() {
        return mInput;
    }

    /**
     * Forwards clicks to an optional View.OnClickListener. Clicks are ignored when it is null.
     */
    static class ClickableSpanWithListener extends ClickableSpan {

        private View.OnClickListener mListener;

        public ClickableSpanWithListener(@Nullable View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget);
            }
        }
    }
}
