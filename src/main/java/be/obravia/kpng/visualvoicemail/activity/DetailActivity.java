/*
 * Shows one stored voicemail, chosen by the "id" intent extra, with its sender, date, time and
 * length, and either plays its audio file or offers to open it as a PDF. On each resume,
 * handleIntent passes the id to initData, which loads the voicemail from VoiceMailRepo. If the
 * file is saved, initData prepares a MediaPlayer on the voice-call stream or shows the PDF button.
 * Otherwise it starts a DownloadAmr call, and onAmrDownload and onApiResult later refresh the
 * screen on the UI thread. Playback state lives in the volatile mPlayerStatus, which the UI thread
 * and a background poller share; the poller drives the seek bar. Speaker and voice-call volume are
 * changed on resume and put back on pause.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.ContactManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;

import co.selrania.android.application.util.ScreenUtils;
import co.selrania.android.media.audio.AudioUtils;
import co.selrania.android.serviceprovider.core.ServiceProvider;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the API and download listeners so that a download started here reports back through
 * onApiResult and onAmrDownload. It also takes the MediaPlayer end and error callbacks, and the
 * dialog button callbacks, whose request code tells the APN dialog from the PDF dialog.
 */
public class DetailActivity extends CoreActivity implements ApiResultListener, MediaPlayer.OnCompletionListener, AmrDownloadListener,
		MediaPlayer.OnErrorListener, ISimpleDialogListener {

	/**
	 * Request code for the "not on mobile data" dialog; its positive button opens the APN settings
	 * screen.
	 */
	private static final int REQUEST_APN = 2;
	/**
	 * Request code for the "no PDF app" dialog; its positive button opens a store search for PDF
	 * readers.
	 */
	private static final int REQUEST_PDF = 3;
    /**
     * Intent extra holding a playback position in ms. The phone listener writes it when a call
     * rings during playback, and onResume reads it once, seeks there and removes it.
     */
    private static final String KEY_PROGRESS = "progress";
	/**
	 * Single-column projection for fetchThumbnail, which reads the photo blob at column index 0.
	 */
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};

    /**
     * Uses the default locale; showVoiceMailMeta upper-cases its output before display.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE dd MMM yyy");
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
	private TextView mTxtName;
	private TextView mTxtPhoneNumber;
	private TextView mTxtDate;
	private TextView mTxtTime;
	private ContactManager.ContactLookup mLookup;
	private TextView mTxtSeek;
	private TextView mTxtLengthS, mTxtRoaming;
	private ImageView mImgPlayPause, mImgSpeaker;
	/**
	 * Volatile because the poller thread and the delayed start runnable read it off the UI thread.
	 */
	private volatile PlayerStatus mPlayerStatus = PlayerStatus.DISABLED;
	private MediaPlayer mPlayer;
	/**
	 * Created on the first trackMediaPlayer call and reused afterwards. It also serves as the
	 * monitor that the poller waits on and that trackMediaPlayer notifies.
	 */
	private Thread mPollThread;
	/**
	 * A 30 ms poll gives roughly 33 seek-bar updates per second while playing.
	 */
	private static final int MEDIA_POLL_INTERVAL_MS = 30;
	private ProgressDialogFragment mProgressDialog;
	/**
	 * Held so that onNegativeButtonClicked can dismiss the dialog it belongs to.
	 */
	private DialogFragment mDialogFragment, mDialogPlayStore;
	
	@Nullable
	private VoiceMail mVoicemail;
	private VoiceMailRepo mVoiceMailRepo;
	private ProgressBar mPrgLoading;
	private SeekBar mSeek;
	/**
	 * True while the user drags the seek bar, so the poller's updates don't move the thumb under
	 * their finger.
	 */
	private Boolean hideUpdateProgressBar = false;
	/**
	 * Speaker state captured on resume; onPause puts the speaker back to this value.
	 */
	private Boolean mIsOriginalSpeakerOn = false;
    private Boolean mIsSpeakerOn = false;
	/**
	 * mInitialVolume is the voice-call volume read on resume and restored on pause.
	 * mVoicemailVolume is the volume used with the speaker off and is persisted as
	 * "voicemail_volume", where -1 means nothing has been saved yet.
	 */
	private int mPreviousMs = 0, mInitialVolume, mVoicemailVolume;
	private QuickContactBadge mContactBadge;
	private View mRelRoaming;
	private PhoneStateListener mPhoneStateListener;
	private Button mBtnOpenPdf;
	private LinearLayout mLinPlay;
    private String mMessageFormat;

    @Override
    protected void onCreate() {
        // The views must exist before loadViews looks them up, and loadListeners attaches
        // listeners to those views, so this order of steps is required.
        setContentView(R.layout.detail_voice_mail);

        mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(this).getRepository(VoiceMail.class);
        loadViews();
        loadListeners();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMessageFormat = getString(R.string.backup_dialog_message);
    }

    @Override
	protected void onStart() {
		super.onStart();
        ServiceProvider.get(Analytics.class).trackScreenDetail();
	}

	@Override
	protected void onResume() {

        super.onResume();

        // When the inherited blocked flag is set, no listener is registered, no voicemail is
        // loaded and audio settings are left alone.
        if (!blocked) {
            ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);
            // onPause stops listening for calls.
            registerPhoneStateListener();
            // Runs on every resume, so the voicemail is reloaded from the repository and the
            // player is prepared again each time the screen comes back.
            handleIntent(getIntent());
            mIsSpeakerOn = AudioUtils.isSpeakerOn(this);
            mIsOriginalSpeakerOn = mIsSpeakerOn;

            // Falls back to -1 when no volume was ever saved, which the check below replaces with
            // the current voice-call volume.
            mVoicemailVolume = getSharedPreferences("settings", MODE_PRIVATE).getInt("voicemail_volume", -1);

            mInitialVolume = AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL);

            // Example: with no saved value and a current voice-call volume of 4, mVoicemailVolume
            // becomes 4.
            if (mVoicemailVolume == -1) mVoicemailVolume = mInitialVolume;

            // With the speaker on, this saves the current volume into mVoicemailVolume and raises
            // the stream to its maximum; with it off, it applies mVoicemailVolume.
            setSpeaker(mIsSpeakerOn);

            updateLandscapeMode();

            // Only true after the phone listener stored a position because a call rang during
            // playback and a player already exists.
            if (getIntent().hasExtra(KEY_PROGRESS) && mPlayer != null) {

                mPreviousMs = getIntent().getIntExtra(KEY_PROGRESS, 0);
                getIntent().removeExtra(KEY_PROGRESS);

                mPlayer.seekTo(mPreviousMs);

                // Example: a position of 15000 ms in a 60000 ms file gives (15000 / 60000) * 100 =
                // 25.
                int progress = mPlayer == null ? 0 : (int) (((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100);

                updateSeekBar(progress);
            }
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig){

        super.onConfigurationChanged(newConfig);

        updateLandscapeMode();
	}

	private void updateLandscapeMode() {

        // The contact badge is hidden in landscape and shown in any other orientation.
        int orientation = ScreenUtils.getOrientation(this);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContactBadge.setVisibility(View.GONE);
        } else {
            mContactBadge.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();

        if (!blocked) {
            // Releasing the player here, before the poller is interrupted, means the poller can
            // stop at its next sleep or wait.
            if (mPlayer != null) mPlayer.release();
            mPlayerStatus = PlayerStatus.STOP;
        }
        // The poller ends when it is interrupted.
        if (mPollThread != null) mPollThread.interrupt();

        // Matches the addApiResultListener call made in onResume.
        ApiManager.getInstance(getApplicationContext()).removeApiResultListener(this);

        Crouton.cancelAllCroutons();
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Little helper method Populate this Activity depending on the Intent that was passed to this Activity
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		// Intents without an "id" extra leave the screen as it is.
		if (intent != null && intent.hasExtra("id")) {
			String id = intent.getExtras().getString("id");
			initData(id);
		}
	}

    private void loadViews() {
        mTxtName = findViewById(R.id.txt_name);
        mTxtPhoneNumber = findViewById(R.id.txt_number);
        mTxtDate = findViewById(R.id.txt_date);
        mTxtTime = findViewById(R.id.txt_time);
        mTxtSeek = findViewById(R.id.txt_seek);
        mTxtLengthS = findViewById(R.id.txt_length);
        mImgPlayPause = findViewById(R.id.btn_play_pause);
        mPrgLoading = findViewById(R.id.prg_loading);
        mRelRoaming = findViewById(R.id.inc_roaming);
        mTxtRoaming = mRelRoaming.findViewById(R.id.txt_roaming);
        mSeek = findViewById(R.id.prg_seek);
        mContactBadge = findViewById(R.id.img_contact);
        mImgSpeaker = findViewById(R.id.btn_speaker);
        mLinPlay = findViewById(R.id.lin_play);
        mBtnOpenPdf = findViewById(R.id.btn_open_pdf);
    }

    private void loadListeners() {
        mImgPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the seek bar's 0-100 percentage into ms. Example: a 60000 ms file with
                // progress 40 gives 60000 / 100 * 40 = 24000.
                int seekMs = (int) ((float) mPlayer.getDuration() / 100f * (float) seekBar.getProgress());
                mPlayer.seekTo(seekMs);
                // Lets the poller update the seek bar again once the user releases it.
                hideUpdateProgressBar = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideUpdateProgressBar = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mImgSpeaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSpeaker();
            }
        });

        mBtnOpenPdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button does nothing until the file is saved locally.
                if (mVoicemail != null && mVoicemail.isReallySaved(DetailActivity.this)) {

                    try {
                        markAsPlayed();
                        // Opening the PDF counts as playing it, so the voicemail is marked as no
                        // longer new before the viewer starts.
                        Uri uri = ShareManager.getShareUri(DetailActivity.this, mVoicemail);

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setDataAndType(uri, "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        grantUriPermission("*", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLogger.getInstance(DetailActivity.this).log("obravia_vvm", e.getMessage());
                        showPdfSuggestion();
                    }
                }
            }
        });

        // The same listener object is created once and reused, so calling this here and again in
        // onResume registers one instance with the telephony service.
        registerPhoneStateListener();

        mTxtPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVoicemailSender();
            }
        });

        mTxtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVoicemailSender();
            }
        });
    }

    private void callVoicemailSender() {
        // Only dials when the sender, with "+" signs removed, is all digits. For example
        // "+3212345678" passes, while an empty or alphabetic sender does not.
        if (mVoicemail != null && mVoicemail.getFromWho(this).replace("+", "").matches("[0-9]+")) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);

            callIntent.setData(Uri.parse("tel:" + mVoicemail.getFromWho(this)));

            try {
                // Any failure to start the dialer is ignored.
                startActivity(callIntent);
            } catch (Exception e) {
            }
        }
    }

    private void registerPhoneStateListener() {

        if (mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {

                    super.onCallStateChanged(state, incomingNumber);

                    // Stores the current position in the intent before togglePlay pauses playback.
                    // The next onResume then seeks back to that position.
                    if (state == TelephonyManager.CALL_STATE_RINGING && mPlayer != null && mPlayer.isPlaying()) {
                        getIntent().putExtra(KEY_PROGRESS, mPlayer.getCurrentPosition());
                        DebugLogger.getInstance(DetailActivity.this).log("obravia_vvm", "Detail, playing amr, when phone started ringing. Pausing mediaplayer.");
                        togglePlay();
                    }
                }
            };
        }

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // onPause unregisters the listener by passing LISTEN_NONE for the same object.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void showPdfSuggestion() {

        try {
            // The dialog carries REQUEST_PDF so that the button callbacks can route the user to a
            // store search. Any exception while showing it is ignored.
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setNegativeButtonText(R.string.Ignore)
                    .setPositiveButtonText(R.string.Resolve)
                    .setRequestCode(REQUEST_PDF).setTitle(R.string.error_title)
                    .setMessage(R.string.detail_no_pdf_app_found).show();
        } catch (Exception ignored) {
        }
    }

    /***
	 * Populate this Activity with data
	 * 
	 * @param id
	 */
	private void initData(String id) {
		// Stays disabled until showStatus enables it for a playable state.
		mSeek.setEnabled(false);
		// Null when no voicemail has this id; then only the roaming banner is updated below.
		mVoicemail = mVoiceMailRepo.findById(id);
		
		if (mVoicemail != null) {
			if (mVoicemail.isReallySaved(this)) {

                if (mVoicemail.isPdf()) {
                    showPdf();
                } else {

                    // The player is created once and reused by later initData calls, and
                    // prepareFile resets it before each new data source.
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        mPlayer.setOnCompletionListener(this);
                        mPlayer.setOnErrorListener(this);
                    }

                    mPlayerStatus = PlayerStatus.STOP;
                    showStatus(mPlayerStatus);
                    prepareFile(false);
                }
            } else {
                // Voicemail has no downloaded amr file yet: fetch it, once per NEEDS_TO_DOWNLOAD.
                if (mPlayerStatus != PlayerStatus.NEEDS_TO_DOWNLOAD) startAmrDownload();
                // Puts the player into NEEDS_TO_DOWNLOAD, which also stops later resumes from
                // starting a second download while this state lasts.
                amrFileNotReady();
            }

			// Fill out the fields with voicemail data
			showContactPicture(mVoicemail);
			// Looks the sender up again to get the display name; showContactPicture performs its
			// own lookup for the photo.
			showVoiceMailMeta(mVoicemail, ContactManager.getInstance(getApplicationContext())
                    .getNamePhotoForPhoneNumber(mVoicemail.getFromWho(this)));
		}

        if (isRoaming()) {
            mRelRoaming.setVisibility(View.VISIBLE);
        } else {
            mRelRoaming.setVisibility(View.GONE);
        }
	}

	/**
	 * Reports roaming only for the active network and returns false when there is no active
	 * network.
	 */
	public boolean isRoaming() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.isRoaming();
		}
		return false;
	}

	private void showContactPicture(VoiceMail voiceMail) {
		
		mLookup = ContactManager.getInstance(getApplicationContext()).getNamePhotoForPhoneNumber(voiceMail.getFromWho(this));
		
		// A photo id above zero means the contact has a photo, which is then loaded at full size
		// by contact id.
		if(mLookup.mPhotoId> 0) {
			Bitmap bmp = getFullContactPicture(mLookup.mContactId, null);

            if (bmp == null) {
                mContactBadge.setImageResource(R.drawable.contact_no_picture);
            } else {
                mContactBadge.setImageBitmap(bmp);
            }
		}
		else

			mContactBadge.setImageResource(R.drawable.contact_no_picture);

        // A known contact makes the badge open that contact. For an unknown sender, tapping the
        // badge opens the dialer with the sender's number.
        if (mLookup.isKnown) {
            mContactBadge.assignContactUri(mLookup.mContactBadgeUri);
        } else {

            final String number = voiceMail.getFromWho(this);

            mContactBadge.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String uri = "tel:" + number ;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }
	}

	private void showVoiceMailMeta(VoiceMail voiceMail, ContactManager.ContactLookup contactLookup) {
        // Set Name
		mTxtName.setText(contactLookup.name);

        // Set PhoneNumber
        mTxtPhoneNumber.setText(PhoneUtils.formatNumber(voiceMail.getFromWho(this)));

        // Set Date
		mTxtDate.setText(mDateFormat.format(voiceMail.getRealDate()).toUpperCase());

        // Set Time
		mTxtTime.setText(mTimeFormat.format(voiceMail.getRealDate()));

        // Make a default setting for the seekStartText
		mTxtSeek.setText(formatSeconds(0));

        if (voiceMail.isPdf()) {
            // For PDF voicemails the duration field is shown as a page count with a "p" suffix,
            // for example "3p".
            mTxtLengthS.setText(voiceMail.getDuration() + "p");
        } else {
            // Set the total voice mail length
            mTxtLengthS.setText(formatSeconds(voiceMail.getDuration()));
        }

        // make sure the seekBar is updated as well
		mSeek.setProgress(0);
	}

    private Bitmap getFullContactPicture(long contactId, Bitmap bitmap) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // Asks for the high-resolution photo and returns null when the contact has no photo
        // stream.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri, true);

        if (input == null) {
            return null;
        }

        // The stream is closed after decoding, and any error from closing is ignored.
        Bitmap photo = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (IOException ignored) {
        }
        return photo;
    }

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the image size;
	 * the second decodes the pixels with a sample size fitted to the screen width and the badge
	 * height, optionally into a reusable bitmap.
	 */
	private Bitmap fetchThumbnail(final long photoId, Bitmap inBitmap) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Ignore width / height, call to get that afterwards
		options.inJustDecodeBounds = true;

		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
		final Cursor cursor = getContentResolver().query(photoUri, PHOTO_BITMAP_PROJECTION, null, null, null);

		try {
			// Returns null when the cursor has no rows or the photo blob is null; the cursor is
			// closed in either case.
			if (cursor.moveToFirst()) {
				final byte[] data = cursor.getBlob(0);

				if (data != null) {
					//Information call to get the width and height of the data in the options
					BitmapFactory.decodeByteArray(data, 0, data.length, options);

					//Now calculate the INSAMPLESIZE
					options.inSampleSize = calculateInSampleSize(options, ScreenUtils.getWidthDp(this), mContactBadge.getLayoutParams().height);

					// Must be reset, or the second decode would again return only bounds and no
					// bitmap.
					options.inJustDecodeBounds = false;

					if (inBitmap != null) {
						options.inBitmap = inBitmap;
					}

					//Now we make the biggest possible thumbnail based on the displayMetrics values
					return BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

    /**
     * Returns the smaller rounded ratio of image size to requested size, or 1 when the image
     * already fits. Example: a 1200x600 (height x width) image with a 300x300 request gives a
     * height ratio of 4 and a width ratio of 2, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

	/***
	 * Mark that this voice mail needs some action (downloading amr or pdf) from the
	 * user before it can be played/opened.
	 */
	private void amrFileNotReady() {

        // In this state togglePlay dials the voicemail number instead of playing, and the seek bar
        // is disabled.
        mPlayerStatus = PlayerStatus.NEEDS_TO_DOWNLOAD;
        showStatus(mPlayerStatus);
	}

    private void startAmrDownload() {
        // Hides the play button and shows the spinner. The spinner is cleared when onAmrDownload
        // or onApiResult reports back.
        showLoading(true);

        DebugLogger.getInstance(this).log("obravia_vvm", "Download amr on task in detail view");

        DownloadAmr dAmr = new DownloadAmr();
        dAmr.setVoiceMail(mVoicemail);
        // This activity gets the per-voicemail result through onAmrDownload, and the overall call
        // result through onApiResult via the listener registered in onResume.
        dAmr.addListener(this);
        ApiManager.getInstance(getApplicationContext()).makeCall(dAmr);
    }

    /***
	 * @param show
	 *            Turn on / off the loading spinner. The play button is hidden while loading.
	 */
	private void showLoading(Boolean show) {

		if (show) {
			mPrgLoading.setVisibility(View.VISIBLE);
			mImgPlayPause.setVisibility(View.INVISIBLE);
		} else {
			mPrgLoading.setVisibility(View.INVISIBLE);

			// The play button stays hidden for PDF voicemails, since showPdf replaces it with the
			// open button.
			if (mVoicemail != null && !mVoicemail.isPdf()) {
				mImgPlayPause.setVisibility(View.VISIBLE);
			}
		}
	}

	/***
	 * This will set the selected amr file into the media player
	 * 
	 * @param startPlayback
	 */
	private void prepareFile(Boolean startPlayback) {
		// Requires mVoicemail and mPlayer to be non-null, which both callers ensure before
		// calling.
		final File soundFile = FileStorage.getFile(mVoicemail.getFileName(this));

		if (soundFile.exists()) {
			try (FileInputStream inputStream = new FileInputStream(soundFile)) {
				// Resetting returns a reused player to the idle state, which setDataSource
				// requires.
				mPlayer.reset();
				mPlayer.setDataSource(inputStream.getFD());
				// Prepares synchronously on the UI thread; the try-with-resources closes the
				// stream only after prepare is done with the descriptor.
				mPlayer.prepare();

				showStatus(PlayerStatus.STOP);
				if (startPlayback) {
					startPlaying();
				}
			} catch (FileNotFoundException e) {
				DebugLogger.getInstance(this).log("obravia_vvm", "Detail, file not found.");
				amrFileNotReady();

            } catch (IOException e) {
				// An unreadable file is deleted and the state switches to NEEDS_TO_DOWNLOAD, so
				// the play button offers to call the voicemail number.
				soundFile.delete();
				DebugLogger.getInstance(this).log("obravia_vvm", "Detail, io ex");
				DebugLogger.getInstance(this).log("obravia_vvm", e.getMessage());
				amrFileNotReady();
            } catch (Exception e) {
                e.printStackTrace();
            }
		} else {
			amrFileNotReady();
		}
	}

	@Override
	protected void onPause() {
        super.onPause();

        // With the speaker on, the stream is at its maximum, so the saved pre-speaker volume is
        // stored instead. With it off, the current voice-call volume is stored. commit writes
        // synchronously.
        if (mIsSpeakerOn) getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("voicemail_volume", mVoicemailVolume).commit();
        else getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("voicemail_volume", AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL)).commit();

        if (!blocked) {
            // Stops only if playing; a paused player stays paused.
            if (isPlaying()) stopPlaying();

            // Put speakerOn to its original state again
            AudioUtils.setSpeakerOn(this, mIsOriginalSpeakerOn, AudioManager.STREAM_VOICE_CALL);

            int volume = AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL);

            // Restores the voice-call volume seen on resume when it has changed in the meantime.
            if (volume != mInitialVolume) AudioUtils.setVolume(this, AudioManager.STREAM_VOICE_CALL, mInitialVolume);
        }

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

	/**
	 * Starts from the seek bar's position. Example: a 60000 ms file with progress 50 starts at
	 * 30000 ms.
	 */
	private void startPlaying() {

        if (mPlayer != null) {

            // Makes the voice-call stream solo while playing; stopPlaying and pausePlaying turn
            // this off.
            AudioUtils.setStreamSolo(this, AudioManager.STREAM_VOICE_CALL, true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            int seekMs = (int) ((float) mPlayer.getDuration() / 100f * (float) mSeek.getProgress());

            // A position within 10 ms of the end restarts from zero. For example, progress 100 on
            // a 60000 ms file gives 60000, which is at least 59990, so playback starts at 0.
            if (seekMs >= (mPlayer.getDuration() - 10)) {
                mSeek.setProgress(0);
                seekMs = 0;
            }

            mPlayer.seekTo(seekMs);

            // The player starts 700 ms after the seek, unless playback was paused or stopped in
            // the meantime. The status, the poller and the icon switch to PLAYING at once, so
            // isPlaying() is already true during that gap. Any exception from the late start is
            // swallowed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mPlayerStatus == PlayerStatus.PLAYING) mPlayer.start();
                    } catch (Exception ignored) {
                    }
                }
            }, 700L);

            markAsPlayed();

            // Set before trackMediaPlayer wakes the poller, so the poller does not see a stale
            // status and park again.
            mPlayerStatus = PlayerStatus.PLAYING;
            trackMediaPlayer();
            showStatus(mPlayerStatus);

            ServiceProvider.get(Analytics.class).trackBtnPressPlay();
        }
    }

	private void stopPlaying() {

        // Pauses instead of stopping the MediaPlayer, so the player stays prepared and
        // startPlaying can seek and start it again without another prepare.
        AudioUtils.setStreamSolo(this, AudioManager.STREAM_VOICE_CALL, false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Also safe when the player has already finished, since pause is only called while it
        // reports playing.
        if (mPlayer != null && mPlayer.isPlaying()) mPlayer.pause();

        mPlayerStatus = PlayerStatus.STOP;
        showStatus(mPlayerStatus);
	}

    /**
     * Only reached from togglePlay in the PLAYING state, where mPlayer exists.
     */
    private void pausePlaying() {

        AudioUtils.setStreamSolo(this, AudioManager.STREAM_VOICE_CALL, false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPlayer.pause();
        mPlayerStatus = PlayerStatus.PAUSED;
        showStatus(mPlayerStatus);
    }

    /**
     * Resumes from the paused position at once, with no seek and none of startPlaying's 700 ms
     * delay.
     */
    private void continuePlaying() {

        AudioUtils.setStreamSolo(this, AudioManager.STREAM_VOICE_CALL, true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPlayerStatus = PlayerStatus.PLAYING;
        trackMediaPlayer();
        mPlayer.start();
        markAsPlayed();

        showStatus(mPlayerStatus);
    }

    /**
     * Runs only while the voicemail is new. It clears the flag, marks the record dirty for sync
     * and starts UpdateDirtyVoicemails, so repeated plays send no extra calls.
     */
    private void markAsPlayed() {
        // Set the voicemail that was played to not new
        if (mVoicemail != null && mVoicemail.isNew()) {
            mVoicemail.setNew(false);
            mVoicemail.setDirty(true);
            mVoiceMailRepo.update(mVoicemail);
            ApiManager.getInstance(getApplicationContext()).makeCall(new UpdateDirtyVoicemails());
        }
    }

    private void updateSeekBar(int progress) {
        if (!hideUpdateProgressBar) {

            // The bar only moves forward here; going back happens through the user's own drag or
            // the explicit resets to zero.
            if (progress > mSeek.getProgress()) {
                mSeek.setProgress(progress);
            }

            // Assumes a player exists. The text is capped at the voicemail's stored length; for
            // example, 61 s into a 60 s voicemail shows "1m 0s".
            int currentDuration = mPlayer.getCurrentPosition() / 1000;
            if (mVoicemail != null && currentDuration > mVoicemail.getDuration()) {
                mTxtSeek.setText(formatSeconds(mVoicemail.getDuration()));
            } else {
                mTxtSeek.setText(formatSeconds(currentDuration));
            }
        }
	}

	/**
	 * Starts the poller on its first call and later only wakes it.
	 */
	private void trackMediaPlayer() {
		
		if(mPollThread == null) {
			mPollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The poller loops for the life of the activity: it posts the playback
					// percentage to the UI thread every MEDIA_POLL_INTERVAL_MS ms, and once the status
					// is no longer PLAYING it parks in wait() on its own Thread object. Only the
					// else branch below wakes it again. The interrupt from onDestroy ends it.
					while (true) {
						// Computes the playback percentage off the UI thread. updateSeekBar then
						// runs on the UI thread, because views may only be changed there.
						final int progress = (int) (((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateSeekBar(progress);
							}
						});

						try {
							Thread.sleep(MEDIA_POLL_INTERVAL_MS);
						} catch (InterruptedException e) {
							return;
						}
						if (mPlayerStatus != PlayerStatus.PLAYING) {
							try {
								// wait must be called while holding the thread's monitor, or it
								// throws IllegalMonitorStateException.
								synchronized (mPollThread) {
									mPollThread.wait();
								}
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}
			});
			mPollThread.start();
		} else {
			synchronized (mPollThread) {
				// Notifies only a parked poller; a sleeping one sees PLAYING at its next status
				// check by itself.
				if (mPollThread.getState() == Thread.State.WAITING) {
					mPollThread.notifyAll();
				}
			}
		}
	}

	/***
	 * Handles the play button depending on the current state of the player.
	 */
	private void togglePlay() {
		// DISABLED does nothing, so the button is inert until a voicemail has been loaded.
		switch (mPlayerStatus) {
		case STOP:
			// Start playing if the player is playable
			startPlaying();
			break;
		case PLAYING:
			pausePlaying();
			break;
		case PAUSED:
			continuePlaying();
			break;
		case NEEDS_TO_DOWNLOAD:
			callVoiceMail();
			break;
		default:
			break;
		}
	}

	private void callVoiceMail() {
		// Opens the dialer with the voicemail number from resources; any failure to start it is
		// ignored.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);

        callIntent.setData(Uri.parse("tel:" + getString(R.string.voicemail_number)));

        try {
            startActivity(callIntent);
        } catch (Exception ignored) {
        }
    }

	@Override
	public void onApiResult(final ApiManager.ApiResult result) {
		// No errors are shown while an AMR is playing
		if (!isPlaying()) {
			runOnUiThread(new Runnable() {
				public void run() {
					showLoading(false);
					// If the file is still missing after the call, the state goes back to
					// NEEDS_TO_DOWNLOAD, so the button offers to call the voicemail number.
					if (mVoicemail != null && !mVoicemail.isReallySaved(DetailActivity.this)) {
						mPlayerStatus = PlayerStatus.NEEDS_TO_DOWNLOAD;
						showStatus(mPlayerStatus);
					}
					switch (result) {
					case SUCCESS:
						// SUCCESS reloads the voicemail from the current intent, so a downloaded
						// file is prepared or shown.
						handleIntent(getIntent());
						break;
					case FAILURE_UNKNOWN:
						showDialog(getString(R.string.error_unknown_downloading_amr));
						break;
					case FAILURE_TIMEOUT:
						showDialog(getString(R.string.error_timeout));
						break;
					case NOT_ON_MOBILE_DATA_CONNECTION:
						// Each failure result maps to its own error dialog; other results only
						// hide the spinner.
						showNotOnMobileConnectionDialog();
						break;
					case AUTHENTICATION_BLOCKED:
						showDialog(getString(R.string.error_authentication_blocked));
						break;
					default:
						break;
					}
				}
			});
		}
	}

    private void showNotOnMobileConnectionDialog() {

        try {
            // Both fields point at the same dialog, so either dismiss branch in
            // onNegativeButtonClicked can close it.
            mDialogPlayStore = mDialogFragment = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(R.string.error_not_on_data_network)
                    .setTitle(R.string.error_title)
                    .setPositiveButtonText(R.string.Resolve)
                    .setNegativeButtonText(R.string.Ignore)
                    .setRequestCode(REQUEST_APN)
                    .show();
        } catch (Exception e) {
        }
    }


    private void showDialog(String message) {
		// Hides any share progress dialog so that only the error dialog is showing; any exception
		// while showing it is ignored.
		hideProgressDialog();
		try {
			mDialogFragment = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(message).setTitle(R.string.error_title).setCancelable(true).show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At completion the player no longer reports playing, so stopPlaying only resets the
		// status, window flag and stream. The bar is left at 100, so the next play restarts from
		// zero through startPlaying's end check.
		stopPlaying();
		mSeek.setProgress(100);
	}

	@Override
	public void onAmrDownload(@NonNull VoiceMail voicemail, final Boolean downloaded) {
		// Ignores callbacks for other voicemails, because the download listener can report on
		// voicemails not shown here.
		if (mVoicemail != null && voicemail.getId().equals(mVoicemail.getId())) {
			DebugLogger.getInstance(this).log("obravia_vvm", "amr downloaded for voicemail " + voicemail.getId());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (downloaded && mVoicemail != null) {

                        if (mVoicemail.isReallySaved(DetailActivity.this)) {

                            if (mVoicemail.isPdf()) {
                                showPdf();
                            } else {

                                // Start playback right away when the user was waiting for the download

                                boolean startPlaying = false;

                                // Plays automatically only if the user was still waiting for this
                                // download; if the status has already moved on, the file is just
                                // prepared.
                                if (mPlayerStatus == PlayerStatus.NEEDS_TO_DOWNLOAD) {

                                    startPlaying = true;
                                }

                                if (mPlayer == null) {
                                    // MediaPlayer is not loaded yet
                                    mPlayer = new MediaPlayer();
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                    // Clears the drag flag once a seek finishes, so the poller
                                    // resumes updating the bar.
                                    mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                        @Override
                                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                                            hideUpdateProgressBar = false;
                                        }
                                    });
                                    mPlayer.setOnCompletionListener(DetailActivity.this);
                                    mPlayer.setOnErrorListener(DetailActivity.this);
                                }
                                mPlayerStatus = PlayerStatus.STOP;
                                showLoading(false);
                                showStatus(mPlayerStatus);
                                prepareFile(startPlaying);
                            }
                        } else {
                            // The download reported success but the file is still not saved
                            // locally, so the error for the matching file type is shown.
                            showLoading(false);

                            if (mVoicemail.isPdf()) showDialog(getString(R.string.error_unknown_downloading_pdf));
                            else showDialog(getString(R.string.error_unknown_downloading_amr));
                        }
					} else {
						// A failed download shows the PDF or audio download error, depending on
						// the voicemail's type.
						showLoading(false);

						if (mVoicemail.isPdf()) {
							showDialog(getString(R.string.error_unknown_downloading_pdf));
						} else {
							showDialog(getString(R.string.error_unknown_downloading_amr));
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DebugLogger.getInstance(this).log("obravia_vvm", "media error " + what + " " + extra);
		// Returning false makes MediaPlayer call onCompletion next, so an error also resets the
		// player status through stopPlaying.
		return false;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {

        if (requestCode == REQUEST_APN) {
            // Opens the APN settings screen in a new task.
            Intent network = new Intent();
            network.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            network.setAction(Settings.ACTION_APN_SETTINGS);
            startActivity(network);
        } else if (requestCode == REQUEST_PDF) {

            try {
                // Opens a store search for PDF readers; any failure to start it is ignored.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(String.format("http://play.google.com/store/search?q=%s&c=apps", Uri.encode("Pdf reader"))));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(goToMarket);
            } catch (Exception ignored) {
            }
        }
    }

	@Override
	public void onNegativeButtonClicked(int requestCode) {

        if (requestCode == REQUEST_APN) {

            // Each request code dismisses the dialog field kept for it, if any.
            if (mDialogFragment != null) mDialogFragment.dismiss();
        } else if (requestCode == REQUEST_PDF) {

            if (mDialogPlayStore != null) mDialogPlayStore.dismiss();
        }
    }

	@Override
	public void onNeutralButtonClicked(int requestCode) {
	}

	/*
	 * Disable and enable the player depending on the status of the player
	 */
	private void showStatus(PlayerStatus playerStatus) {

        // Keeps the seek bar's enabled state and the play button icon in line with the status.
        // DISABLED leaves the icon unchanged.
        switch (playerStatus) {
            case DISABLED:
                mSeek.setEnabled(false);
                break;
            case STOP:
                mSeek.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector);
                break;
            case PLAYING:
                mSeek.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_pause_selector);
                break;
            case PAUSED:
                mSeek.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector);
                break;
            case NEEDS_TO_DOWNLOAD:
                mSeek.setEnabled(false);
                mImgPlayPause.setImageResource(R.drawable.btn_call_voicemail);
                break;
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Home returns true and goes to the dashboard; delete and forward still fall through
			// to the superclass.
			onUpButtonPressed();
			return true;

		} else if (item.getItemId() == R.id.action_delete) {
			onDeleteMenuPressed();
		} else if (item.getItemId() == R.id.action_forward) {
			onShareMenuPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	private void onDeleteMenuPressed() {
		if (mVoicemail == null) {
			return;
		}

        if (!mVoicemail.isPdf()) {
            // An audio voicemail is not deleted while it is playing or before any player exists; a
            // PDF voicemail can always be deleted.
            if (mPlayer == null || mPlayer.isPlaying()) return;
        }

		mVoicemail.setDirty(true);
		mVoiceMailRepo.deleteVoiceMail(getApplicationContext(), mVoicemail);
		final Intent intent = new Intent(this, DashboardActivity.class);
		final ArrayList<String> deletedIds = new ArrayList<String>();
		deletedIds.add(mVoicemail.getId());
        // Passes the deleted id to the dashboard. CLEAR_TOP reuses an existing dashboard instead
        // of stacking a new one.
        intent.putStringArrayListExtra(DashboardActivity.KEY_DELETED, deletedIds);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void onShareMenuPressed() {
        if (mVoicemail == null)
		    return;

		List<String> voicemailIds = new ArrayList<String>(1);
        voicemailIds.add(mVoicemail.getId());
        ShareManager shareManager = new ShareManager(this);
        // shareVoiceMails reports whether sharing could start at once. If not, a progress dialog
        // is shown until the download callback hides it.
        boolean sharedAtOnce = shareManager.shareVoiceMails(this, voicemailIds, new ShareManager.AmrsDownloadedListener() {
			public void onAmrDownloaded(Boolean downloaded) {
				hideProgressDialog();
			}
        });
        if (!sharedAtOnce)
            showShareDownloadAmrDialog(this);
    }

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Examples: 125 gives "2m 5s", 45 gives "45s" and 0 gives "0s".
	 */
	private String formatSeconds(int seconds) {
		int minutes = seconds / 60;
		int sec = seconds % 60;

		String result = "";
		if (minutes > 0) {
			result += minutes + "m ";
		}
		result += sec + "s";
		return result;
	}

	private void onUpButtonPressed() {
        final Intent intent = new Intent(this, DashboardActivity.class);

        // Goes to the dashboard without animation, clearing activities above it, then finishes
        // this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	/**
	 * Any requested animation is replaced by none.
	 */
	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Transitions are always disabled
		super.overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Based on the tracked status, not the MediaPlayer, so it is already true during
	 * startPlaying's 700 ms delayed start.
	 */
	private boolean isPlaying() {
		return mPlayerStatus == PlayerStatus.PLAYING;
	}
	
	private void showShareDownloadAmrDialog(CoreActivity activity) {
		// Hides any earlier progress dialog first, so mProgressDialog always refers to the one on
		// screen.
		hideProgressDialog();
		String message = getString(R.string.share_downloading_amr);
		String title = getString(R.string.share_downloading_amr_audio_title);

		mProgressDialog = (ProgressDialogFragment) ProgressDialogFragment.createBuilder(activity,
				activity.getSupportFragmentManager()).setMessage(message).setTitle(
				title).show();
	}

	/**
	 * Flips the stored state and applies it right away.
	 */
	private void toggleSpeaker() {
        mIsSpeakerOn = !mIsSpeakerOn;

        setSpeaker(mIsSpeakerOn);
    }

    /**
     * Turning the speaker on saves the current volume and raises the stream to its maximum;
     * turning it off restores the saved volume. Example: volume 3 of 5 becomes 5 with the speaker
     * on and 3 again with it off.
     */
    private void setSpeaker(Boolean isSpeakerOn) {

        if (isSpeakerOn) {
            mVoicemailVolume = AudioUtils.getVolume(this, AudioManager.STREAM_VOICE_CALL);
            AudioUtils.setVolume(this, AudioManager.STREAM_VOICE_CALL, AudioUtils.getMaxStreamVolume(this, AudioManager.STREAM_VOICE_CALL));
            mImgSpeaker.setImageResource(R.drawable.btn_speaker_selector_on);
        } else {
            AudioUtils.setVolume(this, AudioManager.STREAM_VOICE_CALL, mVoicemailVolume);
            mImgSpeaker.setImageResource(R.drawable.btn_speaker_selector_off);
        }

        AudioUtils.setSpeakerOn(this, isSpeakerOn, AudioManager.STREAM_VOICE_CALL);
    }


    /**
     * Swaps the play controls for the open-PDF button, which is enabled only once the file is
     * saved.
     */
    private void showPdf() {
		mBtnOpenPdf.setVisibility(View.VISIBLE);
		mImgPlayPause.setVisibility(View.GONE);

		mLinPlay.setVisibility(View.GONE);

        // Enable the button when the file is really saved
        if (mVoicemail != null && mVoicemail.isReallySaved(this)) {
			mBtnOpenPdf.setEnabled(true);
		} else {
			mBtnOpenPdf.setEnabled(false);
		}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){

        // Volume keys are taken over only while the player is actually playing; otherwise they
        // keep their default handling.
        if (mPlayer != null && mPlayer.isPlaying()) {

            int action = event.getAction();

            switch (event.getKeyCode()) {
                // Both key actions are consumed, but the volume changes only on key up for volume
                // up and on key down for volume down, so each press adjusts the voice-call stream
                // once.
                case KeyEvent.KEYCODE_VOLUME_UP:

                    if (action == KeyEvent.ACTION_UP)
                        AudioUtils.adjustVolume(this, AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:

                    if (action == KeyEvent.ACTION_DOWN)
                        AudioUtils.adjustVolume(this, AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * DISABLED is the initial state. STOP, PLAYING and PAUSED apply once a file is prepared, and
     * NEEDS_TO_DOWNLOAD applies while the file is missing.
     */
    private enum PlayerStatus {
        DISABLED, STOP, PLAYING, PAUSED, NEEDS_TO_DOWNLOAD;
    }
}
