/*
 * Runs the registration step of a two-page tutorial. Tapping Next moves to page 1, checks the
 * customer, then registers a status-SMS listener and sends a status SMS. The subscriber status in
 * the reply picks what happens next: ready stores the IMSI and opens the dashboard, new starts a
 * CloseNut API call whose outcome comes back through onApiResult, provisioning sends an
 * activation, and unknown or blocked shows an error and re-enables Previous. The activity
 * registers itself as API listener when it starts and removes both listeners in onDestroy. Swiping
 * is turned off, so only the buttons change pages.
 */
package be.obravia.kpng.visualvoicemail.tutorial;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.DeviceUtils;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.core.view.LinePageIndicator;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.CloseNut;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.tutorial.fragments.TutorialRegisterFragment;
import be.obravia.kpng.visualvoicemail.tutorial.util.TutorialPageAdapter;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.ui.widget.NoveViewPager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;

/**
 * The activity that shows the application's tutorial
 *
 */
public class TutorialActivity extends CoreActivity implements ApiResultListener {

    private Button btnNext;
    private Button btnPrevious;

    private LinePageIndicator mViewPagerIndicator;
    private NoveViewPager mViewpager;
    private TutorialPageAdapter mTutorialAdapter;
    /**
     * Created on the first registration attempt and reused after that, so the same object is added
     * on every retry and can be removed in onDestroy; it stays null until Next is tapped.
     */
    private StatusSmsReceivedListener mStatusSmsListener;

    private int mMaxRegistrationAttempts;

    @Override
    protected void onCreate() {
        // The order matters: loadListeners and initData use the view fields that loadViews fills
        // in.
        setContentView(R.layout.tutorial);

        // Init action bar
        getSupportActionBar().setLogo(R.drawable.logo_small);

        // Load views
        loadViews();

        // Load listeners
        loadListeners();

        // Initialize data
        initData();
    }

    private void loadViews() {
        mViewpager = findViewById(R.id.viewpager);
        btnNext = findViewById(R.id.next_button);
        btnPrevious = findViewById(R.id.prev_button);
        mViewPagerIndicator = findViewById(R.id.indicator);
    }

