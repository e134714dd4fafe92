/*
 * Builds, posts and cancels the new-voicemail notification, and posts a separate error
 * notification. One shared instance keeps the first context and the voicemail repository.
 * showNotification briefly wakes the screen, then builds a big-text notification listing every new
 * voicemail, with a count-based title, the caller's contact photo and a tap target. Both
 * notifications use one channel, created on Android O and later when it is missing. Both also use
 * the user's chosen sound, or the system default when none is set.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;

import androidx.core.app.NotificationCompat;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.BadgeUtil;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import co.selrania.android.application.util.ScreenUtils;
import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class NotificationManagerWrapper {
	/**
	 * Both notifications post to this channel. Once the channel exists, the settings in
	 * buildNewVoicemailNotificationChannel are not applied again.
	 */
	private static final String CHANNEL_NEW_VOICEMAIL = "new_voicemail";
	
	/**
	 * DATA15 is the Data-table column that holds a contact photo's bytes; fetchThumbnail reads it
	 * as column 0.
	 */
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] { ContactsContract.Data.DATA15 };

	private static NotificationManagerWrapper mInstance;

	private VoiceMailRepo mVoiceMailRepo;
	private Context mContext;

	/**
	 * Fixed ID, so each new post replaces the previous voicemail notification instead of stacking,
	 * and hideNotification can cancel it.
	 */
	private int POST_JELLY_NOTIFICATION_ID = 63434746;
	/**
	 * A separate ID keeps the error notification from replacing the voicemail notification, and
	 * the reverse.
	 */
	private int ERROR_FULL_MAILBOX_NOTIFICATION_ID = 63434745;
	/**
	 * Used when the voicemail arrived today, giving for example 14:05; older voicemails use
	 * notTodayFormat's day/month/year form.
	 */
	private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat notTodayFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Android vibration pattern: 300 ms off, 700 ms on, then 300 ms off.
	 */
	private long[] mVibratePattern = new long[]{300, 700, 300};
	private static final int WAKELOCK_TIMEOUT_MS = 5000;

	/**
	 * The context passed on the first call is kept for good; later calls ignore their argument.
	 */
	public static NotificationManagerWrapper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationManagerWrapper(context);
		}
		return mInstance;
	}

	private NotificationManagerWrapper(Context context) {
		mContext = context;
		BaseDatabaseManager manager = DatabaseManager.getDefaultDB(mContext);
		mVoiceMailRepo = (VoiceMailRepo) manager.getRepository(VoiceMail.class);
	}

	public void showNotification(VoiceMail voiceMail) {
		DebugLogger.getInstance(mContext).log("obravia_vvm", "Going to show notification");
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on for the notification. The timed acquire below
		// releases the lock by itself after WAKELOCK_TIMEOUT_MS, so there is no release call.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Screen Notifications");
		wakeLock.acquire(WAKELOCK_TIMEOUT_MS);

		makeBigTextNotification(voiceMail);
	}

	public void showErrorNotification(String errorMessage){
		String errorTitle = mContext.getString(R.string.error_title);
		Uri defaultUri;
		// A stored sound URI string takes precedence; null falls back to the system default
		// notification sound.
		if (SettingsManager.getInstance(mContext).getSoundUri() == null) {
			defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			defaultUri = Uri.parse(SettingsManager.getInstance(mContext).getSoundUri());
		}
		buildNewVoicemailNotificationChannel();

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_NEW_VOICEMAIL)
				.setSmallIcon(R.drawable.notification_icon)
				.setVibrate(mVibratePattern)
				.setContentTitle(errorTitle)
				.setAutoCancel(true)
				.setLights(Color.BLUE, 500, 500)
				.setSound(defaultUri)
				.setContentText(errorMessage)
				.setWhen(Calendar.getInstance().getTime().getTime());

		// Passing null makes a tap open the dashboard rather than a single voicemail.
		builder.setContentIntent(generateDetailPendingIntent(null));

		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(ERROR_FULL_MAILBOX_NOTIFICATION_ID, builder.build());
	}

	/**
	 * we build and show the post jelly bean notification
	 *
	 * @param voiceMail The new voice mail
	 */
	private void makeBigTextNotification(VoiceMail voiceMail) {
		final Context context = mContext;
		String title = "";

		// The caller lookup supplies the name, whether the number is a known contact, and the
		// photo ID used for the large icon.
		ContactManager.ContactLookup info = ContactManager.getInstance(context.getApplicationContext()).getNamePhotoForPhoneNumber(voiceMail.getFromWho(mContext));
		// This one count drives the title, the badge, the notification number and which screen a
		// tap opens.
		long newVoiceMailCount = mVoiceMailRepo.getNewVoiceMailCount();
		
		String tickerMsg;
		if (info.isKnown) {
			tickerMsg = context.getString(R.string.notificaiton_ticker) + " " + info.name;
		} else {
			tickerMsg = context.getString(R.string.notificaiton_ticker) + " " + PhoneUtils.formatNumber(voiceMail.getFromWho(mContext));
		}

		// A count of 1 gives "1 " plus the singular string; 3 gives "3 " plus the plural string. A
		// count of 0 also takes the plural branch.
		if (newVoiceMailCount == 1) {
			title = "1 " + context.getString(R.string.notification_subtitle);
		} else {
			title = newVoiceMailCount + " " + context.getString(R.string.notification_subtitle_multiple);
		}

		BadgeUtil.showBadge(mContext.getApplicationContext(), (int)newVoiceMailCount);

		// The expanded view lists every new voicemail, one per line, while the collapsed text
		// shows only the voicemail passed in.
		String bigText = generateBigText(mVoiceMailRepo.getNewVoiceMails());

		Bitmap icon = getProfilePicture(info.mPhotoId);

		Uri defaultUri;
		if (SettingsManager.getInstance(context).getSoundUri() == null) {
			defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			defaultUri = Uri.parse(SettingsManager.getInstance(context).getSoundUri());
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			buildNewVoicemailNotificationChannel();
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_NEW_VOICEMAIL)
				.setSmallIcon(R.drawable.notification_icon)
				.setLargeIcon(icon)
				.setNumber((int)newVoiceMailCount)
				.setVibrate(mVibratePattern)
				.setContentTitle(title)
				.setTicker(tickerMsg)
				.setContentText(getSubTitle(voiceMail))
				.setColor(context.getResources().getColor(R.color.colorPrimary))
				.setAutoCancel(true)
				.setLights(Color.BLUE, 500, 500)
				.setSound(defaultUri)
				.setWhen(Calendar.getInstance().getTime().getTime());

		// With exactly one new voicemail, a tap opens its detail screen; otherwise it opens the
		// dashboard.
		if (newVoiceMailCount == 1) {
			builder.setContentIntent(generateDetailPendingIntent(voiceMail));
		} else {
			builder.setContentIntent(generateDetailPendingIntent(null));
		}

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.bigText(bigText);
		bigStyle.setBigContentTitle(title);
		builder.setStyle(bigStyle);

		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(POST_JELLY_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Creates the channel only if it is missing. High importance allows heads-up display, and
	 * VISIBILITY_SECRET hides the notification on the lock screen.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void buildNewVoicemailNotificationChannel(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			// NO NEED TO BUILD CHANNELS IN PRE-ANDROID O VERSIONS
			return;
		}
		final String channelName = mContext.getString(R.string.notification_subtitle);

		NotificationManager notifManager= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel channel = notifManager.getNotificationChannel(CHANNEL_NEW_VOICEMAIL);

		if (channel == null) {
			channel = new NotificationChannel(CHANNEL_NEW_VOICEMAIL, channelName, NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			channel.enableLights(true);
			channel.setLightColor(mContext.getResources().getColor(R.color.colorPrimary));
			channel.enableVibration(true);
			channel.setShowBadge(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notifManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Requests a square 96 dp thumbnail. If no photo is found, it falls back to the app icon,
	 * using the black variant on API 10 and below.
	 */
	private Bitmap getProfilePicture(Long photoId) {
		int size = (int) ScreenUtils.dp2px(mContext, 96);
		Bitmap bitmap = fetchThumbnail(photoId, null, size, size);
		if (bitmap == null) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_icon_black);
			} else {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_icon);
			}
		}
		return bitmap;
	}

	/**
	 * Generate Intent which launches {@link DetailActivity} for selected VoiceMail
	 * @param tappedVoiceMail The tapped voiceMail
	 * @return the {@link PendingIntent}
	 */
	private PendingIntent generateDetailPendingIntent(VoiceMail tappedVoiceMail) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent for the same
		// activity and replaces its extras. The detail intent therefore always carries the latest
		// voicemail's ID under the key "id".
		Intent resultIntent = null;

		if (tappedVoiceMail != null) {
			resultIntent = new Intent(mContext, DetailActivity.class);
			resultIntent.putExtra("id", tappedVoiceMail.getId());
		} else {
			// Generate general Open Dashboard Intent
			resultIntent = new Intent(mContext, DashboardActivity.class);
		}

		return PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Fetch a thumbnail into the supplied Bitmap
	 *
	 * @param photoId The ID of the photo being retrieved.
	 * @param inBitmap Optional Bitmap to decode the photo into
	 * @param reqWidth The requested Thumbnail width
	 * @param reqHeight The requested Thumbnail height
	 * @return the Bitmap containing the thumbnail or null if not found.
	 */
	@Nullable
	private Bitmap fetchThumbnail(long photoId, Bitmap inBitmap, int reqWidth, int reqHeight) {
		// A photo ID of -1 means there is no photo. Otherwise the bytes are decoded twice: first
		// for bounds only, to choose a sample size, then for real. Any exception, including a null
		// cursor, yields null, and the finally block closes the cursor.
		if (photoId == -1L) {
			return null;
		}
		Bitmap photoBitmap = null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		final Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(photoUri, PHOTO_BITMAP_PROJECTION, null, null, null);
			// No row for this ID means there is no photo, so null is returned.
			if (!cursor.moveToFirst()) {
				return photoBitmap;
			}

			final byte[] thumbnailBytes = cursor.getBlob(0);
			if (thumbnailBytes != null) {
				BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, opts);
				opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
				opts.inJustDecodeBounds = false;
				if(inBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					opts.inBitmap = inBitmap;
				}
				// Decode the byte array into a Bitmap
				photoBitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, opts);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return photoBitmap;
	}

	/**
	 * Calculate sample size for a bitmap
	 *
	 * @param options The bitmap options holding the decoded bounds
	 * @param reqWidth The requested width
	 * @param reqHeight The requested height
	 * @return the sample size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = Math.min(heightRatio, widthRatio);
		}
		return inSampleSize;
	}

	/**
	 * Create big text block with all voicemails included
	 *
	 * @param voiceMails The list of Voicemails
	 * @return The big text block for the post Jelly bean notification.
	 */
	private String generateBigText(List<VoiceMail> voiceMails) {
		// Joins the subtitles with newlines and no trailing one, so three voicemails give
		// "a\nb\nc" and an empty list gives "".
		String bigText = "";
		for (int i = 0; i < voiceMails.size(); i++) {
			bigText += getSubTitle(voiceMails.get(i));
			if (i != voiceMails.size() - 1) {
				bigText += "\n";
			}
		}
		return bigText;
	}

	/**
	 * Build subtitle for voiceMail
	 *
	 * @param voiceMail The VoiceMail we are generating a subtitle for.
	 * @return the subtitle for the VoiceMail passed
	 */
	private String getSubTitle(VoiceMail voiceMail) {
		// The format string receives the caller, with a trailing space, and then the time. The
		// caller is a contact name or a formatted number, looked up again for each voicemail.
		Date newDate = new Date();
		String line = mContext.getString(R.string.notification_stack_line_format);
		ContactManager.ContactLookup info = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(voiceMail.getFromWho(mContext));
		String caller = info.isKnown ? info.name + " " : PhoneUtils.formatNumber(voiceMail.getFromWho(mContext)) + " ";
		Date date = voiceMail.getRealDate();
		String time;
		if (DateUtils.isSameDay(newDate, date)) {
			// today
			time = todayFormat.format(date);
		} else {
			// another day
			time = notTodayFormat.format(date);
		}
		return String.format(line, caller, time);
	}

	/**
	 * Cancels only the voicemail notification; the error notification and the badge are left as
	 * they are.
	 */
	public void hideNotification() {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(POST_JELLY_NOTIFICATION_ID);
	}
}
