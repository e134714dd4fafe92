/*
 * Pages through the greetings whose Deleted column is "0", making one GreetingsFragment per row of
 * a cursor from the greetings repository. One long-lived cursor supplies the item count and row
 * ids, while each page title is read from a fresh cursor. Calling updateCursor reruns the same
 * query and tells the pager to rebuild. Fragments made by the pager are tracked by position so
 * callers can reach the live fragment for a page.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.database.Cursor;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.greetings.GreetingsFragment;

import java.util.HashMap;

public class GreetingsAdapter extends FragmentStatePagerAdapter {

	/**
	 * Column-to-value query filter, filled once in the constructor so that only rows with Deleted
	 * = "0" are selected.
	 */
	private HashMap<String, String> filter;
	private Cursor mCursor;
	private GreetingsRepo mGreetingsRepo;
	private CoreActivity mAct;

	private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

	public GreetingsAdapter(CoreActivity act, FragmentManager fm) {
		super(fm);
		this.filter = new HashMap<String, String>();
		this.mAct = act;
		this.mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB(act).getRepository(Greeting.class);
		filter.put("Deleted", "0");
		// The filter must be filled before this first query, because getNewCursor reads it.
		mCursor = getNewCursor();
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside the cursor's rows yields null instead of a fragment.
		if ( mCursor.moveToPosition(position) ) {

			String _id = mCursor.getString(mCursor.getColumnIndex("_id"));
			return GreetingsFragment.newInstance(_id);

		} 
		else {
			return null;
		}
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	@Override 
	public CharSequence getPageTitle(int position) {
		// Opens and closes its own cursor, so reading a title never moves mCursor, whose position
		// getItem depends on.
		Cursor cur = getNewCursor();
		cur.moveToPosition(position);
		String output = cur.getString(cur.getColumnIndex("Name"));
		cur.close();
		return output;
	}

	private Cursor getNewCursor() {
		return mGreetingsRepo.cursorFindBy(filter);
	}

	public Cursor getCursor() {
		return this.mCursor;
	}

	public void updateCursor() {
		// The new cursor is opened before the old one is closed. notifyDataSetChanged runs last so
		// the pager re-reads getCount from the new cursor.
		Cursor newCursor = getNewCursor();
		this.mCursor.close();

		this.mCursor = newCursor;
		this.notifyDataSetChanged();
	}
	
	// Keeps track of the instantiated fragments by position
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getGreetingsFragment(int position) {
		// Null for a page the pager has not instantiated yet or has already destroyed.
		return mFragments.get(position);
	}

}
