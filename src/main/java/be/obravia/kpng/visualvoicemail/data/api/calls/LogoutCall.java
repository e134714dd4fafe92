/*
 * Ends the session with the tagged IMAP LOGOUT command, waits for a reply through the inherited
 * helper and throws away every line that arrives; SUCCESS is returned whatever the server answers.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class LogoutCall extends BaseCall
{

	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		pOut.println("99 LOGOUT");

		blockingSleepUntilReadyOrTimeout(pIn);
		
		// Reply lines are read only to empty the stream; none is inspected.
		while(isReadyDelayed(pIn))
		{
			pIn.readLine();
		}

		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context pContext) {}
}
