/*
 * Shares voicemail audio through the system chooser. Any voicemail whose audio is not yet stored
 * is first downloaded with background API calls. Sharing then copies each file under a name built
 * from its date and caller, and adds provider URIs, a subject and a body text to a SEND or
 * SEND_MULTIPLE intent. Static helpers also build share URIs, delete file trees and list the log
 * files as URIs.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.data.VoicemailFileProvider;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * mContext is static and replaced by every new instance.
 */
public class ShareManager
{
	private static Context mContext;

	/**
	 * Pattern for file names: year, month and day, then an underscore, then hours and minutes.
	 */
	private static SimpleDateFormat mDateFormatShareUri = new SimpleDateFormat("yyyyMMdd_HHmm");
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE dd MM yyyy - HH:mm");

	private int amrsDownloaded = 0;

	public ShareManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns true when the chooser was opened at once. Returns false when downloads were started,
	 * in which case the share happens later, from the download callback. Ids are collected in the
	 * given order, whether or not a download is needed.
	 */
	public Boolean shareVoiceMails(final Activity act, final List<String> voicemailIds,
                                   final AmrsDownloadedListener listener) {
	    final VoiceMailRepo voiceMailRepo =
                (VoiceMailRepo) DatabaseManager.getDefaultDB(mContext).getRepository(VoiceMail.class);

		final List<VoiceMail> voicemailsToDownload = new ArrayList<>();
		List<String> ids = new ArrayList<>();

        // Create a list of places where we actually need to download something
		// check if we need, if so, download them first
		for (String voiceMailId : voicemailIds) {
			VoiceMail voiceMail = voiceMailRepo.findById(voiceMailId);
			if (!voiceMail.isReallySaved(act)) {
				voicemailsToDownload.add(voiceMail);
			}
			ids.add(voiceMail.getId());
		}

		if (voicemailsToDownload.size() == 0) {
			shareSavedVoiceMails(act, ids);
			return true;
		}
		else {
		    // We have items to download!
			downloadAmrs(act, voicemailsToDownload, ids, listener);
			return false;
		}
	}

	private void downloadAmrs(final Activity act, final List<VoiceMail> voicemailsToDownload,
                              final List<String> ids, final AmrsDownloadedListener listener) {
		amrsDownloaded = 0;
		// The loop only queues one DownloadAmr call per missing voicemail. The real completion is
		// reported through each call's listener, not through the task's result.
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {

				for (VoiceMail voiceMail : voicemailsToDownload) {
					DownloadAmr downloadAmr = new DownloadAmr();
					downloadAmr.addListener(new AmrDownloadListener() {
						@Override
						public void onAmrDownload(VoiceMail voiceMail, Boolean success) {
							// Counts every finished download, failed or not. The counter belongs
							// to the instance; downloadAmrs sets it back to 0 for each share.
							amrsDownloaded++;

							if (listener != null) {
								if (!success) {
									listener.onAmrDownloaded(false);
								} else {
									// The count includes failed downloads too. The share starts on
									// the success that brings the count up to the list size.
									if (amrsDownloaded == voicemailsToDownload.size()) {
										listener.onAmrDownloaded(true);
										shareSavedVoiceMails(act, ids);
									}
								}
							}
						}
					});
					downloadAmr.setVoiceMail(voiceMail);
					ApiManager.getInstance(mContext).makeCall(downloadAmr);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean downloadSucceeded) {
				super.onPostExecute(downloadSucceeded);
			}
		};
		task.execute();
    }

