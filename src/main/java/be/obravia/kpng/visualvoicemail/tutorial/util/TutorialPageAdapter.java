/*
 * Supplies the two tutorial pages to a pager, terms at position 0 and registration at position 1,
 * creating each fragment on first request and returning the same instance afterwards.
 */
package be.obravia.kpng.visualvoicemail.tutorial.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import be.obravia.kpng.visualvoicemail.tutorial.fragments.TutorialRegisterFragment;
import be.obravia.kpng.visualvoicemail.tutorial.fragments.TutorialTermsFragment;

public class TutorialPageAdapter extends FragmentStatePagerAdapter {

    private Fragment mTermsFragment;
    private Fragment mRegisterFragment;

    public TutorialPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (mTermsFragment == null) {
                    mTermsFragment = new TutorialTermsFragment();
                }
                return mTermsFragment;
            case 1:
                if (mRegisterFragment == null) {
                    mRegisterFragment = new TutorialRegisterFragment();
                }
                return mRegisterFragment;
            // Positions outside 0 and 1 get null; getCount keeps the pager from asking for them.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 2;
    }

}
