/*
 * Runs the registration page of the tutorial: it disables the activity's Next button and
 * subscribes to SmsManager for errors and status messages. Each callback becomes status text, a
 * hidden progress bar and, for some errors, an error dialog that also re-enables Previous.
 * Listeners are created once per fragment instance, kept in fields and unregistered in onDestroy.
 * The activity can also drive the page through showLoading and setMessage.
 */
package be.obravia.kpng.visualvoicemail.tutorial.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.core.CoreFragment;
import be.obravia.kpng.visualvoicemail.data.interfaces.ErrorListener;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

public class TutorialRegisterFragment extends CoreFragment {

    private ProgressBar mPrgLoading;

    private TextView mTxtStatus;

    /**
     * Kept so onDestroy can remove the same instances that were added to SmsManager; a non-null
     * mErrorListener also means registration already happened.
     */
    private ErrorListener mErrorListener;
    private StatusSmsReceivedListener mStatusSmsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tutorial_fragment_register, container, false);
        // Views are bound again on every onCreateView, so listener callbacks write into the
        // current layout.
        loadViews(v);
        // A view made again for the same fragment keeps the listeners registered the first time.
        if (mErrorListener == null) {
            loadListeners();
        }
        // Runs on each view creation, so Next is disabled again whenever this page is rebuilt.
        initView();
        return v;
    }

    /**
     * Omvat alles wat zorgt voor het volledig gegenereerd worden van deze view.
     *
     * @param v Een bestaande view die alle ui-elementen uit deze fragment view.
     */
    private void loadViews(View v) {
        mTxtStatus = v.findViewById(R.id.txt_status);
        mPrgLoading = v.findViewById(R.id.prg_loading);
    }

    private void initView() {
        // getActivity returns null while the fragment is not attached; then Next is left as it is.
        TutorialActivity parent = (TutorialActivity) getActivity();
        if (parent != null) {
            parent.setNextEnabled(false);
        }
    }

    private void loadListeners() {
        mErrorListener = new ErrorListener() {
            @Override
            public void onError(ErrorManager.ErrorType type) {
                processError(type);
            }
        };

        mStatusSmsListener = new StatusSmsReceivedListener() {
            @Override
            public void onStatusSmsReceived(StatusSms status) {
                // Only the unknown and blocked statuses change the page, both with the same failed
                // text; any other status leaves the progress bar showing.
                switch (status.mSubscriberStatus) {
                    case SUBSCRIBER_UNKNOWN:
                        showLoading(false);
                        mTxtStatus.setText(getString(R.string.error_registration_failed));
                        break;

                    case SUBSCRIBER_BLOCKED:
                        showLoading(false);
                        mTxtStatus.setText(getString(R.string.error_registration_failed));
                        break;

                    default:
                        // nothing for now
                        break;
                }
            }
        };

        SmsManager.getInstance(getActivity()).addErrorListener(mErrorListener);
        SmsManager.getInstance(getActivity()).addStatusSmsListener(mStatusSmsListener);
    }

    private void processError(ErrorManager.ErrorType errorType) {
        // getString needs an attached fragment, so errors that arrive while the fragment is not
        // added are dropped.
        if (!this.isAdded()) {
            return;
        }
        // Every error hides the progress bar, including a timeout and types with no case below.
        showLoading(false);
        switch (errorType) {
            case EXCEEDED_ACTIVATION_ATTEMPTS:
                showLoading(false);
                mTxtStatus.setText(getString(R.string.error_activation_exceeded));
                showDialog(getString(R.string.error_activation_exceeded_dialog));
                break;

            // A timeout only updates the text: no dialog, and Previous is not re-enabled.
            case ACTIVATION_TIMEOUT:
                mTxtStatus.setText(getString(R.string.error_retrying_activating));
                break;

            case UNABLE_TO_SEND_SMS:
                showLoading(false);
                mTxtStatus.setText(getString(R.string.error_registration_failed));
                // The %s placeholder in the sending-error text is filled with the network name
                // resource.
                showDialog(getString(R.string.error_sending_sms).replace("%s", getString(R.string.name_network)));
                break;

            default:
                break;
        }
    }

    private void showDialog(String message) {
        TutorialActivity parent = (TutorialActivity) getActivity();
        // When detached, neither the dialog nor the re-enabled Previous button is shown.
        if (!isDetached()) {
            parent.showErrorDialog(message);
            parent.setPreviousEnabled(true);
        }
    }

    /**
     * Before the view is inflated the bar is null and the call does nothing.
     */
    public void showLoading(boolean show) {
        if (mPrgLoading != null) {
            mPrgLoading.setVisibility((show) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so SmsManager stops calling into this fragment;
        // skipped when already detached.
        if (mErrorListener != null && !isDetached()) {
            SmsManager.getInstance(getActivity()).removeErrorListener(mErrorListener);
        }

        if (mStatusSmsListener != null && !isDetached()) {
            SmsManager.getInstance(getActivity()).removeStatusSmsListener(mStatusSmsListener);
        }
        super.onDestroy();
    }

    public void setMessage(String message) {
        // A null message, or a call before the view exists, leaves the text unchanged.
        if (mTxtStatus != null && message != null) {
            mTxtStatus.setText(message);
        }
    }
}
