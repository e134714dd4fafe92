package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Authentication with a clear text login.
 * Sequence: <br/>
 * - Handshake successful from Handshake call<br/>
 * - LOGIN U P<br/>
 */
public class AuthenticationCall extends BaseCall
{

	@Override
	public OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader, OutputStream pOs) throws IOException, InterruptedException {
		String cmd = "01 LOGIN " + ConfigManager.getInstance(pContext).getConfig().mU + " " + ConfigManager.getInstance(pContext).getConfig().mPw + "\r\n";
		DebugLogger.getInstance(pContext).log("obravia_vvm_api", "01 LOGIN " + ConfigManager.getInstance(pContext).getConfig().mU);
		pWriter.write(cmd);
		pWriter.flush();

		// longer blocking wait period for the login response
		blockingSleepUntilReadyOrTimeout(pReader, DEFAULT_TOTAL_SLEEP_MS*2);

		Boolean foundOkBool = false;
		String line;
		boolean check = isReadyDelayed(pReader);
		while (check)
		{
			// wait for line
			line = pReader.readLine();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", line);

			if (line == null || line.contains("fail"))
			{
				// authentication failed, or the connection closed before an answer
				return line == null ? OmtpReturnCall.UNKNOWN : OmtpReturnCall.FAILURE;
			}
			if (line.startsWith("01 OK"))
			{
				foundOkBool = true;
			}
			check = isReadyDelayed(pReader);
		}
		// Without the tagged OK no login was confirmed, as after a timeout.
		return foundOkBool ? OmtpReturnCall.SUCCESS : OmtpReturnCall.UNKNOWN;

	}

	@Override
	public void onNotCalled(Context pContext) {
	}

}
