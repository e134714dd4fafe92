/*
 * Hosts the voicemail dashboard, with a toolbar, a two-tab pager of voicemail lists, a progress
 * bar and an undo bar, and ties server syncing to the activity lifecycle. On start, and again when
 * the undo bar is dismissed, it pushes locally changed voicemails and greetings and starts pending
 * downloads. It does so only when the inherited blocked flag is off, the stored IMSI matches the
 * device, the SMS manager accepts the customer and settings are enabled. Pause pushes the changes
 * under the same checks minus the IMSI one. API results and status SMS arrive through listeners
 * registered in onCreate and removed in onDestroy, and become loader changes, list refreshes or
 * error dialogs.
 */
package be.obravia.kpng.visualvoicemail.dashboard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.BadgeUtil;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.util.UndoBarController;
import be.obravia.kpng.visualvoicemail.activity.util.UndoParcelable;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.DeviceUtils;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.NotificationManagerWrapper;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.Scheduler;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.permissions.Permissions;
import be.obravia.kpng.visualvoicemail.settings.SettingsActivity;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import co.selrania.android.serviceprovider.core.ServiceProvider;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.material.tabs.TabLayout;
import com.tbruyelle.rxpermissions2.RxPermissions;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class DashboardActivity extends CoreActivity implements ApiResultListener,
	StatusSmsReceivedListener, UndoBarController.UndoListener, ISimpleDialogListener {

	/**
	 * True from onResume until onPause; showErrorDialog shows nothing while it is false, so errors
	 * reported in the background only hide the loader.
	 */
	private boolean mIsVisible = false;

	/**
	 * Request codes that tell the button callbacks which dialog was answered: the new-user
	 * AlertDialog passes this one itself, the APN dialog sets the other on its builder.
	 */
	private static final int REQUEST_NEW_USER = 1;
	private static final int REQUEST_APN = 2;
	/**
	 * Intent extra holding a string list of deleted voicemail ids; onNewIntent turns it into the
	 * undo bar.
	 */
	public static final String KEY_DELETED = "deleted";

	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private ProgressBar mProgressbar;
	private VoiceMailRepo mVoiceMailRepo;
	/**
	 * Last dialog from showErrorDialog or showNotOnMobileConnectionDialog, kept so a new error
	 * replaces the old one and Ignore can dismiss the APN dialog.
	 */
	private DialogFragment mDialogFragment;
	private UndoBarController mUndoController;
	private DashboardAdapter mAdapter;
	private GreetingsRepo mGreetingsRepo;

	@Override
	protected void onCreate() {
		// Repos must be set before initActionBar, because addTabs calls updateNewTabCount, which
		// reads mVoiceMailRepo.
		mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(this).getRepository(VoiceMail.class);
		mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB(this).getRepository(Greeting.class);
		setContentView(R.layout.dashboard_activity_dashboard);
		// Views are looked up before initActionBar, which wires mViewPager and mTabLayout and
		// hides the progress bar through checkIfCalling paths later.
		mProgressbar = findViewById(R.id.progressbar);
		mTabLayout = findViewById(R.id.tabLayout);
		mViewPager = findViewById(R.id.pager);
		initActionBar();
		setListeners();
		// Created last; onStart checks it for null before asking whether the bar is visible.
		mUndoController = new UndoBarController(findViewById(R.id.undobar), this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// workaround for platform bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Crouton.cancelAllCroutons();
		// Unregisters the listeners added in setListeners, so the shared managers stop calling
		// into this finished activity.
		ApiManager.getInstance(getApplicationContext()).removeApiResultListener(this);
		SmsManager.getInstance(getApplicationContext()).removeStatusSmsListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsVisible = false;
		// On leaving, local edits are pushed if the customer is accepted and not blocked; unlike
		// onStart there is no IMSI check here.
		if (SmsManager.getInstance(getApplicationContext()).isCorrectCustomer() && !blocked) {
			if (SettingsManager.getInstance(getApplicationContext()).isEnabled()) {
				syncDirtyVoiceMails();
				syncDirtyGreetings();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!blocked) {
			if (!isNewUser()) {
				if (SmsManager.getInstance(getApplicationContext()).isCorrectCustomer()) {
					if (SettingsManager.getInstance(getApplicationContext()).isEnabled()) {
						// Skips the sync while the undo bar is showing; onDismissUndo runs the
						// same three steps once the bar is gone.
						if (mUndoController == null || !mUndoController.isVisible()) {
							syncDirtyVoiceMails();
							syncDirtyGreetings();
							checkForMessages();
						}
					}
				} else {
					showErrorDialog(getString(R.string.error_subscriber_unknown));
				}
			} else {
				// The device IMSI differs from the stored one, so the user is offered a reset
				// instead of a sync.
				showNewUserDialog();
			}
		}
		// Runs outside the blocked check, and only on API 23 and up, where runtime permissions and
		// checkSelfPermission exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void checkPermissions() {
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
				&& !Permissions.hasAskedContactsPermission(this)) {
			// The asked flag is stored before the request, so the contacts prompt is shown at most
			// once, whatever the answer.
			Permissions.askedContactsPermission(this);
			new RxPermissions(this).request(Manifest.permission.READ_CONTACTS).subscribeWith(new Observer<Boolean>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onNext(Boolean granted) {
					// After a grant, the All and New lists are refreshed; the adapter may not
					// exist yet, hence the null check.
					if (granted) {
						if (mAdapter != null) {
							mAdapter.getAllFragment().refreshList();
							mAdapter.getNewFragment().refreshList();
						}
					}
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

	@Override
	protected void onResume() {
		super.onResume();
		mIsVisible = true;
		if (!blocked) {
			// The loader mirrors whether an API call is running, and the tab count is reread
			// because voicemails may have changed while away.
			checkIfCalling();
			NotificationManagerWrapper.getInstance(this).hideNotification();
			updateNewTabCount();
		}
	}

	/**
	 * Reads the count of new voicemails, gives it to the adapter for the title of tab 1, the New
	 * tab, rewrites that tab's text and sets the launcher badge to the same count cast to int.
	 */
	public void updateNewTabCount() {
		long countNewVoicemails = mVoiceMailRepo.getNewVoiceMailCount();
		mAdapter.setNewCount(countNewVoicemails);
		TabLayout.Tab tab = mTabLayout.getTabAt(1);
		if (tab != null) {
			tab.setText(mAdapter.getNewTabText());
		}
		BadgeUtil.showBadge(getApplicationContext(), (int) mVoiceMailRepo.getNewVoiceMailCount());
	}

	public void checkIfCalling() {
		if (ApiManager.getInstance(getApplicationContext()).isCalling()) {
			showLoading(true);
		} else {
			showLoading(false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra(KEY_DELETED)) {
			// The deleted ids delivered to this running instance are offered for undo.
			showUndo(intent.getExtras().getStringArrayList(KEY_DELETED));
			intent.getExtras().remove(KEY_DELETED);
		}
	}

	private void setListeners() {
		// Paired with the removals in onDestroy.
		ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);
		SmsManager.getInstance(getApplicationContext()).addStatusSmsListener(this);
	}

	private void debug() {
		for (int x = 0; x < 30; x++) {
			SmsManager.getInstance(this).onMessageReceived("SYNC:ev=NM;id=301" + x + ";c=6;t=v;s=34346543654;dt=10/08/2013 22:09  +0100;l=2");
		}
	}

	/**
	 * Only issues an API call when the repo reports dirty rows; the outcome comes back through
	 * onApiResult.
	 */
	private void syncDirtyVoiceMails() {
		if (mVoiceMailRepo.hasDirtyVoiceMails()) {
			ApiManager.getInstance(getApplicationContext()).makeCall(new UpdateDirtyVoicemails());
		}
	}

	private void syncDirtyGreetings() {
		if (mGreetingsRepo.hasDirtyGreetings()) {
			ApiManager.getInstance(getApplicationContext()).makeCall(new UpdateDirtyGreetingsCall());
		}
	}

	private void showLoading(Boolean loading) {
		DebugLogger.getInstance(this).log("obravia_vvm", "setting loader to " + loading);
		// GONE rather than INVISIBLE, so the bar takes no layout space when idle.
		mProgressbar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the loader and starts a greeting download and/or a scheduled voicemail download for
	 * each flag the preferences report as pending; the loader is cleared later when an API result
	 * runs checkIfCalling or an error dialog.
	 */
	public void checkForMessages() {
		if (PreferencesManager.getInstance(getApplicationContext()).hasToSyncGreetings() ||
				PreferencesManager.getInstance(getApplicationContext()).hasToSyncVoiceMails()) {
			showLoading(true);
			if (PreferencesManager.getInstance(getApplicationContext()).hasToSyncGreetings()) {
				SmsManager.getInstance(getApplicationContext()).downloadGreetings();
			}
			if (PreferencesManager.getInstance(getApplicationContext()).hasToSyncVoiceMails()) {
				Scheduler.getInstance(getApplicationContext()).scheduleDownloadMessages(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.all, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void initActionBar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Empty title so only the logo shows in the toolbar.
		getSupportActionBar().setTitle("");
		toolbar.setLogo(R.drawable.logo_small);
		addTabs();
	}

	private void addTabs() {
		mAdapter = new DashboardAdapter(this, getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mTabLayout.setupWithViewPager(mViewPager);
		// Called after setupWithViewPager because the tabs exist only then; before it getTabAt(1)
		// would return null.
		updateNewTabCount();

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Position 0 is the All tab and 1 the New tab; any other position is not tracked.
				if (position == 0) {
					ServiceProvider.get(Analytics.class).trackScreenMessagesAll();
				} else if (position == 1) {
					ServiceProvider.get(Analytics.class).trackScreenMessagesNew();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_edit_messages:
				// Edit mode applies only to the list on the tab currently shown.
				getLastSelectedFragment().enableEditMode();
				ServiceProvider.get(Analytics.class).trackScreenMessagesEdit();
				break;
			case R.id.action_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@NonNull
	private VoiceMailListFragment getLastSelectedFragment() {
		// Asks the adapter for the fragment at the pager's current index.
		return mAdapter.getItem(mViewPager.getCurrentItem());
	}

	@Override
	public void onApiResult(ApiManager.ApiResult result) {
		// The visible list sees the result first, then the loader is updated; result values not in
		// the switch get no further handling.
		getLastSelectedFragment().onApiResult(result);
		checkIfCalling();
		switch (result) {
			case SUCCESS:
				// A full-mailbox check only follows successful calls.
				checkFullMailbox();
				break;
			case FAILURE_UNKNOWN:
				getLastSelectedFragment().refreshList();
				showErrorDialog(getString(R.string.error_unknown));
				break;
			case FAILURE_TIMEOUT:
				getLastSelectedFragment().refreshList();
				showErrorDialog(getString(R.string.error_timeout));
				break;
			case NOT_ON_MOBILE_DATA_CONNECTION:
				showNotOnMobileConnectionDialog();
				break;
			case AUTHENTICATION_BLOCKED:
				showErrorDialog(getString(R.string.error_authentication_blocked));
				break;
		}
	}

	private void showErrorDialog(String text) {
		// Dialogs only while in the foreground, but the loader is hidden in every case.
		if (mIsVisible) {
			try {
				// Dismisses the previous dialog so errors never stack.
				if (mDialogFragment != null) {
					mDialogFragment.dismiss();
				}
				mDialogFragment = SimpleDialogFragment.createBuilder(this,
						getSupportFragmentManager()).setMessage(text).setTitle(R.string.error_title).
						setCancelable(true).show();
			} catch (Exception e) {
				DebugLogger.getInstance(this).log("obravia_vvm", e.getMessage());
				e.printStackTrace();
			}
		}
		showLoading(false);
	}

	private void showNotOnMobileConnectionDialog() {
		try {
			// Unlike showErrorDialog, no visibility check and no dismissal of the previous dialog;
			// REQUEST_APN routes its Resolve and Ignore buttons.
			mDialogFragment = SimpleDialogFragment.createBuilder(this,
					getSupportFragmentManager()).setMessage(R.string.error_not_on_data_network).
					setTitle(R.string.error_title).setPositiveButtonText(R.string.Resolve)
					.setNegativeButtonText(R.string.Ignore).setRequestCode(REQUEST_APN).show();
		} catch (Exception e) {
		}
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Replaces whatever animations are requested with 0, 0, so any such call on this activity
		// runs without animation.
		super.overridePendingTransition(0, 0);
	}

	@Override
	public void onStatusSmsReceived(StatusSms statusSms) {
		// Only unknown and blocked subscribers produce a dialog; other statuses are ignored.
		switch (statusSms.mSubscriberStatus) {
			case SUBSCRIBER_UNKNOWN:
				showErrorDialog(getString(R.string.error_subscriber_unknown));
				break;
			case SUBSCRIBER_BLOCKED:
				showErrorDialog(getString(R.string.error_subscriber_blocked));
				break;
		}
	}

	public Boolean isNewUser() {
		// Returns false only when the IMSI saved in preferences equals the one read from the
		// device; any difference counts as a new user.
		if (PreferencesManager.getInstance(getApplicationContext()).getImsi().equals(DeviceUtils.getImsi(this))) {
			return false;
		}
		return true;
	}

	private void showNewUserDialog() {
		// Confirmation is asked only when voicemails are stored locally; with none there is
		// nothing to lose, so the reset runs at once.
		if (mVoiceMailRepo.getAllUids().size() > 0) {
			new AlertDialog.Builder(this).setMessage(R.string.error_new_user_delete).setTitle(R.string.error_new_user_title).
					setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onPositiveButtonClicked(REQUEST_NEW_USER);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onNegativeButtonClicked(REQUEST_NEW_USER);
				}
			}).
							show();
		} else {
			loginNewUser();
		}
	}

	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == REQUEST_NEW_USER) {
			loginNewUser();
		} else if (requestCode == REQUEST_APN) {
			// Opens the system APN settings in a new task so the user can repair mobile data
			// access.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Settings.ACTION_APN_SETTINGS);
			startActivity(intent);
		}
	}

	public void onNegativeButtonClicked(int requestCode) {
		// Ignore dismisses the APN dialog; No on the new-user dialog does nothing, so the old data
		// stays.
		if (requestCode == REQUEST_APN) {
			if (mDialogFragment != null) {
				mDialogFragment.dismiss();
			}
		}
	}

	public void onNeutralButtonClicked(int requestCode) {
	}

	private void loginNewUser() {
		// Clears config, settings and preferences, then deletes each voicemail's audio file before
		// the rows, since file names come from the rows.
		ConfigManager.getInstance(getApplicationContext()).clearConfig();
		SettingsManager.getInstance(getApplicationContext()).clear();
		PreferencesManager.getInstance(getApplicationContext()).clear();
		for (VoiceMail voiceMail : mVoiceMailRepo.findAll()) {
			FileStorage.getFile(voiceMail.getFileName(this)).delete();
		}
		mVoiceMailRepo.deleteAll();
		startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
		// Finishing removes the dashboard, so Back from the tutorial does not return to stale
		// data.
		finish();
	}

	private void checkFullMailbox() {
		long countNotRemoved = mVoiceMailRepo.getNotDeletedVoiceMailCount();
		DebugLogger.getInstance(this).log("obravia_vvm", "inbox count :" + countNotRemoved);
		// Threshold of 30 not-deleted voicemails: 30 shows the full-mailbox error, 29 does not.
		if (countNotRemoved >= 30) {
			showErrorDialog(getString(R.string.error_mailbox_full));
		}
	}

	public void showUndo(List<String> deletedCalls) {
		// Singular text for exactly one id, plural otherwise; with 3 ids the plural string gets
		// "3".
		String message = String.format(deletedCalls.size() == 1 ?
				getString(R.string.undo_message) : getString(R.string.undo_messages), "" + deletedCalls.size());
		UndoParcelable item = new UndoParcelable();
		// The ids travel in the parcelable so onUndo can restore them.
		item.setDeletedIds(deletedCalls.toArray(new String[deletedCalls.size()]));
		mUndoController.showUndoBar(false, message, item);
	}

	@Override
	public void onUndo(Parcelable parcelable) {
		UndoParcelable undoItem = (UndoParcelable) parcelable;
		// Restores the stored ids in the repo, then redraws the visible list.
		if (undoItem != null) {
			mVoiceMailRepo.undoVoiceMails(undoItem.getDeletedIds());
			getLastSelectedFragment().refreshList();
		}
	}

	@Override
	public void onDismissUndo() {
		// Same gate as onStart, so the sync skipped while the bar was showing now runs.
		if (!blocked) {
			if (!isNewUser()) {
				if (SmsManager.getInstance(getApplicationContext()).isCorrectCustomer()) {
					if (SettingsManager.getInstance(getApplicationContext()).isEnabled()) {
						syncDirtyVoiceMails();
						syncDirtyGreetings();
						checkForMessages();
					}
				}
			}
		}
	}
}
