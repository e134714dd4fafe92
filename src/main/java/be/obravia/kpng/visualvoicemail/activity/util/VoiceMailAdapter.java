/*
 * Binds voicemail rows from a cursor into a sectioned list and starts a new day header whenever a
 * row falls on a different day than the row before it. Each row view carries a PlaceHolder tag
 * holding its child views and the voicemail it currently shows. fillInPlaceHolder redraws the
 * header, checkbox, undo panel, photo and duration, so recycled views keep no stale state.
 * Selection is a list of voicemail ids that outlives rebinding, and each toggle fires the
 * registered listener. Removing marks a voicemail deleted and undoable in the repository, undo
 * clears both flags, and the cursor is swapped only once no undo is pending.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.animation.ValueAnimator;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.ContactManager;

import co.selrania.android.collections.adapter.SectionedCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class VoiceMailAdapter extends SectionedCursorAdapter {

	private LayoutInflater mInflater;
	private VoiceMailRepo mVoiceMailRepo;
	private Context mContext;
	private View mLastUndoView;
	/**
	 * Ids of checked voicemails. The list outlives individual row views, so rebinding restores
	 * each checkbox from it.
	 */
	private List<String> mSelectedIds;
	/**
	 * Requested thumbnail edge in pixels. It stays -1 until the first row is inflated, then takes
	 * the contact image's layout height.
	 */
	private int mImgContactSize;
	private boolean mIsEditing;
	private VoiceMailToggledListener mVoiceMailToggledListener;

	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Photo.PHOTO /* 0 */
	};


	private SimpleDateFormat dtTitle = new SimpleDateFormat("EEEE dd MM yyyy");
	private SimpleDateFormat dtTime = new SimpleDateFormat("HH:mm");

	public VoiceMailAdapter(Context ctx, Cursor c, boolean autoRequery ) {
		super(ctx, c, autoRequery);
		mImgContactSize = -1;
		mIsEditing = false;
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB(ctx).getRepository(VoiceMail.class);
		mSelectedIds = new ArrayList<String>();
	}
	
	@Override
	protected boolean testSectionHeader(Cursor cur) {		
		// The cursor position is restored on every path because the caller keeps reading this row
		// after the test.
		int savedPosition = cur.getPosition();
		
		final int cDateCol = cur.getColumnIndex("Date");
		Long thisDate = cur.getLong(cDateCol);
		// Only a row with a predecessor can start a section here. At the first row,
		// moveToPosition(-1) fails and the method returns false.
		if ( cur.moveToPosition(cur.getPosition()-1) ) {
			Long previousDate = cur.getLong(cDateCol);
			// Day numbers are epoch milliseconds divided by 86,400,000, so days split at UTC
			// midnight. For example, 90,000,000 and 170,000,000 both give day 1 and no header,
			// while 180,000,000 gives day 2.
			int tDaysThisDate = (int) (thisDate/DateUtils.DAY_IN_MILLIS);
			int tDaysPreviousDate = (int) (previousDate/DateUtils.DAY_IN_MILLIS);
			
			if ( tDaysThisDate != tDaysPreviousDate ) {
				cur.moveToPosition(savedPosition);
				return true;
			}
		}
		
		cur.moveToPosition(savedPosition);
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		DebugLogger.getInstance(context).log("obravia_vvm", "new view");
		
		View v = mInflater.inflate(R.layout.dashboard_li_voicemail, parent, false);
		PlaceHolder p = generatePlaceHolder(v);
		v.setTag(p);

		VoiceMail voicemail = mVoiceMailRepo.getObjectFromCursor(cursor);
		fillInPlaceHolder(voicemail, p);
		return v;
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		VoiceMail voicemail = mVoiceMailRepo.getObjectFromCursor(cursor);
		
		// A reused row's height is reset to wrap content so it sizes to its content again,
		// whatever height it was left with.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();

		if (params != null) {
			params.height = AbsListView.LayoutParams.WRAP_CONTENT ;
			convertView.setLayoutParams(params);
		}
		
		// The tag is the PlaceHolder set in newView, so the view must have been created by this
		// adapter.
		PlaceHolder p = (PlaceHolder) convertView.getTag();
		
		fillInPlaceHolder(voicemail, p);
	}

	private void fillInPlaceHolder(VoiceMail v, final PlaceHolder p) {
		// Stored first because setDuration and the row's click listeners read the voicemail from
		// the holder.
		p.mVoicemail = v;
		// The whole fill runs in one try block. Any exception is only logged and leaves the row
		// partly updated.
		try {
			ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(v.getFromWho(mContext));

			// Section state is read from the adapter's own cursor at its current position, not
			// from a cursor passed in.
			if ( hasSectionHeader(getCursor()) ) {
				p.mTxtTitle.setText(dtTitle.format(v.getRealDate()).toUpperCase());
				p.mLinTitle.setVisibility(View.VISIBLE);
				p.mFrmSeperator.setVisibility(View.GONE);
			} else {
				p.mLinTitle.setVisibility(View.GONE);
				p.mFrmSeperator.setVisibility(View.VISIBLE);
			}
			
			if ( mIsEditing ) {
				p.mChkSelected.setVisibility(View.VISIBLE);
			} else {
				p.mChkSelected.setVisibility(View.GONE);
			}
			
			// Both branches set the checkbox because a recycled view may still show a previous
			// row's state.
			if ( mSelectedIds.contains(v.getId()) ) {
				p.mChkSelected.setChecked(true);
			} else {
				p.mChkSelected.setChecked(false);
			}
			
			if ( v.isUndo() ) {
				this.showUndo(p, true);
			} else {
				this.showUndo(p, false);
			}
			
			p.mTxtName.setText(lookup.name);
			p.mTxtNumber.setText(PhoneUtils.formatNumber(v.getFromWho(mContext)));	
			
			p.mTxtSaved.setVisibility(v.isSaved() ? View.VISIBLE : View.INVISIBLE);
			p.mTxtTime.setText(dtTime.format(v.getRealDate()));
			
			p.mFrmIndicator.setVisibility(v.isNew() ?  View.VISIBLE: View.INVISIBLE );
	
			setDuration(v.getDuration(), p);
	
			setContactPicture(p, lookup);
	
			if ( lookup.isKnown ) {
				p.mImgPerson.assignContactUri(lookup.mContactBadgeUri);
				// A recycled row may still hold the dialer listener; the badge opens the contact.
				p.mImgPerson.setOnClickListener(p.mImgPerson);
			} else {
				// The dial listener captures this row's number at bind time, and each rebind
				// installs a new listener.
				final String num = v.getFromWho(mContext);
				p.mImgPerson.setOnClickListener( new View.OnClickListener() {
					public void onClick(View view)
					{
						String url = "tel:" + num; 
						Intent i = new Intent(Intent.ACTION_DIAL); 
						i.setData(Uri.parse(url)); 
						mContext.startActivity(i);
					}
				});
			}
		} catch ( Exception e ) {
			DebugLogger.getInstance(mContext).log("obravia_vvm", e.getMessage());
		}
	}
	
	@Override
	public boolean isEnabled(int pos) {
		return super.isEnabled(pos);
	}

	private void setDuration(int seconds, PlaceHolder c) {
		// For PDF items the duration value is shown as it is with the unit "p", and the minute
		// views are hidden.
		if ( c.mVoicemail.isPdf() ) {
			c.mTxtLengthS.setText("p");
			
			c.mTxtLength_seconds.setText(c.mVoicemail.getDuration()+"");
			c.mTxtLength_minutes.setVisibility(View.GONE);
			c.mTxtLengthM.setVisibility(View.GONE);
			
		} else {
			
			c.mTxtLengthS.setText("s");
			
			// For example, 125 seconds gives minutes 2 and sec 5. With 45 seconds, minutes is 0,
			// so the minute fields are hidden and only 45 s shows.
			int minutes = seconds / 60;
			int sec = seconds % 60;
			
			if ( minutes == 0 ) {
				c.mTxtLength_minutes.setVisibility(View.GONE);
				c.mTxtLengthM.setVisibility(View.GONE);
			} else {
				c.mTxtLength_minutes.setVisibility(View.VISIBLE);
				c.mTxtLengthM.setVisibility(View.VISIBLE);
				c.mTxtLength_minutes.setText(minutes+"");
			}
			
			
			c.mTxtLength_seconds.setText(sec+"");
		}
	}
	
	private PlaceHolder generatePlaceHolder(View v) {
		final PlaceHolder output = new PlaceHolder();
		
		output.mImgPerson = v.findViewById(R.id.img_contact);
		
		// Taken from the first inflated row only, then reused as the requested decode size for
		// every thumbnail.
		if ( mImgContactSize == -1 ) {
			mImgContactSize = output.mImgPerson.getLayoutParams().height;
		}
		
		output.mRelContent = v.findViewById(R.id.rel_content);
		
		output.mFrmIndicator = v.findViewById(R.id.indicator);
		output.mTxtName = v.findViewById(R.id.txt_name);
		output.mTxtSaved = v.findViewById(R.id.txt_saved);
		output.mTxtNumber = v.findViewById(R.id.txt_number);
		output.mTxtTime = v.findViewById(R.id.txt_date);
		output.mTxtLength_minutes = v.findViewById(R.id.txt_time_length_minutes);
		output.mTxtLengthM = v.findViewById(R.id.txt_time_length_m); 
		output.mTxtLength_seconds = v.findViewById(R.id.txt_time_length_seconds);
		output.mTxtLengthS = v.findViewById(R.id.txt_time_length_s);
		
		output.mChkSelected = v.findViewById(R.id.chk_selected);
		output.mTxtTitle = v.findViewById(R.id.txt_title);
		output.mLinTitle = v.findViewById(R.id.lin_title);
		output.mFrmSeperator = v.findViewById(R.id.seperator);
		
		output.mRelUndo = v.findViewById(R.id.rel_content_undo);
		output.mTxtUndo = v.findViewById(R.id.txt_undo);
		
		// Listeners capture the holder, not a voicemail, so they act on whichever voicemail the
		// row shows at click time. A click before any voicemail is bound is ignored.
		output.mChkSelected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( output.mVoicemail != null ) {
					if ( mSelectedIds.contains(output.mVoicemail.getId()) ) {
						mSelectedIds.remove(output.mVoicemail.getId());
					} else {
						mSelectedIds.add(output.mVoicemail.getId());
					}
					fireVoiceMailToggled();
				}
			}
		});
		
		
		output.mRelUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Restores the voicemail in the repository, hides the undo panel, asks refreshList
				// to swap the cursor, and stops any running animation on this row.
				undo(output.mVoicemail);
				showUndo(output, false);
				
				refreshList(VoiceMailAdapter.this.getCursor());
				
				if ( output.animator != null ) {
					output.animator.cancel();
				}
				
			}
		});
		
		return output;
	}
	
	private void setContactPicture(PlaceHolder c, @Nullable ContactManager.ContactLookup lookup  ) {

		// A lookup that is null, has photo id -1, is unknown, or yields no decodable thumbnail
		// falls back to the no-picture drawable.
		if ( lookup != null && lookup.mPhotoId != -1) {
			if ( lookup.isKnown ) {

				BitmapDrawable drawable = ((BitmapDrawable) c.mImgPerson.getDrawable());
				Bitmap oldBitmap = drawable.getBitmap();
				
				Bitmap thumbnail = fetchThumbnail(lookup.mPhotoId, oldBitmap);
				if ( thumbnail == null ) {
					c.mImgPerson.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_no_picture));
				} else {
					c.mImgPerson.setImageBitmap(thumbnail);
				}
			} else {
				c.mImgPerson.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_no_picture));
			}
		} else {
			c.mImgPerson.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_no_picture));
		}
	}
	
	private Bitmap fetchThumbnail(long photoId,Bitmap oldBitmap) {
		Bitmap thumb = null;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// The photo id is used as a row id in the contacts data table, and projection column 0
		// holds the photo blob.
		final Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

		final Cursor cursor = mContext.getContentResolver().query(photoUri,
				PHOTO_BITMAP_PROJECTION, null, null, null);

		try {
			if ( cursor.moveToFirst() ) {
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if ( thumbnailBytes != null ) {
					// first pass only reads the bounds to compute the sample size
					BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);

					// The second pass decodes with the computed sample size, shrinking the image
					// toward mImgContactSize.
					options.inSampleSize = calculateInSampleSize(options, mImgContactSize, mImgContactSize);
					options.inJustDecodeBounds = false;
					thumb = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);

				}
			}
		} finally {
			cursor.close();
		}

		return thumb;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// For example, a 400 by 300 photo with a requested 96 by 96 gives heightRatio round(3.125)
		// = 3 and widthRatio round(4.17) = 4, so inSampleSize is 3. An image already within the
		// requested size keeps 1.
		if ( height > reqHeight || width > reqWidth ) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Soft delete: the row stays in the repository with its deleted, undo and dirty flags set, so
	 * it can show its undo panel until undo clears them.
	 */
	public void remove(VoiceMail voicemail) {
		voicemail.setDeleted(true);
		voicemail.setUndo(true);
		voicemail.setDirty(true);
		this.mVoiceMailRepo.update(voicemail);
	}
	
	/**
	 * Clears the deleted and undo flags but leaves the dirty flag as it is.
	 */
	public void undo(VoiceMail v) {
		v.setDeleted(false);
		v.setUndo(false);
		this.mVoiceMailRepo.update(v);
	}
	
	/**
	 * Updates the selection list and the checkbox on the given row directly, without rebinding.
	 * The view's tag must be a PlaceHolder from this adapter.
	 */
	public void toggleSelected(String id, View v) {
		
		PlaceHolder p = (PlaceHolder) v.getTag();
		
		if ( mSelectedIds.contains(id)) {
			mSelectedIds.remove(id);
			p.mChkSelected.setChecked(false);
		} else {
			mSelectedIds.add(id);
			p.mChkSelected.setChecked(true);
		}
		fireVoiceMailToggled();
	}
	
	public void showUndo(View v) {
		PlaceHolder p = (PlaceHolder) v.getTag();
		showUndo(p, true);
	}
	
	/**
	 * Returns the adapter's own list, so changes made by the caller change the selection.
	 */
	public List<String> getSelectedItems() {
		return mSelectedIds;
	}
	
	/**
	 * Rows show the change only when next bound, since checkbox visibility is set in
	 * fillInPlaceHolder.
	 */
	public void setEditingMode(Boolean mode) {
		mIsEditing = mode;
	}
	
	public Boolean isInEditMode() {
		return this.mIsEditing;
	}
	
	public void setOnVoiceMailToggledListener(VoiceMailToggledListener listener) {
		this.mVoiceMailToggledListener = listener;
	}
	
	public void fireVoiceMailToggled() {
		if ( mVoiceMailToggledListener != null )
			this.mVoiceMailToggledListener.onVoiceMailToggled();
	}
	
	public class PlaceHolder {
		public VoiceMail mVoicemail;
		public FrameLayout mFrmIndicator;
		public TextView mTxtName;
		public TextView mTxtSaved;
		public TextView mTxtNumber;
		public TextView mTxtTime;
	
		public QuickContactBadge mImgPerson;
		
		public TextView mTxtLength_minutes;
		public TextView mTxtLengthM;
		public TextView mTxtLength_seconds;
		public TextView mTxtLengthS;
		
		public RelativeLayout mRelContent;
		public FrameLayout mFrmSeperator;
		
		public CheckBox mChkSelected;
		public LinearLayout mLinTitle;
		public TextView mTxtTitle;
		public RelativeLayout mRelUndo;
		public TextView mTxtUndo;
		
		public ValueAnimator animator;
		
		/**
		 * Answers from the undo panel's visibility, not from the voicemail's undo flag.
		 */
		public Boolean isUndo() {
			return this.mRelUndo.getVisibility() == View.VISIBLE;
		}
	}

	public void showUndo(PlaceHolder p, Boolean show) {
		if ( show ) {
			p.mRelContent.setVisibility(View.GONE);
			p.mRelUndo.setVisibility(View.VISIBLE);
		} else {
			p.mRelContent.setVisibility(View.VISIBLE);
			p.mRelUndo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The swap is skipped while the repository still holds any voicemail awaiting undo, so the
	 * list is not rebuilt under a pending undo panel.
	 */
	public void refreshList(Cursor cur) {
		if ( !mVoiceMailRepo.hasUndoVoicemails() )
			swapCursor(cur);
	}
}
