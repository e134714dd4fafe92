package be.obravia.kpng.visualvoicemail.dashboard;

import android.database.Cursor;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

/**
 * Tab listing saved voicemails, including ones deleted but still undoable.
 */
public class SavedFragment extends VoiceMailListFragment {

	/**
	 * Binds Deleted=0, Undo=1 and Saved=0, so a pending-undo item stays listed. Nothing in the app
	 * sets Saved, so every kept voicemail has 0 there.
	 */
	private String[] selectionArgs = {"0", "1", "0"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Cursor getCursor() {
		return DatabaseManager.getDefaultDB(getContext()).getDatabase().query(VoiceMail.getTableName(),
				null, "(Deleted=? OR Undo=?) AND Saved=? AND isVisible=1", selectionArgs, null, null, "Date DESC");
	}
}