	/*
	* Should only be called when the amr's are sure to be downloaded (check all 'isReallySaved')
	*
 	* Creates an intent to pass data
 	*/
	private void shareSavedVoiceMails(Activity act, List<String> ids) {
        VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(mContext).getRepository(VoiceMail.class);
        Intent sendIntent;
        String phoneNumber = "";
        // With several ids, the body text uses the number of the last voicemail found. Ids with no
        // matching voicemail are left out of the stream list.
        if (ids.size() > 1) {
            // SHARE MULTIPLE
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            ArrayList<Uri> uris = new ArrayList<Uri>();

            for (String id : ids) {
                VoiceMail voiceMail = voiceMailRepo.findById(id);
                if (voiceMail != null) {
                    uris.add(getShareUri(mContext, voiceMail));
                    phoneNumber = PhoneUtils.formatNumber(voiceMail.getFromWho(mContext));
                }
            }

            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        else {
            VoiceMail voiceMail= voiceMailRepo.findById(ids.get(0));

            Uri uri = getShareUri(mContext, voiceMail);
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            phoneNumber = PhoneUtils.formatNumber(voiceMail.getFromWho(mContext));
        }

        // The body template's "[Originating MSISDN]" and "%s" are replaced as plain text, not
        // formatted.
        sendIntent.setType("text/html");
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                mContext.getString(R.string.share_mail_body)
                .replace("[Originating MSISDN]", phoneNumber)
                .replace("%s", mContext.getString(R.string.url_share))
        );
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject(ids));
        act.startActivity(Intent.createChooser(sendIntent, mContext.getString(R.string.share_title)));
    }

	/**
	 * Copies the stored file under a readable name and returns the provider URI for that copy.
	 */
	public static Uri getShareUri(Context context, VoiceMail voiceMail) {
		String shareFileName = generateFileName(context, voiceMail);

		FileStorage.INSTANCE.getStorage().shareAs(voiceMail.getFileName(context), shareFileName);

		return VoicemailFileProvider.getUri(context, shareFileName);
	}

    @NonNull
    private static String generateFileName(@NonNull Context context, @NonNull VoiceMail voiceMail) {
        ContactManager.ContactLookup contactLookup = ContactManager.getInstance(context).getNamePhotoForPhoneNumber(voiceMail.getFromWho(context));

        return  mDateFormatShareUri.format(voiceMail.getRealDate())
                + "_"
                + (contactLookup.isKnown ? contactLookup.name : voiceMail.getFromWho(context))
                + "-"
                + voiceMail.getFileName(context);
    }

    /**
     * Children are deleted depth first, because a directory must be empty before it can be
     * deleted. listFiles returns null for unreadable directories, and any error is swallowed, so
     * the delete goes as far as it can.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            if (childFiles != null && childFiles.length != 0) {
                for (File child : childFiles) {
                    try {
                        DeleteRecursive(child);
                    }
                    catch (Exception e) { }
                }
            }
        }

        try { fileOrDirectory.delete(); }
        catch (Exception e) { }
    }

    /**
     * Returns an empty subject for an empty list, or for a single id with no matching voicemail.
     */
    private String generateSubject(List<String> ids) {
        String subject = "";

        if (ids.size() == 1) {
            // special subject, single share
            VoiceMail voiceMail = ((VoiceMailRepo) DatabaseManager.getDefaultDB(mContext).getRepository(VoiceMail.class)).findById(ids.get(0));
            if (voiceMail != null) {
                ContactManager.ContactLookup contactLookup = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(voiceMail.getFromWho(mContext));
                subject = mContext.getString(R.string.share_subject_single);
                String extra = (contactLookup.isKnown ? contactLookup.name : PhoneUtils.formatNumber(voiceMail.getFromWho(mContext))) + " " + mDateFormat.format(voiceMail.getRealDate());
                // If the template has an "XXX" marker, the caller and date text replace it.
                // Otherwise that text is appended after a space.
                if (subject.contains("XXX")) {
                    subject = subject.replace("XXX", extra);
                }
                else {
                    subject += " " + extra;
                }
            }
        }
        else if (ids.size() > 1) {
            subject = mContext.getString(R.string.share_subject_multiple);
        }

        return subject;
    }

    /**
     * Returns one file URI for each log location, in the order the logger gives them.
     */
    public static List<Uri> getLogUri(Context context) {
		String[] logFileLocations = DebugLogger.getInstance(context).getLogFileLocations();
		List<Uri> uris = new ArrayList<>(logFileLocations.length);
		for (int i=0; i<logFileLocations.length;i++) {
			uris.add(Uri.fromFile(new File(logFileLocations[i])));
		}
		return uris;
	}

	/**
	 * Receives false for each download that fails, and true once when all downloads have finished.
	 */
	public interface AmrsDownloadedListener {
		void onAmrDownloaded(Boolean success);
	}
}
