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
	 * Binds Deleted=0 and Undo=1, so a pending-undo item stays listed. Nothing sets Saved, so it
	 * is not a condition.
	 */
	private String[] selectionArgs = {"0", "1"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Cursor getCursor() {
		return DatabaseManager.getDefaultDB(getContext()).getDatabase().query(VoiceMail.getTableName(),
				null, "(Deleted=? OR Undo=?) AND isVisible=1", selectionArgs, null, null, "Date DESC");
	}
}
