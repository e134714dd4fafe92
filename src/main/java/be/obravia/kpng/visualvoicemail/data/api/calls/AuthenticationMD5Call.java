package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.AuthenticationManager;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Authentication with Digest-MD5.
 * Sequence: <br/>
 * - Handshake successful from Handshake call<br/>
 * - Authenticate Digest-MD5<br/>
 * - Wait for the "+" challenge line<br/>
 * - Send the digest response<br/>
 * - OK - success or failure<br/>
 */
public class AuthenticationMD5Call extends BaseCall
{

	@Override
	public OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader, OutputStream pOs) throws IOException, InterruptedException {
		String cmd = "01 authenticate digest-md5";
		DebugLogger.getInstance(pContext).log("obravia_vvm_api", cmd);
		pWriter.println(cmd);
		pWriter.flush();

		blockingSleepUntilReadyOrTimeout(pReader);

		String line1 = pReader.readLine();
		while (line1 != null && !line1.contains("+") && isReadyDelayed(pReader))
		{
			line1 = pReader.readLine();
		}

		AuthenticationManager authManager = new AuthenticationManager(pContext);
		String md5response = authManager.getMd5Response(line1, ConfigManager.getInstance(pContext).getConfig().mU, ConfigManager.getInstance(pContext).getConfig().mPw);

		DebugLogger.getInstance(pContext).log("obravia_vvm_api", md5response);

		if (md5response == null)
		{
			// something went wrong, return BAD login failed
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", "MD5 auth didn't get a response");
			return OmtpReturnCall.UNKNOWN;
		}

		// send
		pWriter.println(md5response);
		pWriter.flush();

		// block and wait for a response
		blockingSleepUntilReadyOrTimeout(pReader, 8000);

		OmtpReturnCall auth2Return = OmtpReturnCall.UNKNOWN;
		// read responses until success or failure is reported
		do
		{
			line1 = pReader.readLine();
			pWriter.println();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", "Login response" + line1);
			if (line1 != null && line1.contains("OK - success"))
			{
				auth2Return = OmtpReturnCall.SUCCESS;
				return auth2Return;
			}
			// A closed connection or any other tagged reply ends the wait.
		} while (line1 != null && !line1.contains("failure") && !line1.startsWith("01 "));

		auth2Return = line1 == null ? OmtpReturnCall.UNKNOWN : OmtpReturnCall.FAILURE;
		return auth2Return;

	}

	@Override
	public void onNotCalled(Context pContext) {
	}

}
