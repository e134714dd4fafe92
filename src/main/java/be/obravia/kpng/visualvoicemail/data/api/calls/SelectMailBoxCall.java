/*
 * Reselects INBOX on the open session with a tagged IMAP SELECT, waits for the reply and logs each
 * line it drains. The greeting calls run it in their finally blocks so that later voicemail
 * commands act on the inbox. SUCCESS is returned without checking the reply.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SelectMailBoxCall extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		pOut.println("02 SELECT INBOX");
		pOut.flush();

		blockingSleepUntilReadyOrTimeout(pIn, 3200);

		// Select command MOET wachten, anders komt er rommel volgende keer tijdens flush...
		while(isReadyDelayed(pIn)) 
		{
			String response = pIn.readLine();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", response);
		}

		// Logged whether or not the server accepted the select.
		DebugLogger.getInstance(pContext).log("obravia_vvm", "Selected mailbox");

		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context pContext) {}
}
