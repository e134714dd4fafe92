/*
 * Shows the terms page of the tutorial and ties its agree checkbox to the app's runtime
 * permissions. Tapping the terms area toggles the box, and every change of the box requests the
 * required permissions through RxPermissions. Next is enabled only when all permissions are
 * granted and the box is checked; a refusal unchecks the box again.
 */
package be.obravia.kpng.visualvoicemail.tutorial.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.core.CoreFragment;
import be.obravia.kpng.visualvoicemail.permissions.Permissions;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class TutorialTermsFragment extends CoreFragment {

    private CheckBox chkAgree;
    private LinearLayout linTerms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_fragment_terms, container, false);
        loadViews(v);
        loadListeners();
        return v;
    }

    private void loadViews(View v) {
        chkAgree = v.findViewById(R.id.tutorial_chk);
        linTerms = v.findViewById(R.id.lin_terms);
        TextView txtTerms = v.findViewById(R.id.txt_terms);
        // The terms string resource is rendered as HTML, so its tags show as styling.
        txtTerms.setText(Html.fromHtml(getString(R.string.tutorial_terms)));
    }

    private void loadListeners() {
        chkAgree.setOnCheckedChangeListener(new OnAgreeChangedListener());
        linTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle fires the checked-change listener, so a tap here also goes through the
                // permission request.
                chkAgree.toggle();
            }
        });

    }

    class OnAgreeChangedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            final TutorialActivity parent = (TutorialActivity) getActivity();
            // Without an attached activity no permission request is made and Next keeps its state.
            if (parent != null) {
                RxPermissions rxPermissions = new RxPermissions(parent);

                // The request runs on unchecking too; RxPermissions emits one Boolean that is true
                // only when every listed permission is granted.
                rxPermissions.request(Permissions.REQUIRED_PERMISSIONS).subscribeWith(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean granted) {
                        // Permissions refused: uncheck without re-triggering this listener
                        if (!granted) {
                            chkAgree.setOnCheckedChangeListener(null);
                            chkAgree.setChecked(false);
                            chkAgree.setOnCheckedChangeListener(OnAgreeChangedListener.this);
                        }
                        // isChecked is the state at the time of the change, so unchecking with
                        // permissions granted still disables Next.
                        parent.setNextEnabled(granted && isChecked);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        }
    }
}
