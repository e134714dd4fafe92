/*
 * Gates ViewPager's touch handling behind a flag: when it is off, both touch hooks return false
 * without calling ViewPager, so no drag or swipe can begin. Touches are then not intercepted, so
 * child views still receive them.
 */
package co.selrania.android.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still changes the page.
 */
public class NoveViewPager extends ViewPager {

	/**
	 * Starts enabled, so the pager swipes normally until told otherwise.
	 */
	private boolean mPagingEnabled = true;

	public NoveViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The short-circuit keeps super from being called when disabled, so ViewPager never sees
		// the gesture.
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false also makes this view decline the touch stream.
		return mPagingEnabled && super.onTouchEvent(event);
	}
}
