/*
 * VoiceMail is a persisted voice-mail entry keyed by a string id and stored through VoiceMailRepo.
 * Boolean columns track its lifecycle (new, downloaded, saved, deleted, dirty, undo, visible), and
 * the repository queries and updates them. The id plus the PDF flag give the local file name
 * checked in FileStorage. The caller number and the ISO8601 date are converted here into display
 * forms.
 */
package be.obravia.kpng.visualvoicemail.data.database.model;

import android.content.Context;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.annotation.Version;
import co.selrania.android.orm.base.BaseEntity;
import co.selrania.android.orm.type.ISO8601Date;

import java.util.Date;

@Entity(name = "VoiceMail", repositoryClass = VoiceMailRepo.class)
public class VoiceMail implements BaseEntity {
	/**
	 * Base of the local file name; VoiceMailRepo parses it with Long.parseLong, so it is expected
	 * to hold digits.
	 */
	@Column
	@PrimaryKey()
	private String id = "";
	@Column
	private String FromWho = "";
	@Column
	private int Duration = 0;
	@Column
	private ISO8601Date Date;
	@Column
	private Boolean Downloaded = false;
	@Column
	private Boolean New = true;
	@Column
	private Boolean Deleted = false;
	@Column
	private Boolean Saved = false;
	@Column
	private Boolean Dirty = false;

    /**
     * Added in schema version 1502; VoiceMailRepo.upgradeTable reads this sinceVersion to decide
     * whether to make every row visible after an upgrade.
     */
    @Column(version=@Version(since=1502))
    private Boolean isVisible = true;

	@Column
	private Boolean Undo = false;
	@Column
	private Boolean IsPdf = false;
	
	/**
	 * Not a column: caches the java.util.Date built from Date on the first successful getRealDate
	 * call.
	 */
	private Date mRealDate;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * FromWho must not be null: the equality checks return false for null, and substring then
	 * throws NullPointerException.
	 */
	public String getFromWho(@NonNull Context context) {
		if ("Unknown".equalsIgnoreCase(FromWho)
				|| "".equalsIgnoreCase(FromWho))
			return context
					.getString(R.string.dashboard_user_private_number);

		String number = FromWho;
		// Safe because an empty FromWho has already returned above.
		String c1 = number.substring(0, 1);
		String c2 = number.length() > 1 ? number.substring(1, 2) : "";

		// A single leading 0 becomes +32, e.g. "0471123456" gives "+32471123456". A leading 00
		// becomes +, e.g. "0031201234567" gives "+31201234567". Other numbers pass through as they
		// are.
		if (c1.equals("0") && !c2.equals("0")) {
			// We have to put the country code in front
			number = "+32" + number.substring(1, number.length());
		} else if (c1.equals("0") && c2.equals("0")) {
			// We have to change the 00 with a +
			number = "+" + number.substring(2, number.length());
		}
		return number.replaceFirst("^0+(?!$)", "");
	}

	public void setFromWho(String fromWho) {
		FromWho = fromWho;
	}

	public ISO8601Date getDate() {
		return Date;
	}
	
    public Date getRealDate() {
        // If Date is null or getValue fails, the catch returns the current time without caching
        // it, so the next call tries again.
        try {
            if (mRealDate == null)
            	mRealDate = new Date(Date.getValue());
            return mRealDate;
        } catch (Exception e) {
        	 return new Date();
        }       
    }

	public void setDate(ISO8601Date date) {
		Date = date;
	}

	public int getDuration() {
		return Duration;
	}

	public void setDuration(int duration) {
		Duration = duration;
	}

	public Boolean isDownloaded() {
		return Downloaded;
	}

	public void setDownloaded(Boolean downloaded) {
		Downloaded = downloaded;
	}

	public void setNew(Boolean aNew) {
		New = aNew;
	}

	public Boolean isNew() {
		return New;
	}

	public Boolean isReallySaved(Context context) {
		return FileStorage.contains(getFileName(context));
	}

	public String getFileLocation(Context context) {
		return FileStorage.getFile(getFileName(context)).getPath();
	}

	/**
	 * The name is the id plus .pdf or .amr according to IsPdf, e.g. id "42" gives "42.amr";
	 * isReallySaved and getFileLocation both look up this name.
	 */
	public String getFileName(Context context) {
		if (isPdf()) {
			return id + ".pdf";
		} else {
			return id + ".amr";
		}
	}
	
	public Boolean isDeleted() {
		return Deleted;
	}
	
	public void setDeleted(Boolean deleted) {
		Deleted = deleted;
	}
	
	public Boolean isSaved() {
		return Saved;
	}
	
	public void setSaved(Boolean saved) {
		Saved = saved;
	}

	public void setDirty(Boolean dirty) {
		Dirty = dirty;
	}

	public Boolean isDirty() {
		return Dirty;
	}
	
	public void setUndo(Boolean undo) {
		Undo = undo;
	}
	
	public Boolean isUndo() {
		return Undo;
	}
	
	public String getLookupFromWho() {
		// Removes every zero anywhere in the number, not only leading ones, e.g. "0471102030"
		// gives "471123".
		return FromWho.replaceAll("0+", "");
	}
	
	public Boolean isPdf() {
		return IsPdf;
	}
	
	public void setIsPdf(Boolean isPdf) {
		IsPdf = isPdf;
	}

    public Boolean isVisible() {
        return this.isVisible;
    }

    public void setIsVisible(Boolean visible) {
        isVisible = visible;
    }
	
	public static String getTableName(){
   		return "VoiceMail";
   	}
}
