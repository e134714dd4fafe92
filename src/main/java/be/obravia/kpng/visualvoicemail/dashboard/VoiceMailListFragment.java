/*
 * Shows voicemails from a cursor that a subclass supplies, with an empty-state panel, a roaming
 * banner, a multi-select edit mode driven by a contextual action bar, and delete and share
 * actions. The views and adapter are built in onCreateView, so refreshList and updateEmptyView can
 * only work after that. While the fragment is resumed it is registered with the voicemail
 * repository. Repository change callbacks are posted to the UI thread, where refreshList rebinds
 * the adapter to a fresh cursor. Refreshing is skipped while the repository reports undo
 * voicemails. The host activity is cast to DashboardActivity throughout.
 */
package be.obravia.kpng.visualvoicemail.dashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.activity.util.VoiceMailAdapter;
import be.obravia.kpng.visualvoicemail.activity.util.VoiceMailToggledListener;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.CoreFragment;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailsUpdatedListener;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses decide which voicemails appear by implementing getCursor.
 */
public abstract class VoiceMailListFragment extends CoreFragment implements VoiceMailsUpdatedListener {

    /**
     * Created in initData during onCreateView and used by almost every other method, so it is null
     * until the view exists.
     */
    private VoiceMailAdapter mAdapter;

