package be.obravia.kpng.visualvoicemail.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

/**
 * Looks phone numbers up in the contacts provider.
 */
public class ContactManager {
    private static final String[] PROJECTION = new String[]{ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_ID};

    private static ContactManager mInstance;
    private Context mContext;

    /**
     * What is known about a number. An unknown number keeps the number as its name and -1 as
     * its ids.
     */
    public static class ContactLookup {
        public boolean isKnown = false;
        public String name;
        public long mContactId = -1;
        public long mPhotoId = -1;
        public Uri mContactBadgeUri;
    }

    public static ContactManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ContactManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private ContactManager(Context context) {
        mContext = context;
    }

    public ContactLookup getNamePhotoForPhoneNumber(String number) {
        ContactLookup lookup = new ContactLookup();
        lookup.name = number;
        // Reading contacts is an optional permission: without it every number is unknown.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return lookup;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = mContext.getContentResolver().query(uri, PROJECTION, null, null, null);
        if (cursor == null) {
            return lookup;
        }
        try {
            if (cursor.moveToFirst()) {
                lookup.isKnown = true;
                lookup.mContactId = cursor.getLong(0);
                lookup.mContactBadgeUri = ContactsContract.Contacts.getLookupUri(lookup.mContactId, cursor.getString(1));
                lookup.name = cursor.getString(2);
                // A contact without a photo has no PHOTO_ID.
                lookup.mPhotoId = cursor.isNull(3) ? -1 : cursor.getLong(3);
            }
        } finally {
            cursor.close();
        }
        return lookup;
    }
}
