package be.obravia.kpng.visualvoicemail.core;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments, hosted by a CoreActivity.
 */
public abstract class CoreFragment extends Fragment {

    public CoreActivity getSupportActivity() {
        return (CoreActivity) getActivity();
    }
}