    private ListView mLstMessages;
    private LinearLayout mLinEmptyText;
    private VoiceMailRepo mVoiceMailRepo;
    /**
     * The working selection lives in the adapter's getSelectedItems list; this list only supplies
     * the count shown when the action bar is created and is cleared on leaving edit mode.
     */
    private List<Integer> mSelectedIds;
    /**
     * Decides whether a row tap toggles selection or opens or restores the voicemail.
     */
    private Boolean mIsEditing = false;
    private ActionMode mActionMode;
    /**
     * Assigned in onCreateActionMode, so the toggle listener and the delete path rely on the
     * action mode having been created first.
     */
    private MenuItem mTxtSelected;
    private View mRelRoaming;
    private ActionMode.Callback mActionModeCallback;
    /**
     * The download dialog currently shown, if any; showShareAmrDownloadDialog replaces it and
     * hideProgressDialog dismisses it.
     */
    private ProgressDialogFragment mProgressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedIds = new ArrayList<>();
        // The repository is looked up once per fragment instance and cast from the generic
        // repository lookup.
        mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(getContext()).getRepository(VoiceMail.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called on each initData and refreshList, so each refresh hands the adapter a new cursor.
     */
    protected abstract Cursor getCursor();

    @Override
    public void onResume() {
        super.onResume();
        mVoiceMailRepo.removeAllUndo(getContext().getApplicationContext());
        // Registered here and removed in onPause, so change callbacks only arrive while the
        // fragment is resumed.
        mVoiceMailRepo.addUpdateListener(this);
        mVoiceMailRepo.removeAllUndo(getContext());
        refreshList();
    }

    /**
     * Does nothing when the fragment has no activity or the repository still holds undo
     * voicemails. Otherwise it notifies the adapter, gives it a new cursor, re-sets it on the
     * list, toggles the empty view and asks the dashboard to update its new-message tab count.
     */
    public void refreshList() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            DashboardActivity act = (DashboardActivity) activity;
            if (!mVoiceMailRepo.hasUndoVoicemails()) {
                DebugLogger.getInstance(getContext()).log("example_vvm", "refreshing view");
                mAdapter.notifyDataSetChanged();
                mAdapter.refreshList(getCursor());
                mLstMessages.setAdapter(mAdapter);
                updateEmptyView();
                act.updateNewTabCount();
            } else {
                DebugLogger.getInstance(getContext()).log("example_vvm", "not refreshing view");
            }
        }

    }

    /**
     * When the fragment is not detached, this only asks the host DashboardActivity to run
     * checkIfCalling.
     */
    private void showLoading(Boolean loading) {
        if (!isDetached()) {
            DashboardActivity act = (DashboardActivity) getActivity();
            if (act != null) {
                act.checkIfCalling();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.dashboard_fragment_list, container, false);
        mLinEmptyText = view.findViewById(R.id.lin_all_empty_text);
        mLstMessages = view.findViewById(R.id.all_fragment_lst);
        mRelRoaming = view.findViewById(R.id.inc_roaming);
        // initData must run before loadListeners, because loadListeners installs a listener on
        // mAdapter, which initData creates.
        initData();
        loadListeners();
        return view;
    }

    /**
     * The list and the empty-text panel are shown one at a time; this method and hideEmptyView are
     * the two states.
     */
    private void loadEmptyView() {
        mLstMessages.setVisibility(View.GONE);
        mLinEmptyText.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mLstMessages.setVisibility(View.VISIBLE);
        mLinEmptyText.setVisibility(View.GONE);
    }

    private void loadListeners() {
        mLstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter's item at a position is a cursor moved to that row, which the
                // repository turns into a VoiceMail.
                final VoiceMail vm = mVoiceMailRepo.getObjectFromCursor((Cursor) mAdapter.getItem(position));
                if (mIsEditing) {
                    mAdapter.toggleSelected(vm.getId(), view);
                } else if (!isDetached()) {
                    VoiceMailAdapter.PlaceHolder holder = (VoiceMailAdapter.PlaceHolder) view.getTag();
                    // A row in its undo state is restored on tap: the undo and deleted flags are
                    // cleared and saved through the repository. Any other row opens DetailActivity
                    // with the voicemail id as the "id" extra.
                    if (holder.isUndo()) {
                        mAdapter.showUndo(holder, false);
                        vm.setUndo(false);
                        vm.setDeleted(false);
                        mVoiceMailRepo.update(vm);
                    } else {
                        Intent startIntent = new Intent(getActivity(), DetailActivity.class);
                        startIntent.putExtra("id", vm.getId());
                        getActivity().startActivity(startIntent);
                    }
                }
            }
        });

        mAdapter.setOnVoiceMailToggledListener(new VoiceMailToggledListener() {
            @Override
            public void onVoiceMailToggled() {
                // For example, three selected items give "3 " followed by the selected-label
                // string.
                mTxtSelected.setTitle(mAdapter.getSelectedItems().size() + " " + getString(R.string.dashboard_selected));
            }
        });

        // Passed to startSupportActionMode in enableEditMode.
        mActionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.editactionbar, menu);
                mTxtSelected = menu.findItem(R.id.txt_selected);
                // Builds the same count label as the toggle listener, here from mSelectedIds.
                mTxtSelected.setTitle(mSelectedIds.size() + " " + getString(R.string.dashboard_selected));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu needed no change on prepare.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Kept so disableContextualActionBar can finish this mode later.
                mActionMode = mode;
                switch (item.getItemId()) {
                    case R.id.txt_selected:
                        return true;
                    case R.id.action_delete:
                        // Deletion reads the selection before mode.finish, because finishing
                        // clears the selection in onDestroyActionMode.
                        onDeleteMenuPressed();
                        updateEmptyView();
                        mode.finish();
                        return true;
                    case R.id.action_forward:
                        onShareMenuPressed();
                        mode.finish();
                        return true;
                    // Unrecognised items clear the selection, close the mode and report the click
                    // as not handled.
                    default:
                        mAdapter.getSelectedItems().clear();
                        mode.finish();
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Every way of closing the action bar ends here, so selection is cleared and edit
                // mode is left before the list is refreshed.
                mAdapter.getSelectedItems().clear();
                disableEditMode();
            }
        };

    }


    private void initData() {
        checkIfRoaming();
        // The adapter starts with the subclass cursor; the banner and empty state are set once at
        // view creation.
        mAdapter = new VoiceMailAdapter(getActivity(), getCursor(), true);
        mLstMessages.setAdapter(mAdapter);
        updateEmptyView();
    }

    private void updateEmptyView() {
        // An adapter with zero rows shows the empty text instead of the list.
        if (mAdapter.getCount() == 0) {
            loadEmptyView();
        } else {
            hideEmptyView();
        }
    }


    private void checkIfRoaming() {
        if (isRoaming()) {
            mRelRoaming.setVisibility(View.VISIBLE);
        } else {
            mRelRoaming.setVisibility(View.GONE);
        }
    }

    public boolean isRoaming() {

        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // roaming.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isRoaming();
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mVoiceMailRepo.removeUpdateListener(this);
    }

    @Override
    public void voiceMailsUpdated() {
        // The repository may call back off the main thread, so the refresh is posted to the
        // activity's UI thread and skipped when the fragment has no activity.
        if (!isDetached() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                    // Also runs when refreshList skipped its rebind, so the empty state still
                    // follows the current adapter count.
                    updateEmptyView();
                    showLoading(false);
                }
            });
        }
    }

    /**
     * Starts the contextual action bar on the support activity, puts the adapter in editing mode
     * and switches the list to multiple modal choice, then refreshes so rows redraw for selection.
     */
    public void enableEditMode() {
        if (!isDetached()) {
            CoreActivity main = getSupportActivity();
            if (main != null) {
                mActionMode = main.startSupportActionMode(mActionModeCallback);
                mIsEditing = true;
                mAdapter.setEditingMode(mIsEditing);
                mLstMessages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                refreshList();
            }
        }
    }

    /**
     * Reverses enableEditMode with single choice, and empties mSelectedIds; reached from
     * onDestroyActionMode.
     */
    public void disableEditMode() {
        if (!isDetached()) {
            mSelectedIds.clear();
            mIsEditing = false;
            mAdapter.setEditingMode(mIsEditing);
            mLstMessages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            refreshList();
        }
    }

    public void disableContextualActionBar() {
        // Finishing the mode runs onDestroyActionMode, which leaves edit mode.
        if (mActionMode != null) {
            mAdapter.getSelectedItems().clear();
            mActionMode.finish();
        }
    }

    /**
     * Each selected id is looked up, marked dirty and deleted through the repository; ids with no
     * stored voicemail are skipped. The same selected-id list is then passed to the dashboard's
     * showUndo.
     */
    private void onDeleteMenuPressed() {
        List<String> selectedItems = mAdapter.getSelectedItems();
        for (String id : selectedItems) {
            VoiceMail vm = mVoiceMailRepo.findById(id);
            if (vm != null) {
                vm.setDirty(true);
                mVoiceMailRepo.deleteVoiceMail(getContext().getApplicationContext(), vm);
            }
        }
        refreshList();
        mTxtSelected.setTitle(mAdapter.getSelectedItems().size() + " " + getString(R.string.dashboard_selected));
        // getContext is the host activity here, cast to the dashboard so it can offer undo.
        DashboardActivity act = (DashboardActivity) getContext();
        if (act != null) {
            act.showUndo(selectedItems);
        }
    }

    private void onShareMenuPressed() {
        // Sharing only starts when the fragment is attached and at least one voicemail is
        // selected.
        if (!isDetached() && mAdapter.getSelectedItems().size() > 0) {

            ShareManager shareManager = new ShareManager(getContext());

            // shareVoiceMails returns whether sharing could proceed at once; the listener reports
            // the outcome of any audio download.
            Boolean shared = shareManager.shareVoiceMails(getActivity(), mAdapter.getSelectedItems(), new ShareManager.AmrsDownloadedListener() {
                @Override
                public void onAmrDownloaded(final Boolean success) {
                    // The fragment may have left its activity by the time the download ends.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The download callback is posted to the main looper, so this check
                            // runs on the UI thread before any view or resource use.
                            if (!isAdded()) {
                                return;
                            }
                            if (success) {
                                hideProgressDialog();
                            } else {
                                showError(getString(R.string.error_unknown_downloading_amr));
                            }
                        }
                    });
                }
            });
            // Audio still has to be downloaded before sharing
            if (!shared) {
                showShareAmrDownloadDialog();
            }
        }
    }

    private void hideProgressDialog() {
        // Null until the first download dialog has been shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void showShareAmrDownloadDialog() {
        if (!isDetached()) {
            // Any earlier dialog is dismissed first so only one is tracked in mProgressDialog.
            hideProgressDialog();
            String message = getString(R.string.share_downloading_amr);
            String title = getString(R.string.share_downloading_amr_audio_title);
            mProgressDialog = (ProgressDialogFragment) ProgressDialogFragment.createBuilder(getContext(), getSupportActivity().getSupportFragmentManager())
                    .setMessage(message)
                    .setTitle(title)
                    .show();
        }
    }

    private void showError(String error) {
        // Shown as an alert-styled Crouton over the host activity.
        Crouton crouton = Crouton.makeText(getActivity(), error, Style.ALERT);
        crouton.show();
    }

    public void onApiResult(ApiManager.ApiResult result) {
        // Every API result dismisses the progress dialog; no result value gets its own handling.
        hideProgressDialog();
        switch (result) {
            default:
                break;
        }
    }
}