    private void loadListeners() {
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TutorialRegisterFragment) mTutorialAdapter.getItem(1)).setMessage(getString(R.string.tutorial_register_registering));
                mViewpager.setCurrentItem(1, true);
                // The customer check runs after the switch to page 1, so an unknown customer sees
                // the error on the registration page.
                if (SmsManager.getInstance(getApplicationContext()).isCorrectCustomer()) {
                    showLoading(true);
                    startRegistrationProcess();
                } else {
                    showErrorDialog(getString(R.string.error_customer_unknown));
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back to page 0 re-enables Next, which startRegistrationProcess turned off.
                mViewpager.setCurrentItem(0, true);
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(true);
            }
        });

        // Registered once per activity; any API result, including the one for the CloseNut call in
        // onNew, reaches onApiResult.
        ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);
    }

    private void initData() {

        getSupportActionBar().setTitle("");
        mTutorialAdapter = new TutorialPageAdapter(getSupportFragmentManager());
        mViewpager.setAdapter(mTutorialAdapter);
        mViewPagerIndicator.setViewPager(mViewpager);
        // Paging by swipe is off, so btnNext and btnPrevious are the only ways to change page.
        mViewpager.setPagingEnabled(false);
        mMaxRegistrationAttempts = getApplicationContext().getResources().getInteger(R.integer.activation_max_attempts);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so coming back to this activity tracks the screen again.
        ServiceProvider.get(Analytics.class).trackScreenRegistration();
    }

    /**
     * Set next button
     *
     * @param enabled Boolean to enable or disable button
     */
    public void setNextEnabled(Boolean enabled) {
        btnNext.setEnabled(enabled);
    }

    /**
     * Set previous button
     *
     * @param enabled Boolean to enable or disable button
     */
    public void setPreviousEnabled(Boolean enabled) {
        btnPrevious.setEnabled(enabled);
    }

    private void startRegistrationProcess() {
        // Next stays off while an attempt runs; it is turned back on only through Previous, which
        // the error paths enable.
        setNextEnabled(false);
        if (mStatusSmsListener == null) {
            mStatusSmsListener = new StatusSmsReceivedListener() {
                @Override
                public void onStatusSmsReceived(StatusSms statusSms) {
                    statusSmsReceived(statusSms);
                }
            };
        }
        // The listener is added before the status SMS is sent, so it is already in place for the
        // reply.
        SmsManager.getInstance(getApplicationContext()).addStatusSmsListener(mStatusSmsListener);
        SmsManager.getInstance(getApplicationContext()).sendStatusSms();
    }

    private void statusSmsReceived(StatusSms statusSms) {
        // SUBSCRIBER_PROV only sends an activation and leaves the loading state and the buttons as
        // they are; any other status not listed is ignored.
        switch (statusSms.mSubscriberStatus) {
            case SUBSCRIBER_NEW:
                onNew();
                break;
            case SUBSCRIBER_READY:
                onReady();
                break;
            case SUBSCRIBER_PROV:
                SmsManager.getInstance(getApplicationContext()).sendActivation();
                break;
            case SUBSCRIBER_UNKNOWN:
                setPreviousEnabled(true);
                showErrorDialog(getString(R.string.error_subscriber_unknown));
                break;
            case SUBSCRIBER_BLOCKED:
                setPreviousEnabled(true);
                showErrorDialog(getString(R.string.error_subscriber_blocked));
                break;
            default:
                break;
        }
    }

    private void onReady() {
        // The IMSI is saved before the dashboard opens, and finish removes the tutorial from the
        // back stack.
        PreferencesManager.getInstance(getApplicationContext()).setImsi(DeviceUtils.getImsi(this));
        Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(dashboardIntent);
        finish();
    }

    private void onNew() {
        // The result arrives later in onApiResult, where SUCCESS leads to onReady.
        ApiManager.getInstance(getApplicationContext()).makeCall(new CloseNut());
    }


    /**
     * Show a dialog in case something happened
     *
     * @param message Message to show in dialog
     */
    public void showErrorDialog(String message) {
        ((TutorialRegisterFragment) mTutorialAdapter.getItem(1)).setMessage(getString(R.string.error_registration_failed));
        // Every error path replaces the page-1 message with the registration-failed text and hides
        // the loading state before the dialog appears.
        showLoading(false);

        // Any exception thrown while building or showing the dialog is caught and ignored, so only
        // the page-1 message changes.
        try {
            SimpleDialogFragment
                    .createBuilder(this, getSupportFragmentManager())
                    .setMessage(message)
                    .setTitle(R.string.error_title)
                    .setCancelable(true)
                    .show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiManager.getInstance(getApplicationContext()).removeApiResultListener(this);
        // mStatusSmsListener is still null here if Next was never tapped, so null is passed in
        // that case.
        SmsManager.getInstance(getApplicationContext()).removeStatusSmsListener(mStatusSmsListener);
    }

    @Override
    public void onApiResult(ApiManager.ApiResult result) {
        // Both failure cases and the no-mobile-data case clear the config, hide the loading state,
        // enable Previous and show an error; other results are ignored.
        switch (result) {
            case SUCCESS:
                onReady();
                break;
            case FAILURE_UNKNOWN:
            case FAILURE_TIMEOUT:
                ConfigManager.getInstance(getApplicationContext()).clearConfig();
                showLoading(false);
                setPreviousEnabled(true);
                showErrorDialog(getString(R.string.error_unknown));
                break;
            case NOT_ON_MOBILE_DATA_CONNECTION:
                showLoading(false);
                ConfigManager.getInstance(getApplicationContext()).clearConfig();
                setPreviousEnabled(true);
                showErrorDialog(getString(R.string.error_not_on_data_network));
                break;
            default:
                break;
        }
    }

    /**
     * The register fragment is page 1 of the adapter, taken from getItem(1).
     */
    private void showLoading(Boolean loading) {
        ((TutorialRegisterFragment) mTutorialAdapter.getItem(1)).showLoading(loading);
    }
}
