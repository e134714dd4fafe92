/*
 * Downloads the audio of the one voicemail given through setVoiceMail, using
 * VoiceMailParser.downloadAmr. It then writes that record back to the repository and reports the
 * outcome to every registered listener. setVoiceMail must be called before run.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DownloadAmr extends BaseCall
{

    private VoiceMail				mVoicemail;
    private List<AmrDownloadListener>	mListeners	= new ArrayList<AmrDownloadListener>();

    @Override
    public OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader,
	OutputStream pOs) throws IOException, InterruptedException
    {
	// Stays false if anything throws before the download returns, so the finally block then
	// reports failure.
	Boolean downloadSuccess = false;
	try
	{
	    VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(pContext).getRepository(
		VoiceMail.class);
	    downloadSuccess = VoiceMailParser.getInstance(pContext).downloadAmr(pContext, mVoicemail, pWriter, pReader);
	    // The record is saved whether or not the download succeeded.
	    voiceMailRepo.update(mVoicemail);
	    return downloadSuccess ? OmtpReturnCall.SUCCESS : OmtpReturnCall.FAILURE;
	} finally
	{
	    // Listeners hear the outcome on success, on failure and on an exception. On an exception
	    // they get false and the exception still propagates.
	    fireListener(downloadSuccess);
	}
    }

    @Override
    public void onNotCalled(Context pContext)
    {

    }

    public void setVoiceMail(VoiceMail pVoicemail)
    {
	this.mVoicemail = pVoicemail;
    }

    /**
     * Null and duplicate listeners are ignored. The others are called in the order they were
     * added.
     */
    public void addListener(AmrDownloadListener pListener)
    {
	if (pListener != null)
	{
	    if (!mListeners.contains(pListener))
	    {
		mListeners.add(pListener);
	    }
	}
    }

    public void fireListener(Boolean pSuccess)
    {
	if (mListeners != null)
	{
	    for (AmrDownloadListener l : mListeners)
	    {
		if (l != null)
		{
		    l.onAmrDownload(mVoicemail, pSuccess);
		}
	    }
	}
    }

    public VoiceMail getmVoicemail()
    {
	return mVoicemail;
    }

    /**
     * Returns the live list, so a caller's changes to it change who is notified.
     */
    public List<AmrDownloadListener> getmListeners()
    {
	return mListeners;
    }

}
