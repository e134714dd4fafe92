/*
 * Switches the open session to the Greetings folder with an IMAP SELECT, waits using the 3200
 * value passed to the base helper and logs every reply line. SyncGreetingsCall and
 * UpdateDirtyGreetingsCall run it before their greeting work and select INBOX again afterwards.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SelectGreetingsBoxCall extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		// The command is logged before it is sent, so the log shows it even if the write or the
		// wait fails.
		DebugLogger.getInstance(pContext).log("obravia_vvm_api", "03 SELECT Greetings");
		
		pOut.println("03 SELECT Greetings");
		// Flushed so the command reaches the server before the wait for its reply starts.
		pOut.flush();

		blockingSleepUntilReadyOrTimeout(pIn, 3200);

		// Select command MOET wachten, anders komt er rommel volgende keer tijdens flush...
		while(pIn.ready()) 
		{
			String response = pIn.readLine();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", response);
	
		}

		return OmtpRunnable.OmtpReturnCall.SUCCESS;	
	}

	@Override
	public void onNotCalled(Context pContext) {}
}
