package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import co.selrania.android.utils.network.ConnectivityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DownloadAllMessages extends BaseCall
{

	private FinishedListener			mFinishedListener;
	private List<AmrDownloadListener>	mAmrDownloadListeners	= new ArrayList<AmrDownloadListener>();

	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader, OutputStream pOs) throws IOException, InterruptedException
	{

		VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(pContext).getRepository(VoiceMail.class);

		try
		{

			List<VoiceMail> newVoiceMails = new ArrayList<VoiceMail>();

			List<VoiceMail> fullList = voiceMailRepo.findAll();

			// get relevant messages again
			List<String> uidsBackFromServer = VoiceMailParser.getInstance(pContext).getAllUids(pContext, pWriter, pReader);
			List<String> newUIDs = new ArrayList<String>();

			boolean newVoicemailAllDownloaded = false;

			if (uidsBackFromServer != null)
			{
				int i = 0;
				while (i < uidsBackFromServer.size())
				{
					String uid = uidsBackFromServer.get(i);
					if (!voiceMailRepo.hasVoiceMail(uidsBackFromServer.get(i)))
					{
						// this voicemail was not in the database, so add it to
						// the database
						newUIDs.add(uid);
						VoiceMail newVm = new VoiceMail();
						newVm.setId(uid);
						newVm.setIsVisible(false);
						newVoiceMails.add(newVm);
					}
					++i;
				}

				// get all info of this voicemail (duration, date and status)
				VoiceMailParser.getInstance(pContext).updateDurationAndDate(newVoiceMails, pWriter, pReader);

				// merge old voicemails with the new ones
				for (VoiceMail aNewVoiceMail : newVoiceMails)
				{
					fullList.add(aNewVoiceMail);
				}

				// check voicemails with corrupt info
				List<VoiceMail> corruptVoicemails = getCorruptVoicemails(fullList);

				// update them
				VoiceMailParser.getInstance(pContext).updateDurationAndDate(corruptVoicemails, pWriter, pReader);

				// update the status
				VoiceMailParser.getInstance(pContext).updateFlags(pContext, fullList, pWriter, pReader);

				// add or update all (new voicemails added to the old ones again
				// and updated status for all of them)
				for (int x = 0; x < fullList.size(); x++)
				{
					voiceMailRepo.addOrUpdate(fullList.get(x));
				}

				// check if some voicemail should be removed from the database
				// because they are not on server anymore
				for (VoiceMail voiceMail : fullList)
				{
					if (!uidsBackFromServer.contains(voiceMail.getId()))
					{
						voiceMailRepo.deleteById(voiceMail.getId());
					}
				}

				newVoicemailAllDownloaded = false;

				// if auto download is activated, it's time to download the
				// content of the voicemail
				if (SettingsManager.getInstance(pContext).isAutoDownloading() && ConnectivityUtils.hasNetworkConnection(pContext))
				{
					newVoicemailAllDownloaded = true;
					for (int x = 0; x < fullList.size(); x++)
					{
						VoiceMail v = fullList.get(x);

						// Voicemails that are gone from the server were deleted above.
						if (!v.isReallySaved(pContext) && !v.isDeleted() && uidsBackFromServer.contains(v.getId()))
						{
							if (VoiceMailParser.getInstance(pContext).downloadAmr(pContext, v, pWriter, pReader))
							{
								fireAmrDownloadListeners(v, true);
							} else
							{
								newVoicemailAllDownloaded = false;
								fireAmrDownloadListeners(v, false);
							}
						}

						DebugLogger.getInstance(pContext).log("obravia_vvm", v.isReallySaved(pContext) ? "VoiceMail has been saved" : "Voicemail has not been saved");
					}
				}

				for (int x = 0; x < fullList.size(); x++)
				{
					voiceMailRepo.update(fullList.get(x));
				}

				fireFinishedListener(newVoicemailAllDownloaded);

			} else
			{
				DebugLogger.getInstance(pContext).log("obravia_vvm_api", "UID search didn't give a proper result, CANCEL !");
				fireFinishedListener(false);
				newVoicemailAllDownloaded = false;
			}

			return newVoicemailAllDownloaded ? OmtpReturnCall.SUCCESS : OmtpReturnCall.FAILURE;

		} catch (IOException e)
		{
			fireFinishedListener(false);
			throw e;
		} finally
		{
			voiceMailRepo.fireUpdateListeners();
		}

	}

	@Override
	public void onNotCalled(Context pContext) {
		fireFinishedListener(false);
	}

	public void addAmrListener(AmrDownloadListener pAmrDownloadListener) {
		if (pAmrDownloadListener != null)
		{
			if (!mAmrDownloadListeners.contains(pAmrDownloadListener))
			{
				mAmrDownloadListeners.add(pAmrDownloadListener);
			}
		}
	}

	/**
	 * This fires the listeners with an event containing the voicemail and the
	 * status of it
	 * 
	 * @param pVoiceMail
	 *            voicemail
	 * @param pSuccess
	 *            voicemail status
	 */
	public void fireAmrDownloadListeners(VoiceMail pVoiceMail, boolean pSuccess) {
		for (AmrDownloadListener l : mAmrDownloadListeners)
		{
			if (l != null)
			{
				l.onAmrDownload(pVoiceMail, pSuccess);
			}
		}
	}

	/**
	 * This returns a list of corrupted voicemails. A voicemail is corrupted
	 * when its duration is 0, or its date is missing or 0.
	 * 
	 * @return the list of corrupted voicemails, empty if there are none
	 */
	private List<VoiceMail> getCorruptVoicemails(List<VoiceMail> pVoiceMails) {
		List<VoiceMail> corruptVoicemails = new ArrayList<VoiceMail>();

		for (VoiceMail v : pVoiceMails)
		{

			if (v.getDuration() == 0 || v.getDate() == null || v.getDate().getValue() == 0)
			{

				corruptVoicemails.add(v);
			}
		}
		return corruptVoicemails;
	}

	public List<AmrDownloadListener> getmAmrDownloadListeners() {
		return mAmrDownloadListeners;
	}

	public void setFinishedListener(FinishedListener pListener) {
		mFinishedListener = pListener;
	}

	private void fireFinishedListener(boolean pIsSuccess) {
		if (mFinishedListener != null)
		{
			mFinishedListener.onFinish(pIsSuccess);
		}
	}

	public interface FinishedListener
	{
		void onFinish(boolean pSuccess);
	}

}
