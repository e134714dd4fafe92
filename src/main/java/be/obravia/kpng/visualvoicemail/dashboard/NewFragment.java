/*
 * Lists voicemails that are not deleted, marked new and visible, newest first, by supplying this
 * query to VoiceMailListFragment.
 */
package be.obravia.kpng.visualvoicemail.dashboard;

import android.database.Cursor;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

public class NewFragment extends VoiceMailListFragment {

	/**
	 * Binds Deleted=0 and New=1.
	 */
	private String[] selectionArgs = {"0", "1"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Cursor getCursor() {
		return DatabaseManager.getDefaultDB(getContext()).getDatabase().query(VoiceMail.getTableName(),
				null, "Deleted=? AND New=? AND isVisible=1", selectionArgs, null, null, "Date DESC");
	}
}
