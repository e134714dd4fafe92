package co.selrania.android.collections.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.widget.CursorAdapter;

/**
 * A CursorAdapter whose rows may open a section. The first row always does; every other row asks
 * testSectionHeader with the cursor on that row. Answers are kept per position until the cursor
 * changes.
 */
public abstract class SectionedCursorAdapter extends CursorAdapter {

	private final SparseBooleanArray mSectionHeaders = new SparseBooleanArray();

	public SectionedCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	/**
	 * True when the row the cursor is on should show a section header. It must leave the cursor on
	 * that row.
	 */
	protected abstract boolean testSectionHeader(Cursor cursor);

	public boolean hasSectionHeader(Cursor cursor) {
		int position = cursor.getPosition();
		if (position <= 0) {
			return true;
		}
		int known = mSectionHeaders.indexOfKey(position);
		if (known >= 0) {
			return mSectionHeaders.valueAt(known);
		}
		boolean header = testSectionHeader(cursor);
		mSectionHeaders.put(position, header);
		return header;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mSectionHeaders.clear();
		return super.swapCursor(newCursor);
	}

	@Override
	protected void onContentChanged() {
		mSectionHeaders.clear();
		super.onContentChanged();
	}
}
