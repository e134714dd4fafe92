/*
 * Pushes locally changed greetings to the server. After selecting the Greetings folder and
 * draining leftover replies, it walks every stored greeting marked dirty. The selected one has its
 * audio and metadata uploaded and then its flags stored; the others only have their flags stored.
 * A greeting loses its dirty mark only once its flags are stored. The registered listener learns
 * whether any such store succeeded, either from the finally block of run or from onNotCalled.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.manager.GreetingsParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class UpdateDirtyGreetingsCall extends BaseCall
{

	/**
	 * Optional; while it is null, completion is not reported.
	 */
	private UpdateDirtyGreetingsCall.onCompleteListener mCompleteListener;

	public interface onCompleteListener
	{
		void onCompleted(Boolean pHasUploaded);
	}


	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		// Set to true only after a flag store succeeds, so the listener receives false when
		// nothing was pushed.
		Boolean hasUploaded = false;
		try
		{
			// 0 Select greetings mailbox.
			SelectGreetingsBoxCall selectGreeting = new SelectGreetingsBoxCall();
			selectGreeting.run(pContext, pOut, pIn, pServerOut);

			GreetingsRepo greetingRepo = (GreetingsRepo)DatabaseManager.getDefaultDB(pContext).getRepository(Greeting.class);
	
			while(isReadyDelayed(pIn))
			{
				String response = pIn.readLine();
				DebugLogger.getInstance(pContext).log("obravia_vvm_api", response);
			}
			
			for(Greeting greeting : greetingRepo.findAll())
			{
				if(greeting.isDirty())
				{
					if(greeting.IsSelected())
					{
						// upload the amr and its metadata.
						if(GreetingsParser.getInstance(pContext).uploadGreeting(pContext, greeting, pOut, pIn, pServerOut) != null)
						{
							// Saved right after the upload and before the flag store, so changes
							// made during the upload are kept even if the flag store fails and the
							// greeting stays dirty.
							greetingRepo.update(greeting);
							
							if(GreetingsParser.getInstance(pContext).storeNewFlags(pOut, pIn, greeting))
							{
								greeting.setIsDirty(false);
								greetingRepo.update(greeting);
								hasUploaded = true;
							}
						}
					}
					else
					{
						if(GreetingsParser.getInstance(pContext).storeNewFlags(pOut, pIn, greeting))
						{
							greeting.setIsDirty(false);
							greetingRepo.update(greeting);
							hasUploaded = true;
						}	
					}
					
					
				}
			}


		} 
		catch(Exception e) 
		{
			// Returning here does not skip finally: INBOX is still selected and the listener hears
			// about the uploads done before the failure.
			return OmtpRunnable.OmtpReturnCall.SUCCESS;
		}
		finally
		{
			SelectMailBoxCall selectmail = new SelectMailBoxCall();
			selectmail.run(pContext, pOut, pIn, pServerOut);
			fireCompleteListener(hasUploaded);

		}
		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context pContext)
	{
		// The listener is informed even when the call is skipped, and it is told that nothing was
		// uploaded.
		fireCompleteListener(false);
	}

	private void fireCompleteListener(Boolean pHasChanged)
	{
		if(mCompleteListener != null)
		{
			mCompleteListener.onCompleted(pHasChanged);
		}
	}

	public void setCompleteListener(onCompleteListener pCompleteListener)
	{
		mCompleteListener = pCompleteListener;
    }	
}
