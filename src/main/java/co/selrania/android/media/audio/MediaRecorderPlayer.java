package co.selrania.android.media.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;

/**
 * Records one audio file and plays it back (on the voice-call stream), reporting progress to a
 * listener and a seek bar; the user can seek with that bar.
 */
public class MediaRecorderPlayer implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	public enum State {
		IDLE, RECORDING, PLAY_READY, PLAYING, PAUSED
	}

	public interface ProgressUpdateListener {
		/**
		 * @param index position on the seek bar's scale (0 to SEEK_MAX)
		 */
		void onProgressUpdated(int index, long currentMs, long totalMs);
	}

	public static final int SEEK_MAX = 1000;
	private static final long PROGRESS_INTERVAL_MS = 100;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private State mState = State.IDLE;
	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;
	private File mFile;
	private long mRecordStartMs;
	private long mMaxRecordMs;
	private SeekBar mSeekBar;
	private ProgressUpdateListener mProgressUpdateListener;
	private MediaPlayer.OnCompletionListener mOnCompleteListener;

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			publishProgress();
			if (mState == State.PLAYING || mState == State.RECORDING) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public MediaRecorderPlayer(Context context) {
		mContext = context;
	}

	public void setProgressUpdateListener(ProgressUpdateListener listener) {
		mProgressUpdateListener = listener;
	}

	/**
	 * Called when playback reaches the end, and when a recording stops at its maximum duration.
	 */
	public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompleteListener = listener;
	}

	public void setSeekBar(SeekBar seekBar) {
		mSeekBar = seekBar;
		mSeekBar.setMax(SEEK_MAX);
		mSeekBar.setOnSeekBarChangeListener(this);
		publishProgress();
	}

	public State getState() {
		return mState;
	}

	public boolean isRecording() {
		return mState == State.RECORDING;
	}

	public boolean isPlaying() {
		return mState == State.PLAYING;
	}

	public boolean isPaused() {
		return mState == State.PAUSED;
	}

	/**
	 * Prepares the file for playback at startMs; a file that cannot be played leaves the player
	 * IDLE.
	 */
	public void loadAudioFile(File file, int startMs) {
		releasePlayer();
		mFile = file;
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mPlayer.setDataSource(mContext, Uri.fromFile(file));
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.seekTo(startMs);
			mState = State.PLAY_READY;
		} catch (IOException | RuntimeException e) {
			releasePlayer();
		}
		publishProgress();
	}

	public void startPlaying(int startMs) {
		if (mPlayer != null && mState != State.RECORDING) {
			mPlayer.seekTo(startMs);
			mPlayer.start();
			mState = State.PLAYING;
			mHandler.post(mProgressRunnable);
		}
	}

	public void pausePlaying() {
		if (isPlaying()) {
			mPlayer.pause();
			mState = State.PAUSED;
			publishProgress();
		}
	}

	public void resumePlaying() {
		if (isPaused()) {
			mPlayer.start();
			mState = State.PLAYING;
			mHandler.post(mProgressRunnable);
		}
	}

	/**
	 * Records from the microphone into path in the given MediaRecorder.OutputFormat, for at most
	 * maxDurationMs.
	 */
	public void startRecording(int outputFormat, String path, int maxDurationMs) {
		releasePlayer();
		mFile = new File(path);
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputFormat);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setOutputFile(path);
			mRecorder.setMaxDuration(maxDurationMs);
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
						if (mOnCompleteListener != null) {
							mOnCompleteListener.onCompletion(mPlayer);
						}
					}
				}
			});
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecordStartMs = SystemClock.elapsedRealtime();
		mMaxRecordMs = maxDurationMs;
		mState = State.RECORDING;
		mHandler.post(mProgressRunnable);
	}

	/**
	 * Ends the recording and loads it for playback.
	 */
	public void stopRecording() {
		if (isRecording()) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stopped before any audio was written: the file holds nothing playable
			}
			mRecorder.release();
			mRecorder = null;
			mState = State.IDLE;
			loadAudioFile(mFile, 0);
		}
	}

	public long getCurrentDurationMs() {
		switch (mState) {
			case RECORDING:
				return SystemClock.elapsedRealtime() - mRecordStartMs;
			case IDLE:
				return 0;
			default:
				return mPlayer.getCurrentPosition();
		}
	}

	public long getTotalDurationMs() {
		if (mState == State.RECORDING) {
			return mMaxRecordMs;
		}
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	public void destroy() {
		mHandler.removeCallbacks(mProgressRunnable);
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException ignored) {
			}
			mRecorder.release();
			mRecorder = null;
		}
		releasePlayer();
	}

	private void releasePlayer() {
		mHandler.removeCallbacks(mProgressRunnable);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mState = State.IDLE;
	}

	private void publishProgress() {
		long current = getCurrentDurationMs();
		long total = getTotalDurationMs();
		int index = total > 0 ? (int) Math.min(SEEK_MAX, current * SEEK_MAX / total) : 0;
		if (mSeekBar != null) {
			mSeekBar.setProgress(index);
		}
		if (mProgressUpdateListener != null) {
			mProgressUpdateListener.onProgressUpdated(index, current, total);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mProgressRunnable);
		mState = State.PLAY_READY;
		if (mSeekBar != null) {
			mSeekBar.setProgress(SEEK_MAX);
		}
		if (mOnCompleteListener != null) {
			mOnCompleteListener.onCompletion(mp);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && mPlayer != null && mState != State.IDLE && mState != State.RECORDING) {
			mPlayer.seekTo((int) ((long) progress * mPlayer.getDuration() / SEEK_MAX));
			publishProgress();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
