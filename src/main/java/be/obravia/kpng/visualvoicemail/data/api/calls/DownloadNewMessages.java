/*
 * Syncs the local voicemail list with the server. It fetches every UID, builds a VoiceMail for
 * each one, fills in flags, duration and date from the server, and adds or updates each record. If
 * auto-download is on and there is a network connection, it downloads audio for incomplete stored
 * voicemails and for the fetched ones, telling the AMR listeners about each attempt. It can then
 * show a notification, and it always fires the repository update listeners.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.NotificationManagerWrapper;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import co.selrania.android.utils.network.ConnectivityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DownloadNewMessages extends BaseCall
{
	/**
	 * Off by default. A notification is shown only when this is true.
	 */
	private Boolean					mShowNotification		= false;
	/**
	 * If set, this voicemail is shown in the notification in preference to any downloaded one.
	 */
	private VoiceMail				mSyncVoiceMail;
	private List<AmrDownloadListener>	mAmrDownloadListeners	= new ArrayList<AmrDownloadListener>();

	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader, OutputStream pOs) throws IOException, InterruptedException
	{

		VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(pContext).getRepository(VoiceMail.class);
		try
		{
			// get relevant messages again
			List<VoiceMail> fullList = new ArrayList<VoiceMail>();
			// fullList keeps the UIDs in the order the server returned them.
			List<String> uidsBackFromServer = VoiceMailParser.getInstance(pContext).getAllUids(pContext, pWriter, pReader);
			// A failed search gives null: the sync then goes on with no server voicemails.
			for (int i = 0; uidsBackFromServer != null && i < uidsBackFromServer.size(); i++)
			{

				VoiceMail newVm = new VoiceMail();
				newVm.setId(uidsBackFromServer.get(i));
				fullList.add(newVm);
			}

			// update flags (whether it is marked read, perhaps also deleted)
			VoiceMailParser.getInstance(pContext).updateFlags(pContext, fullList, pWriter, pReader);
			// get all info of this voicemail (duration, date and status)
			VoiceMailParser.getInstance(pContext).updateDurationAndDate(fullList, pWriter, pReader);

			for (int x = 0; x < fullList.size(); x++)
			{
				// Records are stored before any download is tried, so they stay saved even if a
				// download fails.
				voiceMailRepo.addOrUpdate(fullList.get(x));
			}
			// auto download voicemails
			VoiceMail lastDownloadedVoiceMail = null;
			if (SettingsManager.getInstance(pContext).isAutoDownloading() && ConnectivityUtils.hasNetworkConnection(pContext))
			{

				// if there are some voicemail not fully saved, auto-download it
				List<VoiceMail> toDownload = voiceMailRepo.getIncompleteVoicemails(pContext);

				for (int i = 0; i < toDownload.size(); i++)
				{
					fullList.add(0, toDownload.get(i));
				}

				for (int x = 0; x < fullList.size(); x++)
				{
					VoiceMail v = fullList.get(x);

					// Saved and deleted voicemails are skipped, and a failed download does not
					// stop the loop.
					if (!v.isReallySaved(pContext) && !v.isDeleted())
					{
						if (VoiceMailParser.getInstance(pContext).downloadAmr(pContext, v, pWriter, pReader))
						{
							// Ends up as the last successful download in list order.
							lastDownloadedVoiceMail = v;
							fireAmrDownloadListeners(v, true);
						} else
						{
							fireAmrDownloadListeners(v, false);
						}

					}

					DebugLogger.getInstance(pContext).log("obravia_vvm", v.isReallySaved(pContext) ? "VoiceMail has been saved" : "Voicemail has not been saved");
				}
			}

			for (int x = 0; x < fullList.size(); x++)
			{
				// Saves every entry again after the downloads, including the stored entries added
				// at the front.
				voiceMailRepo.update(fullList.get(x));
			}

			// Uses the repository's count of new voicemails, not just the entries handled in this
			// run.
			if (mShowNotification && voiceMailRepo.getNewVoiceMailCount() > 0)
			{
				if (mSyncVoiceMail != null)
				{
					NotificationManagerWrapper.getInstance(pContext).showNotification(mSyncVoiceMail);

				} else if (lastDownloadedVoiceMail != null)
				{
					NotificationManagerWrapper.getInstance(pContext).showNotification(lastDownloadedVoiceMail);

				} else if (fullList.size() > 0)
				{
					// Falls back to the last entry. This is the last server UID unless the server
					// returned none.
					NotificationManagerWrapper.getInstance(pContext).showNotification(fullList.get(fullList.size() - 1));
				}
			}

			// SUCCESS even when the UID search failed or downloads failed. Failures reach callers
			// only through the listeners or an exception.
			return OmtpReturnCall.SUCCESS;

		} finally
		{
			// Runs even when an exception propagates, so observers always refresh.
			voiceMailRepo.fireUpdateListeners();
		}

	}

	@Override
	public void onNotCalled(Context pContext)
	{
		// Even when the call is skipped, the sync voicemail is still shown and observers are still
		// refreshed.
		if (mShowNotification && mSyncVoiceMail != null)
		{
			NotificationManagerWrapper.getInstance(pContext).showNotification(mSyncVoiceMail);
		}
		VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(pContext).getRepository(VoiceMail.class);
		voiceMailRepo.fireUpdateListeners();
	}

	public void setShowNotification(Boolean pShowNotification)
	{
		this.mShowNotification = pShowNotification;
	}

	public void setSyncVoiceMail(VoiceMail pSyncVoiceMail)
	{
		this.mSyncVoiceMail = pSyncVoiceMail;
	}

	public void addAmrListener(AmrDownloadListener pAmrDownloadListener)
	{
		if (pAmrDownloadListener != null)
		{
			if (!mAmrDownloadListeners.contains(pAmrDownloadListener))
			{
				mAmrDownloadListeners.add(pAmrDownloadListener);
			}
		}
	}

	public void fireAmrDownloadListeners(VoiceMail pVoiceMail, boolean pSuccess)
	{
		for (AmrDownloadListener l : mAmrDownloadListeners)
		{
			if (l != null)
			{
				l.onAmrDownload(pVoiceMail, pSuccess);
			}
		}
	}

	public List<AmrDownloadListener> getmAmrDownloadListeners()
	{
		return mAmrDownloadListeners;
	}
}
