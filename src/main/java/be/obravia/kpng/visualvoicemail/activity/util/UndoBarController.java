package be.obravia.kpng.visualvoicemail.activity.util;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;

/**
 * The undo bar: a message and an Undo button over the screen's R.id.undobar view. Undo hands the
 * token back to the listener; when the bar times out the listener is told it was dismissed.
 */
public class UndoBarController {

	public interface UndoListener {
		void onUndo(Parcelable token);

		void onDismissUndo();
	}

	private static final long HIDE_DELAY_MS = 5000;

	private final View mBarView;
	private final TextView mMessageView;
	private final UndoListener mUndoListener;
	private Parcelable mUndoToken;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar();
			mUndoListener.onDismissUndo();
		}
	};

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		mBarView = undoBarView;
		mUndoListener = undoListener;
		mMessageView = mBarView.findViewById(R.id.undobar_message);
		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideUndoBar();
				mUndoListener.onUndo(mUndoToken);
			}
		});
		hideUndoBar();
	}

	/**
	 * Shows the bar for HIDE_DELAY_MS; a bar already showing takes the new message and token and
	 * starts its time again.
	 */
	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
		mUndoToken = undoToken;
		mMessageView.setText(message);
		mBarView.removeCallbacks(mHideRunnable);
		mBarView.postDelayed(mHideRunnable, HIDE_DELAY_MS);
		mBarView.setVisibility(View.VISIBLE);
		if (!immediate) {
			mBarView.setAlpha(0);
			mBarView.animate().alpha(1);
		}
	}

	private void hideUndoBar() {
		mBarView.removeCallbacks(mHideRunnable);
		mBarView.animate().cancel();
		mBarView.setAlpha(1);
		mBarView.setVisibility(View.GONE);
	}

	public boolean isVisible() {
		return mBarView.getVisibility() == View.VISIBLE;
	}
}
