package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Sends an active CLOSE_NUT from the client side.<br/>
 * 
 * It uses the next sequence :<br/>
 * <br/>
 * - Handshake and successful login<br/>
 * - CNS3 XCLOSE_NUT<br/>
 * - read and log all response lines<br/>
 */
public class CloseNut extends BaseCall
{
	@Override
	public OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader, OutputStream pOs) throws IOException, InterruptedException {
		String cmd = "CNS3 XCLOSE_NUT";
		pWriter.println(cmd);
		blockingSleepUntilReadyOrTimeout(pReader);
		boolean check = isReadyDelayed(pReader);

		String line;

		while (check)
		// wait for line
		{
			line = pReader.readLine();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", line);
			check = isReadyDelayed(pReader);
		}

		return OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context pContext) {
	}

}
