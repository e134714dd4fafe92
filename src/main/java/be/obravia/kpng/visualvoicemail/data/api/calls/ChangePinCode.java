/*
 * Sends a PIN change command that carries the new and old PIN, then reads reply lines for as long
 * as the reader keeps becoming ready. Each non-null line is mapped to a ChangePasswordResult and
 * passed to the listener. The old PIN, new PIN and listener must be set before run.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Changes the pin code. Every response line is reported to the
 * OnPassChangedListener.
 * 
 * eg. ChangePinCode cp = new ChangePinCode(); cp.setOldPass(<OLD PASS>);
 * cp.setNewPass(<New Pass>); cp.setOnPassChangedListener(...);
 */
public class ChangePinCode extends BaseCall
{

	private String					mNewPass;
	private String					mOldPass;
	private OnPassChangedListener	mListener;

	@Override
	public void onNotCalled(Context pContext){

	}

	@Override
	public OmtpReturnCall run(Context pContext, PrintWriter pWriter, BufferedReader pReader, OutputStream pOs) throws IOException, InterruptedException {
		// block until the default sleep time is over or a response
		// is received, whichever comes first
		String cmd = "CNS1 XCHANGE_TUI_PWD PWD=" + mNewPass + " OLD_PWD=" + mOldPass;
		pWriter.println(cmd);
		blockingSleepUntilReadyOrTimeout(pReader);

		String line;
		boolean check = isReadyDelayed(pReader);
		while (check)
		// wait for line
		{
			line = pReader.readLine();
			if (line != null)
			{
				DebugLogger.getInstance(pContext).log("obravia_vvm_api", line);
				// The checks run in this order, so a line containing "CNS1 OK" counts as success
				// even if it also contains "weak". Any line that matches none of them reports
				// SYSTEM_ERROR, so one run can fire the listener several times.
				if (line.contains("CNS1 OK"))
				{
					fireListener(ChangePasswordResult.SUCCESS);
				} else if (line.contains("weak"))
				{
					fireListener(ChangePasswordResult.WEAK);
				} else if (line.contains("mismatch"))
				{
					fireListener(ChangePasswordResult.MISMATCH);
				} else if (line.contains("invalid"))
				{
					fireListener(ChangePasswordResult.ILLEGAL_CHARS);
				} else
				{
					// another error occurred
					fireListener(ChangePasswordResult.SYSTEM_ERROR);
				}
			}
			check = isReadyDelayed(pReader);
		}

		// The result is SUCCESS whatever the server answered, so callers learn the outcome only
		// through the listener.
		return OmtpReturnCall.SUCCESS;
	}

	/**
	 * With no listener set, the results are dropped.
	 */
	private void fireListener(ChangePasswordResult pResult) {
		if (mListener != null)
		{
			mListener.onPassChanged(pResult);
		}
	}

	public void setOldPass(String pOldPass) {
		mOldPass = pOldPass;

	}

	public void setNewPass(String pNewPass) {
		mNewPass = pNewPass;

	}

	public interface OnPassChangedListener
	{
		void onPassChanged(ChangePasswordResult pResult);
	}

	public enum ChangePasswordResult
	{
		SUCCESS, WEAK, MISMATCH, ILLEGAL_CHARS, SYSTEM_ERROR;
	}

	public void setOnPassChangedListener(OnPassChangedListener pListener) {
		mListener = pListener;
	}

}
