/*
 * Nothing is drawn until setViewPager is given a pager with an adapter. From then on, each page
 * selection triggers a redraw, and onDraw works out the row's position afresh from the adapter's
 * count and the view's current size.
 */
package be.obravia.kpng.visualvoicemail.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import be.obravia.kpng.visualvoicemail.R;

/**
 * One short line per page of a ViewPager, centred; the line of the page showing is drawn in the
 * primary colour.
 */
public class LinePageIndicator extends View {

	private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mLineWidth;
	private final float mGap;
	private ViewPager mViewPager;

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are in dp turned into pixels: at density 2, lines are 48 px long and 8 px thick,
		// with 16 px gaps.
		float density = getResources().getDisplayMetrics().density;
		mLineWidth = 24 * density;
		mGap = 8 * density;
		mPaintSelected.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		mPaintSelected.setStrokeWidth(4 * density);
		mPaintUnselected.setColor(Color.LTGRAY);
		mPaintUnselected.setStrokeWidth(4 * density);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// Only the selected page changes the drawing, so only onPageSelected is handled; scrolling
		// between pages does not move the highlight.
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		// Left edge that centres the row: width 200 px, 3 pages, 48 px lines and 16 px gaps give x
		// = (200 - 144 - 32) / 2 = 12. A row wider than the view gets a negative x and is cut off
		// on both sides.
		float x = (getWidth() - count * mLineWidth - (count - 1) * mGap) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawLine(x, y, x + mLineWidth, y, i == mViewPager.getCurrentItem() ? mPaintSelected : mPaintUnselected);
			x += mLineWidth + mGap;
		}
	}
}
