package be.obravia.kpng.visualvoicemail.dashboard;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import be.obravia.kpng.visualvoicemail.R;

/**
 * The dashboard's two tabs: position 0 lists all kept voicemails (SavedFragment), position 1 the
 * new ones (NewFragment). Each fragment is created once and returned again on later calls.
 */
public class DashboardAdapter extends FragmentPagerAdapter {

	private final Context mContext;
	private VoiceMailListFragment mAllFragment;
	private VoiceMailListFragment mNewFragment;
	private long mNewCount;

	public DashboardAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	@Override
	public VoiceMailListFragment getItem(int position) {
		return position == 0 ? getAllFragment() : getNewFragment();
	}

	/**
	 * After a restart the pager finds its earlier fragments in the FragmentManager; those are the
	 * ones kept from then on.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		VoiceMailListFragment fragment = (VoiceMailListFragment) super.instantiateItem(container, position);
		if (position == 0) {
			mAllFragment = fragment;
		} else {
			mNewFragment = fragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position == 0 ? mContext.getString(R.string.dashboard_tab_all) : getNewTabText();
	}

	public VoiceMailListFragment getAllFragment() {
		if (mAllFragment == null) {
			mAllFragment = new SavedFragment();
		}
		return mAllFragment;
	}

	public VoiceMailListFragment getNewFragment() {
		if (mNewFragment == null) {
			mNewFragment = new NewFragment();
		}
		return mNewFragment;
	}

	public void setNewCount(long count) {
		mNewCount = count;
	}

	public String getNewTabText() {
		return mContext.getString(R.string.dashboard_tab_new, mNewCount);
	}
}
