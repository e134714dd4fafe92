/*
 * Lets the user record, play back and rename one greeting. onCreate finds the Greeting through
 * GreetingsRepo by the id from the arguments or the saved state, creates the MediaRecorderPlayer
 * and loads any existing AMR audio. onCreateView then binds the views, wires the listeners and
 * draws the player state, so it depends on onCreate having run. The player reports progress and
 * completion back through this fragment's listener methods, which post view updates with
 * runOnUiThread. Renames and new recordings are written to the repo at once, and the host, which
 * is cast to GreetingsActivity throughout, is asked to refresh the title and the save buttons.
 */
package be.obravia.kpng.visualvoicemail.greetings;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

import co.selrania.android.media.audio.AudioUtils;
import co.selrania.android.media.audio.MediaRecorderPlayer;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class GreetingsFragment extends Fragment implements MediaRecorderPlayer.ProgressUpdateListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Same key in the arguments bundle and the saved-state bundle.
     */
    public static final String KEY_GREETING_ID = "greetingsId";

    private static final String TAG = "acme_vvm";

    private MediaRecorderPlayer mMediaRecorderPlayer;

    private EditText mTxtName;
    private ImageView mImgPlayPause;
    private ImageView mImgRec;
    private TextView mTxtProgress;
    private TextView mTxtTotalDuration;
    private SeekBar mSeek;
    private Greeting mGreeting = null;
    private ImageView mBtnSpeaker;

    /**
     * Repository used for every lookup and update of mGreeting.
     */
    private GreetingsRepo mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB(
            getContext()).getRepository(Greeting.class);

    /**
     * The id is carried in the arguments and read back in onCreate, which keeps it across
     * recreation.
     */
    public static GreetingsFragment newInstance(String greetingsId) {
        GreetingsFragment greetingsFragment = new GreetingsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_GREETING_ID, greetingsId);
        greetingsFragment.setArguments(args);
        return greetingsFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Stores the current greeting's id so that a recreated fragment can look it up again;
        // mGreeting must be set by now.
        outState.putString(KEY_GREETING_ID, mGreeting.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments id is tried first. The block below runs only if that lookup found nothing,
        // and it prefers the saved-state id when one exists.
        loadGreeting();

        if (mGreeting == null && getArguments() != null) {
            String greetingId = getArguments().getString(KEY_GREETING_ID);
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GREETING_ID)) {
                greetingId = savedInstanceState.getString(KEY_GREETING_ID);
            }
            mGreeting = mGreetingsRepo.findById(greetingId);
        }

        // Created before onCreateView, which hands it the seek bar and reads its state.
        mMediaRecorderPlayer = new MediaRecorderPlayer(getActivity());
        mMediaRecorderPlayer.setProgressUpdateListener(this);
        mMediaRecorderPlayer.setOnCompleteListener(this);
        // Existing audio is loaded only if the greeting has an AMR file; mGreeting must be
        // non-null here.
        loadData(mGreeting);
    }

    private void loadGreeting() {
        if (getArguments() != null) {
            mGreeting = mGreetingsRepo.findById(getArguments().getString(KEY_GREETING_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_greetings, null);
        // Views are bound first because showData, loadListeners and showState all write to them.
        loadViews(root);
        showData();
        loadListeners();
        mMediaRecorderPlayer.setSeekBar(mSeek);
        showState(mMediaRecorderPlayer.getState());
        updateSaveButton();
        return root;
    }

    private void loadViews(View root) {
        mTxtName = root.findViewById(R.id.txt_name);
        mImgPlayPause = root.findViewById(R.id.img_play_pause);
        mImgRec = root.findViewById(R.id.img_rec);
        mTxtProgress = root.findViewById(R.id.txt_progress);
        mTxtTotalDuration = root.findViewById(R.id.txt_duration);
        mSeek = root.findViewById(R.id.seek);
        mBtnSpeaker = root.findViewById(R.id.btn_speaker);
    }

    private void loadListeners() {
        mTxtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Once the activity reports it is done loading, each edit is trimmed and saved at
                // once, and the title is refreshed. Before that, any edit is reverted to the
                // stored name. The inequality check stops the loop, because setText fires this
                // watcher again, and the second call then finds the text equal.
                if (!isDetached()) {
                    if (((GreetingsActivity) getActivity()).isDoneLoading()) {
                        mGreeting.setName(editable.toString().trim());
                        mGreetingsRepo.update(mGreeting);
                        updateTitle();
                    } else {
                        if (!editable.toString().equals(mGreeting.getName())) {
                            mTxtName.setText(mGreeting.getName());
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        mImgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecord();
            }
        });
        mImgPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the toggle is delegated to the activity; this listener does not change the
                // speaker icon itself.
                if (!isDetached()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ((GreetingsActivity) activity).toggleSpeaker();
                    }
                }
            }
        });
    }

    private void showData() {
        mTxtName.setText(mGreeting.getName());
        // The icon reflects the current speaker state read from AudioUtils.
        enableSpeaker(AudioUtils.isSpeakerOn(getContext()));
        updateProgress(mMediaRecorderPlayer.getCurrentDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
    }

    /**
     * Stopping clears the greeting's has-greetings flag, marks it dirty and saves it before the UI
     * is refreshed. Starting first requests RECORD_AUDIO; only a grant begins recording, and a
     * denial or error does nothing.
     */
    private void toggleRecord() {
        if (mMediaRecorderPlayer.isRecording()) {
            mMediaRecorderPlayer.stopRecording();
            mGreeting.setHasGreetingsFlag(false);
            mGreeting.setIsDirty(true);
            mGreetingsRepo.update(mGreeting);
            updateSaveButton();
            updateProgress(mMediaRecorderPlayer.getCurrentDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
            showState(mMediaRecorderPlayer.getState());
        } else {
            new RxPermissions(getActivity()).request(Manifest.permission.RECORD_AUDIO).subscribeWith(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Boolean granted) {
                    if (granted) {
                        // Records AMR_NB into the app files directory, capped at the greeting's
                        // maximum duration.
                        mMediaRecorderPlayer.startRecording(MediaRecorder.OutputFormat.AMR_NB, getFilePath(), mGreeting.getMaxDurationMs(getActivity()));
                        // Both host actions stay disabled while recording; they are refreshed
                        // again when recording stops.
                        updateSaveButton(false, false);
                        updateProgress(mMediaRecorderPlayer.getCurrentDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
                        showState(mMediaRecorderPlayer.getState());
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

    private void togglePlay() {
        if (mMediaRecorderPlayer.isPlaying()) {
            // Solo on the voice-call stream is on only while audio plays and is switched off on
            // pause.
            AudioUtils.setStreamSolo(getContext(), AudioManager.STREAM_VOICE_CALL, false);
            mMediaRecorderPlayer.pausePlaying();
        } else {
            AudioUtils.setStreamSolo(getContext(), AudioManager.STREAM_VOICE_CALL, true);
            // A paused player resumes from its position; otherwise playback starts at 0 ms.
            if (mMediaRecorderPlayer.isPaused()) {
                mMediaRecorderPlayer.resumePlaying();
            } else {
                mMediaRecorderPlayer.startPlaying(0);
            }
        }
        showState(mMediaRecorderPlayer.getState());
    }

    private void updateTitle() {
        if (!isDetached()) {
            ((GreetingsActivity) getActivity()).updateTitle(mGreeting.getName());
        }
    }

    public String getTitle() {
        return mGreeting.getName();
    }

    /**
     * With no AMR file the player keeps its initial state, so showState draws whatever getState
     * reports.
     */
    private void loadData(Greeting greeting) {
        if (greeting.hasAmrFile(getActivity())) {
            mMediaRecorderPlayer.loadAudioFile(greeting.getAmrFile(getActivity()), 0);
        }
    }

    /**
     * Logs each state, then sets the buttons. The seek bar is enabled only in PLAYING, PLAY_READY
     * and PAUSED, and play is disabled only while recording, when the record button shows a stop
     * icon.
     */
    private void showState(MediaRecorderPlayer.State state) {
        DebugLogger.getInstance(getContext()).log(TAG, state.toString());
        switch (state) {
            case IDLE:
                mImgPlayPause.setEnabled(true);
                mImgRec.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector_large);
                mImgRec.setImageResource(R.drawable.btn_record_selector);
                mSeek.setEnabled(false);
                break;

            case RECORDING:
                mImgPlayPause.setEnabled(false);
                mImgRec.setEnabled(true);
                mImgRec.setImageResource(R.drawable.btn_record_stop_selector);
                mSeek.setEnabled(false);
                break;

            case PLAYING:
                mImgPlayPause.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_pause_selector_large);
                mImgRec.setEnabled(true);
                mImgRec.setImageResource(R.drawable.btn_record_selector);
                mSeek.setEnabled(true);
                break;

            case PLAY_READY:
                mSeek.setEnabled(true);
                mImgRec.setEnabled(true);
                mImgRec.setImageResource(R.drawable.btn_record_selector);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector_large);
                mImgPlayPause.setEnabled(true);
                break;

            case PAUSED:
                mImgPlayPause.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector_large);
                mImgRec.setImageResource(R.drawable.btn_record_selector);
                mImgRec.setEnabled(true);
                mSeek.setEnabled(true);
                break;
        }
    }

    private String getFilePath() {
        if (!isDetached()) {
            // The greeting's filename is joined to the activity's files directory; "" is returned
            // when the fragment is detached.
            return getActivity().getFilesDir() + File.separator + mGreeting.getFilename();
        }
        return "";
    }

    @Override
    public void onProgressUpdated(int index, final long currentMs, final long totalMs) {
        if (!isDetached()) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(currentMs, totalMs);
                    }
                });
            }
        }
    }

    private void updateProgress(long currentMs, long totalMs) {
        mTxtProgress.setText(timeToString(currentMs));
        mTxtTotalDuration.setText(timeToString(totalMs));
   }

    private String timeToString(long totalMs) {
        // Truncates to whole seconds; for example, 2999 ms gives 2 and shows "2s".
        int sec = (int)(totalMs / 1000);
        return sec + "s";
    }

    @Override
    public void onDestroy() {
        // Releases the player before the fragment itself is destroyed.
        mMediaRecorderPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!isDetached()) {
            Activity activity = getActivity();
            if (activity != null) {
                // Playback has ended, so solo is switched off as on a pause.
                AudioUtils.setStreamSolo(activity, AudioManager.STREAM_VOICE_CALL, false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the total as the current position too, so a 12 s greeting reads
                        // "12s" in both fields.
                        updateProgress(mMediaRecorderPlayer.getTotalDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
                        showState(mMediaRecorderPlayer.getState());
                        updateSaveButton();
                    }
                });
            }
        }
    }

    public Greeting getGreeting() {
        // Re-reads the greeting from the repo and replaces mGreeting, so the caller sees the
        // stored state, including changes saved by toggleRecord.
        mGreeting = mGreetingsRepo.findById(mGreeting.getId());
        return mGreeting;
    }

    /**
     * Goes through the toggles so that playback is paused with solo turned off, and a recording is
     * stopped and its greeting saved, just as a button press would do.
     */
    public void stop() {
        if (mMediaRecorderPlayer.isPlaying()) {
            togglePlay();
        }
        if (mMediaRecorderPlayer.isRecording()) {
            toggleRecord();
        }
    }

    /**
     * Only swaps the icon; the speaker itself is not changed here.
     */
    public void enableSpeaker(Boolean isOn) {
        if (isOn){
            mBtnSpeaker.setImageResource(R.drawable.btn_speaker_selector_on);
        } else {
            mBtnSpeaker.setImageResource(R.drawable.btn_speaker_selector_off);
        }
    }

    /**
     * Lets the activity re-evaluate its buttons for the current fragment.
     */
    public void updateSaveButton() {
        if (!isDetached()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((GreetingsActivity) activity).checkCurrentFragment();
            }
        }
    }

    /**
     * Passes both flags straight to the activity's enableSetAsGreeting.
     */
    public void updateSaveButton(Boolean enableSave, Boolean enableSetAsGreeting) {
        if (!isDetached()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((GreetingsActivity) activity).enableSetAsGreeting(enableSave, enableSetAsGreeting);
            }
        }
    }
}
