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

		String line = pReader.readLine();
		while (line != null && !line.contains("+") && isReadyDelayed(pReader))
		{
			line = pReader.readLine();
		}

		AuthenticationManager authManager = new AuthenticationManager(pContext);
		String md5response = authManager.getMd5Response(line, ConfigManager.getInstance(pContext).getConfig().mU, ConfigManager.getInstance(pContext).getConfig().mPw);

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

		// read responses until success or failure is reported
		do
		{
			line = pReader.readLine();
			pWriter.println();
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", "Login response" + line);
			if (line != null && line.contains("OK - success"))
			{
				return OmtpReturnCall.SUCCESS;
			}
			// A closed connection or any other tagged reply ends the wait.
		} while (line != null && !line.contains("failure") && !line.startsWith("01 "));

		return line == null ? OmtpReturnCall.UNKNOWN : OmtpReturnCall.FAILURE;

	}

	@Override
	public void onNotCalled(Context pContext) {
	}

}
