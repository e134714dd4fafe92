/*
 * Loads every voicemail from the default database, lets VoiceMailParser read their server flags
 * over the session streams, then saves each record. The parser's return value is ignored, so flag
 * changes reach the database only through the objects in the list handed to it.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Refreshes the flags of every stored voicemail through VoiceMailParser and stores them. SUCCESS
 * is always returned.
 */
public class UpdateFlags extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(pContext).getRepository(VoiceMail.class);
		Vector<VoiceMail> voiceMailList = voiceMailRepo.findAll();
		// Runs before any save; if it throws, the exception leaves run and the database is left
		// untouched.
		VoiceMailParser.getInstance(pContext).updateFlags(pContext, voiceMailList, pOut, pIn);
		for (VoiceMail voiceMail : voiceMailList)
		{
			voiceMailRepo.update(voiceMail);
		}
		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context pContext) {}
}
