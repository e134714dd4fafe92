/*
 * Sends the local read and delete state of voicemails to the server. The dirty voicemails are
 * loaded, each gets one UID STORE command whose reply is drained, and only after all commands are
 * sent are the records saved with the dirty mark cleared. For deleted voicemails the local audio
 * file is then removed. If a command throws partway through, no record has been saved yet, so all
 * of them stay dirty in the database.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

public class UpdateDirtyVoicemails extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		DebugLogger.getInstance(pContext).log("obravia_vvm_api", "Updating dirty voicemails");
		
		VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance(pContext).getRepository(VoiceMail.class);
		List<VoiceMail> dirtyVoiceMails = voiceMailRepo.getDirtyVoiceMails();

		// discard pending server output
		while(isReadyDelayed(pIn))
		{
			pIn.readLine();
		}

		DebugLogger.getInstance(pContext).log("obravia_vvm_api", dirtyVoiceMails.size() + " dirty voicemails");
		
		for(int i = 0; i < dirtyVoiceMails.size(); i++) 
		{
			VoiceMail voicemail = dirtyVoiceMails.get(i);
			// Example: a voicemail with id 42 that is deleted and already heard yields "05 UID
			// STORE 42 +FLAGS ( \Deleted  \Seen )"; one that is new and not deleted yields the
			// empty list "()".
			String sendmsg = "05 UID STORE " + voicemail.getId() + " +FLAGS (";

			if(voicemail.isDeleted()) 
			{
				sendmsg = sendmsg + " \\Deleted ";
			}

			if(!voicemail.isNew()) 
			{
				sendmsg = sendmsg + " \\Seen ";
			}

			sendmsg = sendmsg + ")";
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", sendmsg);
			
			pOut.println(sendmsg);
			blockingSleepUntilReadyOrTimeout(pIn);

			while(isReadyDelayed(pIn))
			{
				String response = pIn.readLine();
				DebugLogger.getInstance(pContext).log("obravia_vvm_api", response);
			}

			// Only the in-memory copy changes here; it is saved in the loop below.
			voicemail.setDirty(false);
		}

		// A last wait and drain, so trailing replies are not left for the reads of the next call.
		blockingSleepUntilReadyOrTimeout(pIn);

		while(isReadyDelayed(pIn)) 
		{
			String response = pIn.readLine();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", response);
		}

		for(int i = 0; i < dirtyVoiceMails.size(); i++) 
		{
			voiceMailRepo.update(dirtyVoiceMails.get(i));
			File file = FileStorage.getFile(dirtyVoiceMails.get(i).getFileName(pContext));

			// The file is removed only for deleted voicemails and only if it exists, so a missing
			// file is not an error.
			if(dirtyVoiceMails.get(i).isDeleted() && file.exists())
			{
				DebugLogger.getInstance(pContext).log("obravia_vvm_api", "Dirty voicemail marked for deletion, delete amr");
				file.delete();
			}
		}
		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context pContext) {}
}
