/*
 * Carries an array of deleted voicemail ids across a Parcel. The array length is written before
 * the array so the reader can size the array that readStringArray fills.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.os.Parcel;
import android.os.Parcelable;

public class UndoParcelable implements Parcelable {
	private String[] mDeletedIds;
	private int mDeletedIdsLength;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mDeletedIdsLength);
		out.writeStringArray(mDeletedIds);
	}

	public static final Parcelable.Creator<UndoParcelable> CREATOR = new Parcelable.Creator<UndoParcelable>() {
		public UndoParcelable createFromParcel(Parcel in) {
			return new UndoParcelable(in);
		}

		public UndoParcelable[] newArray(int size) {
			return new UndoParcelable[size];
		}
	};

	public String[] getDeletedIds() {
		return mDeletedIds;
	}
	
	public UndoParcelable() {
	}

	/**
	 * Must read in the same order writeToParcel writes: the count first, then the strings into an
	 * array of exactly that size.
	 */
	private UndoParcelable(Parcel in) {
		mDeletedIdsLength = in.readInt();
		mDeletedIds = new String[mDeletedIdsLength];
		in.readStringArray(mDeletedIds);
	}
	
	/**
	 * Keeps the caller's array itself along with its length. A null array throws
	 * NullPointerException here.
	 */
	public void setDeletedIds(String[] deletedIds) {
		this.mDeletedIds = deletedIds;
		this.mDeletedIdsLength = deletedIds.length;
	}
	
}
