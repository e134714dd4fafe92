/*
 * Lets the user change the voicemail PIN. The three fields are checked locally first, then a
 * ChangePinCode call goes through ApiManager, and its result decides between saving the new PIN
 * and showing an error dialog. mIsCalling blocks a second request while one is in flight. Both the
 * call's own listener and onApiResult, which reports transport-level outcomes, clear it. On
 * success the new PIN is written into the stored Config and the activity finishes with
 * RESULT_SUCCESS.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.ChangePinCode;
import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;

import co.selrania.android.serviceprovider.core.ServiceProvider;

public class ChangePasswordActivity extends CoreActivity implements ApiResultListener {

	/**
	 * Repeated once per expected character to build the masked hints in setHint.
	 */
	public static final String HINT_SINGLE = "*";
	/**
	 * Set by onSuccess so the calling screen can tell the PIN changed.
	 */
	public static final int RESULT_SUCCESS = 42;

	private EditText mTxtCurrentPw;
	private EditText mTxtNewPw;
	private EditText mTxtNewPwConfirm;
	private Button mBtnChange;
	private ProgressBar mPgrLoading;
	/**
	 * True from makeCall until either result callback runs; tryChange ignores requests while it is
	 * set.
	 */
	private Boolean mIsCalling = false;

	@Override
	protected void onCreate() {
		setContentView(R.layout.change_password);

		// Views must be looked up before the listeners and hints below use them.
		loadViews();
		loadListeners();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		setHint();
	}

	@Override
	protected void onStart() {
		super.onStart();

		ServiceProvider.get(Analytics.class).trackScreenSettingsChangePassword();
	}

	private void loadViews() {
		mTxtCurrentPw = findViewById(R.id.txt_current_pass);
		mTxtNewPw = findViewById(R.id.txt_new_pass);
		mBtnChange = findViewById(R.id.btn_change);
		mPgrLoading = findViewById(R.id.prg_loading);
		mTxtNewPwConfirm = findViewById(R.id.txt_new_pass_confirm);
	}

	private void loadListeners() {
		// Registers for ApiManager's general results, which arrive in onApiResult.
		ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);

		mBtnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryChange();
			}
		});

		mTxtNewPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the GO action on the new-PIN field submits; other editor actions fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					tryChange();
					return true;
				}

				return false;
			}
		});
	}

	private void tryChange() {
		if (!mIsCalling) {
			showLoading(true);
			clearErrors();

			// On a validation failure the two fields are enabled again and the spinner is hidden.
			// On success they stay disabled until a result arrives.
			if (validateData()) {
				makeCall();
			} else {
				mTxtNewPw.setEnabled(true);
				mTxtCurrentPw.setEnabled(true);
				showLoading(false);
			}
		}
	}

	private void setHint() {
		// The current-PIN hint shows mPwMaxLength stars, for example six stars for a maximum of 6.
		// The new-PIN hints match the length of the stored PIN mPw, so a stored 4-character PIN
		// gives "****".
		int max = ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMaxLength;
		String currentPinHint = "";
		for (int i = 0; i < max; i++) {
			currentPinHint += HINT_SINGLE;
		}

		String newPinHint = "";
		for (int i = 0; i < ConfigManager.getInstance(getApplicationContext()).getConfig().mPw.length(); i++) {
			newPinHint += HINT_SINGLE;
		}

        mTxtCurrentPw.setHint(currentPinHint);
        mTxtNewPw.setHint(newPinHint);
        mTxtNewPwConfirm.setHint(newPinHint);
	}

	private Boolean validateData() {
		// Every check runs, so all empty or mismatched fields get their errors at once instead of
		// only the first.
		Boolean dataOk = true;

		if (TextUtils.isEmpty(mTxtCurrentPw.getText())) {
			dataOk = false;
			mTxtCurrentPw.setError(getString(R.string.error_change_password_password_missing_old));
		}

		if (TextUtils.isEmpty(mTxtNewPw.getText())) {
			dataOk = false;
			mTxtNewPw.setError(getString(R.string.error_change_password_password_missing_new));
		}

        if (TextUtils.isEmpty(mTxtNewPwConfirm.getText())) {
            dataOk = false;
            mTxtNewPwConfirm.setError(getString(R.string.error_change_password_password_missing_new));
        }

        // Compared after trimming, so "1234 " and "1234" count as the same.
        if (!mTxtNewPw.getText().toString().trim().equals(mTxtNewPwConfirm.getText().toString().trim())) {
            dataOk = false;
            mTxtNewPwConfirm.setError(getString(R.string.error_change_password_password_confirm_incorrect));
        }

		// The length rule is checked only when the fields are filled and match, and it reports
		// through a dialog rather than a field error. With a minimum of 4 and a maximum of 6, a
		// 3-digit PIN fails. When the minimum and maximum are equal, the message states the one
		// required length.
		if (dataOk) {
			int length = mTxtNewPw.getText().toString().trim().length();
			if (length < ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMinLength ||
					length > ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMaxLength) {
				dataOk = false;

				String errorString = null;
				if (ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMinLength == ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMaxLength) {
					errorString = String.format(getString(R.string.error_change_password_length_req_same), ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMinLength);
				} else {
					errorString = String.format(getString(R.string.error_change_password_length_req),
							ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMinLength,
							ConfigManager.getInstance(getApplicationContext()).getConfig().mPwMaxLength);
				}

				showErrorDialog(errorString);
			}
		}

		return dataOk;
	}

	private void makeCall() {
		// Set before the request goes out, so taps made during the call are ignored.
		mIsCalling = true;

		ChangePinCode call= new ChangePinCode();
		// Trimmed values are sent, matching the trimmed comparison in validateData.
		call.setOldPass(mTxtCurrentPw.getText().toString().trim());
		call.setNewPass(mTxtNewPw.getText().toString().trim());
		call.setOnPassChangedListener(new ChangePinCode.OnPassChangedListener() {
			@Override
			public void onPassChanged(final ChangePinCode.ChangePasswordResult result) {
				// Results are handed to the UI thread before any view is touched.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mIsCalling = false;
						switch (result) {
							case SUCCESS:
								ServiceProvider.get(Analytics.class).trackChangePassword();
								// Reads the new PIN from the field again; the field is still
								// disabled, so it holds what was sent.
								onSuccess(mTxtNewPw.getText().toString().trim());
								break;
							// Each failure result enables the form again through onError and also
							// files an ErrorManager report of the matching type.
							case WEAK:
								onError(getString(R.string.error_change_password_too_weak));
								ErrorManager.getInstance(ChangePasswordActivity.this).reportError(ErrorManager.ErrorType.PIN_TOO_WEAK);
								break;
							case MISMATCH:
								onError(getString(R.string.error_change_password_mismatch));
								ErrorManager.getInstance(ChangePasswordActivity.this).reportError(ErrorManager.ErrorType.PIN_INCORRECT);
								break;
							case ILLEGAL_CHARS:
								onError(getString(R.string.error_change_password_illegal_chars));
								ErrorManager.getInstance(ChangePasswordActivity.this).reportError(ErrorManager.ErrorType.PIN_INVALID_CHARS);
								break;
							case SYSTEM_ERROR:
								onError(getString(R.string.error_change_password_system_error_or_weak));
								ErrorManager.getInstance(ChangePasswordActivity.this).reportError(ErrorManager.ErrorType.PIN_SYSTEM_ERROR_OR_TOO_WEAK);
								break;
						}
					}
				});
			}
		});
		ApiManager.getInstance(getApplicationContext()).makeCall(call);
	}

	private void clearErrors() {
		mTxtNewPw.setError(null);
		mTxtCurrentPw.setError(null);
		mTxtNewPwConfirm.setError(null);
	}

	/**
	 * Only the current and new PIN fields are toggled; the confirm field stays editable. The
	 * button and spinner swap places, so the button cannot be tapped while loading.
	 */
	private void showLoading(Boolean on) {
		if (on) {
			mTxtNewPw.setEnabled(false);
			mTxtCurrentPw.setEnabled(false);

			mPgrLoading.setVisibility(View.VISIBLE);
			mBtnChange.setVisibility(View.GONE);
		} else {
			mTxtNewPw.setEnabled(true);
			mTxtCurrentPw.setEnabled(true);

			mPgrLoading.setVisibility(View.GONE);
			mBtnChange.setVisibility(View.VISIBLE);
		}
	}

	private void showErrorDialog(String content) {
		// Any failure while building or showing the dialog is logged and swallowed, so it never
		// ends the screen.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(content)
					.setTitle(R.string.error_title);

			builder.show();
		} catch (Exception ex) {
			DebugLogger.getInstance(this).log("obravia_vvm", ex.getMessage());

			ex.printStackTrace();
		}
	}

	private void onSuccess(String newPass) {
		// Stores the new PIN in the shared Config so later hints and calls see it, then closes
		// with RESULT_SUCCESS.
		Config config = ConfigManager.getInstance(getApplicationContext()).getConfig();
		config.mPw = newPass;
		ConfigManager.getInstance(getApplicationContext()).updateConfig(config);

		setResult(RESULT_SUCCESS);
		finish();
	}

	private void onError(String errorMessage) {
		showLoading(false);
		showErrorDialog(errorMessage);
	}

	// ApiResultListener implementation
	@Override
	public void onApiResult(ApiManager.ApiResult result) {
		// Transport-level outcomes clear the in-flight flag and restore the form; result values
		// not listed in the switch show no dialog.
		mIsCalling = false;

		showLoading(false);

		switch (result) {
			case FAILURE_UNKNOWN:
				showErrorDialog(getString(R.string.error_unknown));
				break;
			case FAILURE_TIMEOUT:
				showErrorDialog(getString(R.string.error_timeout));
				break;
			case NOT_ON_MOBILE_DATA_CONNECTION:
				showErrorDialog(getString(R.string.error_not_on_data_network));
				break;
			case AUTHENTICATION_BLOCKED:
				showErrorDialog(getString(R.string.error_authentication_blocked));
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Up navigation returns to the dashboard. CLEAR_TOP removes the activities stacked
			// above an existing dashboard instead of adding another one.
			Intent i = new Intent(this, DashboardActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
