/*
 * Lets the user browse voicemail greetings page by page, add short or long ones, delete them and
 * choose which one is active, while managing the call speaker and volume during playback. A
 * ViewPager fed by GreetingsAdapter's cursor shows one GreetingsFragment per greeting, and
 * refresh() reloads that cursor after every database change. Speaker state and volume are captured
 * in onResume, changed by setSpeaker while the screen is open, and put back in onPause. Adding
 * goes through a two-button dialog whose answers arrive in the ISimpleDialogListener callbacks.
 * Deleting and selecting mark rows in GreetingsRepo and then start an UpdateDirtyGreetingsCall to
 * sync them.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.util.GreetingsAdapter;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.greetings.GreetingsFragment;

import co.selrania.android.media.audio.AudioUtils;
import co.selrania.android.serviceprovider.core.ServiceProvider;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class GreetingsActivity extends CoreActivity implements ISimpleDialogListener {

    private static final String TAG = "obravia_vvm";

    /**
     * Kept so onAddPressed can tell whether the add dialog is already showing and avoid opening a
     * second one.
     */
    private Fragment mAddDialog;
    private DialogFragment mUploadingDialog;

    /**
     * Page that was selected before the current one, so onPageSelected can stop playback or
     * recording on the page being left.
     */
    private int mPagerLastPos = 0;
    private GreetingsRepo mGreetingsRepo;
    /**
     * Speaker state captured in onResume and restored in onPause, whatever the user toggled in
     * between.
     */
    private Boolean mIsOriginalSpeakerOn = false;
    private Boolean mIsSpeakerOn = false;
    /**
     * mInitialVolume is the call-stream volume when the screen resumed, restored on pause.
     * mVoicemailVolume is the non-speaker volume to fall back to when the speaker is switched off.
     */
    private int mVoicemailVolume, mInitialVolume;
    /**
     * False only while refresh() is rebuilding the pager; read through isDoneLoading().
     */
    private Boolean mIsDoneLoading = true;

    private ViewPager mViewPager;
    private LinearLayout mLinEmpty;
    private PagerTitleStrip mTitleStrip;
    private Button mBtnSave;
    private GreetingsAdapter mAdapter;

    /**
     * Null until onCreateOptionsMenu runs, so checkSelected must check it before use.
     */
    private MenuItem deleteItem;

    @Override
    protected void onCreate() {

        setContentView(R.layout.greetings_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB(this).getRepository(Greeting.class);
        mAdapter = new GreetingsAdapter(this, getSupportFragmentManager());
        mViewPager = findViewById(R.id.greetings_pager);
        mViewPager.setAdapter(mAdapter);
        mTitleStrip = findViewById(R.id.pager_title_strip);
        mLinEmpty = findViewById(R.id.rel_greetings_empty);
        mBtnSave = findViewById(R.id.btn_save);

        checkEmpty();
        setListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // if were in demo - dont trigger listeners
        if (!blocked) {

            mIsSpeakerOn = AudioUtils.isSpeakerOn(this);
            mIsOriginalSpeakerOn = mIsSpeakerOn;

            // get volume (if exists)
            mVoicemailVolume = getSharedPreferences("settings", MODE_PRIVATE).getInt("voicemail_volume", -1);
            // Stored value -1 means nothing has been saved yet. For example, a current volume of 4
            // with no stored value gives both fields 4.
            mInitialVolume = AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL);

            // no custom volume set :)
            if (mVoicemailVolume == -1) {
                mVoicemailVolume = mInitialVolume;
            }

            // Reapplies the current speaker state. If the speaker is already on, setSpeaker
            // overwrites mVoicemailVolume with the live volume before raising it to the maximum.
            setSpeaker(mIsSpeakerOn);
            checkCurrentFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel all croutons
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save speaker volume for later
        if (mIsSpeakerOn) {
            // While the speaker is on, the live volume has been forced to the maximum, so the
            // saved pre-speaker volume is stored instead.
            getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("voicemail_volume", mVoicemailVolume)
                    .commit();
        } else {
            getSharedPreferences("settings", MODE_PRIVATE).edit()
                    .putInt("voicemail_volume", AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL)).commit();
        }

        // release solo mode of the voice call stream
        AudioUtils.setStreamSolo(this, AudioManager.STREAM_VOICE_CALL, false);

        // demo - dont trigger listeners
        if (!blocked) {

            // try to stop recorder / player
            tryStopMediaPlayerRecorder(mPagerLastPos);

            // set speaker to original state
            AudioUtils.setSpeakerOn(this, mIsOriginalSpeakerOn, AudioManager.STREAM_VOICE_CALL);
            if (AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL) != mInitialVolume) {
                AudioUtils.setVolume(this, AudioManager.STREAM_VOICE_CALL, mInitialVolume);
            }

        }

    }

    private void setListeners() {

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // mPagerLastPos still holds the old page here, so stopping must come before it is
                // updated on the last line.
                tryStopMediaPlayerRecorder(mPagerLastPos);
                updateFragment(position);
                checkCurrentFragment();
                checkSelected();

                mPagerLastPos = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // INTENTIONALLY LEFT EMPTY
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // INTENTIONALLY LEFT EMPTY
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectGreeting();
            }
        });

    }

    /**
     * Hides the delete action when the greeting on the current page is the selected one, matching
     * onDeletePressed, which will not delete a selected greeting. If the row has no matching
     * Greeting, delete stays visible.
     */
    private void checkSelected() {

        if (deleteItem != null) {
            Cursor myCursor = mAdapter.getCursor();
            if (myCursor.moveToPosition(mViewPager.getCurrentItem())) {
                String id = myCursor.getString(myCursor.getColumnIndex("_id"));
                Greeting g = mGreetingsRepo.findById(id);
                if (g != null) {
                    if (g.IsSelected()) {
                        deleteItem.setVisible(false);
                    } else {
                        deleteItem.setVisible(true);
                    }
                } else {
                    deleteItem.setVisible(true);
                }
            }

        }

    }

    /**
     * Try to stop the media recorder/player in the given greeting fragment at
     * index
     *
     * @param index position of the greeting fragment
     */
    private void tryStopMediaPlayerRecorder(int index) {

        GreetingsFragment fragment = findFragment(index);

        if (fragment != null) {
            DebugLogger.getInstance(GreetingsActivity.this).log(TAG, "Found the greeting fragment, stopping");
            fragment.stop();
        } else {
            DebugLogger.getInstance(GreetingsActivity.this).log(TAG, "Greeting fragment not found ...");
        }

    }

    /**
     * Pushes the current speaker state into the fragment at index, if it exists, and returns that
     * fragment or null.
     */
    private GreetingsFragment updateFragment(int index) {

        GreetingsFragment fragment = findFragment(index);
        if (fragment != null) {
            fragment.enableSpeaker(mIsSpeakerOn);
        }
        return fragment;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.greetings, menu);
        deleteItem = menu.findItem(R.id.action_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onHomePressed();

        } else if (item.getItemId() == R.id.action_add) {
            onAddPressed();

        } else if (item.getItemId() == R.id.action_delete) {
            onDeletePressed();

        }

        // Handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ServiceProvider.get(Analytics.class).trackScreenSettingsGreetings();
    }

    private void onHomePressed() {

        Intent myIntent = new Intent(this, DashboardActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TOP returns to an existing dashboard in the back stack instead of stacking a new
        // one, and finish() removes this screen.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();

    }

    private void onAddPressed() {
        // The chosen button comes back through onPositiveButtonClicked (long) or
        // onNegativeButtonClicked (short).
        if (mAddDialog == null || !mAddDialog.isVisible()) {

            mAddDialog = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(getString(R.string.change_greetings_add_desc))
                    .setTitle(R.string.change_greetings_add_title)
                    .setNegativeButtonText(R.string.change_greetings_add_short)
                    .setPositiveButtonText(R.string.change_greetings_add_long).show();
        }
    }

    /**
     * Soft delete: the row is flagged deleted and dirty rather than removed, and the sync call
     * sends the change to the server. The pager is refreshed even when no Greeting matched the
     * row.
     */
    private void onDeletePressed() {
        Cursor myCursor = mAdapter.getCursor();
        if (myCursor.moveToPosition(mViewPager.getCurrentItem())) {
            String id = myCursor.getString(myCursor.getColumnIndex("_id"));
            Greeting g = mGreetingsRepo.findById(id);
            if (g != null) {
                if (!g.IsSelected()) {
                    g.setIsDirty(true);
                    g.setIsDeleted(true);
                    mGreetingsRepo.update(g);

                    UpdateDirtyGreetingsCall myCall = new UpdateDirtyGreetingsCall();
                    ApiManager.getInstance(this).makeCall(myCall);
                }
            }
            refresh();
        }
    }

    /**
     * The id argument is not read. Setting the spacing to its own value makes the strip lay out
     * again, and invalidate() redraws it, so changed titles appear.
     */
    public void updateTitle(String id) {

        mTitleStrip.setTextSpacing(mTitleStrip.getTextSpacing());
        mTitleStrip.invalidate();

    }

	/* DIALOG INTERFACE */

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        Greeting model = new Greeting();
        model.setType(Greeting.GreetingType.SHORT);
        int count = getGreetingCount();
        // Default name takes the running counter, then stores the next value. For example, a
        // stored count of 3 gives the name suffix " 3" and saves 4. The new page is the last one,
        // so the pager moves to count - 1.
        model.setName(getString(R.string.change_greetings_default_name_2) + " " + count);
        setGreetingCount(count + 1);
        mGreetingsRepo.add(model);
        refresh();
        moveToPosition(mAdapter.getCount() - 1);
    }

    /**
     * No neutral button is set on the add dialog, so there is nothing to handle.
     */
    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        Greeting model = new Greeting();
        int count = getGreetingCount();
        model.setName(getString(R.string.change_greetings_default_name) + " " + count);
        setGreetingCount(count + 1);
        model.setType(Greeting.GreetingType.LONG);
        mGreetingsRepo.add(model);
        refresh();
        moveToPosition(mAdapter.getCount() - 1);
    }

	/* DATA HANDLING */

    private void setGreetingCount(int count) {
        getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("greeting_count", count).commit();
    }

    private int getGreetingCount() {
        // Counter defaults to 1; refresh() resets it to 1 once no greetings remain.
        return getSharedPreferences("settings", MODE_PRIVATE).getInt("greeting_count", 1);
    }

    /**
     * Re-setting the adapter after updating its cursor rebuilds every page from fresh data. The
     * previous position is then restored: with 3 pages and position 2, 3 >= 2 moves to 2. The else
     * branch runs only when there are fewer pages than the old index and at least one page.
     */
    private void refresh() {
        mIsDoneLoading = false;

        int pagerpos = mViewPager.getCurrentItem();
        mAdapter.updateCursor();
        mViewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        if (mAdapter.getCount() >= pagerpos) {
            moveToPosition(pagerpos);
        } else if (mAdapter.getCount() > 0 && mAdapter.getCount() < pagerpos) {
            moveToPosition(mAdapter.getCount() - 1);
        }

        checkCurrentFragment();
        checkEmpty();
        mIsDoneLoading = true;
        if (mAdapter.getCount() == 0) {
            setGreetingCount(1);
        }
    }

    /**
     * Shows the empty-state layout when the adapter has no pages; otherwise updates the save
     * button for the current page.
     */
    private void checkEmpty() {
        if (mAdapter.getCount() == 0) {
            mLinEmpty.setVisibility(View.VISIBLE);
        } else {
            mLinEmpty.setVisibility(View.GONE);
            checkCurrentFragment();
        }
    }

    private void moveToPosition(int position) {
        mViewPager.setCurrentItem(position, true);
    }

    private GreetingsFragment findFragment(int position) {
        return (GreetingsFragment) mAdapter.getGreetingsFragment(position);
    }

	/* SPEAKER HANDLING */

    public void toggleSpeaker() {
        mIsSpeakerOn = !mIsSpeakerOn;
        setSpeaker(mIsSpeakerOn);
    }

    private void setSpeaker(Boolean enable) {
        AudioUtils.setSpeakerOn(this, enable, AudioManager.STREAM_VOICE_CALL);

        if (enable) {
            // Saves the live volume before forcing the maximum, so switching the speaker off later
            // can restore it.
            mVoicemailVolume = AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL);
            AudioUtils.setVolume(this, AudioManager.STREAM_VOICE_CALL,
                    AudioUtils.getMaxStreamVolume(this, AudioManager.STREAM_VOICE_CALL));

        } else {
            AudioUtils.setVolume(this, AudioManager.STREAM_VOICE_CALL, mVoicemailVolume);

        }

        GreetingsFragment currentFragment = findFragment(mViewPager.getCurrentItem());
        if (currentFragment != null) {
            currentFragment.enableSpeaker(enable);
        }
    }

    public Boolean isDoneLoading() {
        return mIsDoneLoading;
    }

    /**
     * A null greeting leaves the save button disabled with the plain save label.
     */
    public void checkEnableGreeting(Greeting model) {

        if (model != null) {

            enableSetAsGreeting(model.canBeEnabled(this), model.IsSelected());

        } else {

            enableSetAsGreeting(false, false);
        }

    }

    public void checkCurrentFragment() {
        DebugLogger.getInstance(this).log(TAG, "Current viewpager pos : " + mViewPager.getCurrentItem());
        GreetingsFragment currentFragment = findFragment(mViewPager.getCurrentItem());
        if (currentFragment != null) {

            checkEnableGreeting(currentFragment.getGreeting());

        }

    }

    /**
     * The label depends only on isSelected and the enabled state only on enable, so a selected
     * greeting can show the activated label while the button is still enabled.
     */
    public void enableSetAsGreeting(Boolean enable, Boolean isSelected) {
        if (isSelected) {
            mBtnSave.setText(R.string.change_greetings_activated);
        } else {
            mBtnSave.setText(R.string.change_greetings_save);
        }
        mBtnSave.setEnabled(enable);
    }

    /**
     * Marks the current page's greeting in the repository, shows a progress dialog, and uploads
     * the change; the callback dismisses the dialog, reports the result and refreshes. Nothing
     * happens when there is no fragment or greeting.
     */
    private void selectGreeting() {

        /* FIRST MARK THE DIRTY GREETING AS THE SELECTED ONE ;) */
        GreetingsFragment currentFragment = findFragment(mViewPager.getCurrentItem());
        GreetingsRepo myRepo = (GreetingsRepo) DatabaseManager.getDefaultDB(this).getRepository(Greeting.class);
        if (currentFragment != null) {

            final Greeting g = currentFragment.getGreeting();

            if (g != null) {
                myRepo.markGreeting(g);
                mUploadingDialog = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .setTitle(R.string.change_greetings_upload_title)
                        .setMessage(R.string.change_greetings_upload_message).show();
                UpdateDirtyGreetingsCall myCall = new UpdateDirtyGreetingsCall();
                myCall.setCompleteListener(new UpdateDirtyGreetingsCall.onCompleteListener() {

                    @Override
                    public void onCompleted(final Boolean result) {
                        // UI work is posted to the main thread because the completion listener's
                        // thread is not fixed here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    mUploadingDialog.dismiss();
                                    if (result) {
                                        ServiceProvider.get(Analytics.class).trackChangeGreeting(true);
                                        Crouton.showText(GreetingsActivity.this, R.string.change_greetings_success,
                                                Style.CONFIRM);
                                    } else {
                                        ServiceProvider.get(Analytics.class).trackChangeGreeting(false);
                                        Crouton.showText(GreetingsActivity.this, R.string.change_greetings_failed,
                                                Style.ALERT);
                                    }
                                    refresh();
                                } catch (Exception e) {
                                    DebugLogger.getInstance(GreetingsActivity.this).log(TAG, e.getMessage());
                                }
                            }

                        });

                    }
                });
                ApiManager.getInstance(this).makeCall(myCall);

            }
        }
    }

}
