/*
 * VoiceMailRepo extends the ORM repository for VoiceMail with flag queries (dirty, undo, new,
 * saved), id listings read straight from the _id column, and counts run as raw SQL. It adds a
 * soft-delete workflow: deleteVoiceMail and removeAllUndo keep rows but mark them deleted, and
 * undoVoiceMails restores them. It keeps a listener list guarded by synchronizing on the list, and
 * after a schema upgrade that adds columns it sets every row visible. Checks for missing audio go
 * through VoiceMail.isReallySaved and FileStorage.
 */
package be.obravia.kpng.visualvoicemail.data.database.repos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;
import co.selrania.android.orm.util.Order;
import co.selrania.android.orm.util.OrderBy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceMailRepo extends BaseRepository<VoiceMail> {

    private final static String TAG = "obravia_vvm";

    public VoiceMailRepo(BaseDatabaseManager databaseManager) {
        super(databaseManager);
        mUpdateListeners = new ArrayList<>();
    }

    /**
     * Created in the constructor; every access synchronizes on this list, which holds each
     * listener once.
     */
    private List<VoiceMailsUpdatedListener> mUpdateListeners;

    public Boolean hasDirtyVoiceMails() {
        HashMap<String, String> queryMap = new HashMap<>(1);
        queryMap.put("Dirty", "1");
        Cursor cursor = cursorFindBy(queryMap);
        // Dirty is stored as 1; only the row count is read, and any matching row makes this true.
        Boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    public Boolean hasUndoVoicemails() {
        HashMap<String, String> queryMap = new HashMap<>(1);
        queryMap.put("Undo", "1");
        Cursor cursor = cursorFindBy(queryMap);
        // Rows still waiting for undo, with Undo = 1, make this true.
        Boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    public List<VoiceMail> getDirtyVoiceMails() {
        HashMap<String, String> queryMap = new HashMap<>(1);
        queryMap.put("Dirty", "1");
        return findBy(queryMap);
    }

    /**
     * Returns 1 when the table is empty; otherwise returns the id of the first row ordered by _id
     * descending, parsed as a long, so a non-numeric id throws NumberFormatException.
     */
    public long getHighestUID() {
        long uid = 1;
        Cursor cursor = cursorFindBy(new HashMap<String, String>(), OrderBy.create("_id", Order.DESC));

        if (cursor.moveToFirst()) {
            VoiceMail voiceMail = getObjectFromCursor(cursor);
            if (voiceMail != null) {
                uid = Long.parseLong(voiceMail.getId());
            }
        }

        cursor.close();
        return uid;
    }

    @Override
    public void add(VoiceMail entity) {
        super.add(entity);
    }

    /**
     * Notifies voice mails updated listeners
     */
    public void fireUpdateListeners() {
        synchronized (mUpdateListeners) {
            // Indexed loop under the list lock; listeners are called on the caller's thread and
            // null entries are skipped.
            for (int i = 0; i < mUpdateListeners.size(); i++) {
                VoiceMailsUpdatedListener listener = mUpdateListeners.get(i);
                if (listener != null) {
                    listener.voiceMailsUpdated();
                }
            }
        }
    }

    public void addUpdateListener(VoiceMailsUpdatedListener listener) {
        synchronized (mUpdateListeners) {
            if (listener != null) {
                if (!mUpdateListeners.contains(listener)) {
                    mUpdateListeners.add(listener);
                }
            }
        }
    }

    public void removeUpdateListener(VoiceMailsUpdatedListener listener) {
        synchronized (mUpdateListeners) {
            if (listener != null) {
                if (mUpdateListeners.contains(listener)) {
                    mUpdateListeners.remove(listener);
                }
            }
        }
    }

    public List<VoiceMail> getIncompleteVoicemails(Context context) {
        // findAll includes deleted and hidden rows; a row is kept when its .amr or .pdf file is
        // not in FileStorage.
        List<VoiceMail> voiceMails = findAll();
        List<VoiceMail> vms = new ArrayList<>();
        for (VoiceMail vm : voiceMails) {
            if (!vm.isReallySaved(context)) {
                vms.add(vm);
            }
        }
        return vms;
    }

    public long getNewVoiceMailCount() {
        // Counts rows that are new, not deleted and visible, with the flags passed as the bound
        // arguments "1", "0", "1".
        Cursor c = mDatabaseManager.getDatabase().rawQuery("SELECT COUNT(*) FROM " + VoiceMail.getTableName() + " WHERE New = ? AND Deleted=? AND isVisible=?",
                new String[]{"1", "0", "1"});
        // If reading the count throws, the exception is dropped and 0 is returned; the finally
        // block closes the cursor on every path.
        try {
            if (c.moveToFirst()) {
                long res = c.getLong(0);
                c.close();
                return res;
            }
            c.close();
        } catch (Exception e) {
        } finally {
            c.close();
        }

        return 0;
    }

    public Boolean hasVoiceMail(String uid) {
        // True when at least one row has this _id; only that column is read.
        Cursor cursor = mDatabaseManager.getDatabase().query(VoiceMail.getTableName(), new String[]{"_id"},
                "_id=?",
                new String[]{uid},
                null,
                null,
                null);

        Boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public List<VoiceMail> getNewVoiceMails() {
        HashMap<String, String> queryMap = new HashMap<>(1);
        queryMap.put("New", "1");
        // Ordered newest first by the Date column; only New is filtered, so deleted or hidden rows
        // can appear.
        return findBy(queryMap, OrderBy.create("Date", Order.DESC));
    }

    public List<Long> getAllUids() {
        List<Long> list = new ArrayList<>();
        Cursor c = mDatabaseManager.getDatabase().query(VoiceMail.getTableName(),
                new String[]{"_id"},
                null,
                null,
                null,
                null,
                null);

        if (c.moveToFirst()) {
            // Each _id is parsed as a long, so a non-numeric id throws NumberFormatException; an
            // empty table gives an empty list.
            list.add(Long.parseLong(c.getString(0)));
            while (c.moveToNext()) {
                list.add(Long.parseLong(c.getString(0)));
            }
            c.close();
            return list;
        }

        c.close();
        return list;
    }

    public List<String> getAllStrUids() {
        List<String> list = new ArrayList<>();
        Cursor cursor = mDatabaseManager.getDatabase().query(
                VoiceMail.getTableName(),
                new String[]{"_id"},
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            // Same listing as getAllUids, but the ids stay strings, so nothing is parsed.
            list.add(cursor.getString(0));
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
            return list;
        }

        cursor.close();
        return list;
    }

    public List<String> getAllSavedIds() {
        List<String> list = new ArrayList<>();
        // Ids of rows with Saved = 1, including deleted ones, since Deleted is not filtered.
        Cursor cursor = mDatabaseManager.getDatabase().query(
                VoiceMail.getTableName(),
                new String[]{"_id"},
                "Saved=?",
                new String[]{"1"},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            list.add(cursor.getString(0));
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
            return list;
        }

        cursor.close();
        return list;
    }

    /**
     * Each voice mail pending undo becomes a final deletion: Deleted is set, Undo and Saved are
     * cleared, the row is updated and its id collected. Dirty is left as it was, unlike in
     * deleteVoiceMail. E.g. two rows with Undo = 1 give a list of their two ids.
     */
    public List<String> removeAllUndo(Context context) {
        List<String> list = new ArrayList<>();
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("Undo", "1");

        List<VoiceMail> voiceMails = findBy(queryMap);

        for (VoiceMail vm : voiceMails) {
            vm.setDeleted(true);
            vm.setUndo(false);
            vm.setSaved(false);
            this.update(vm);
            list.add(vm.getId());
        }
        return list;
    }

    public void deleteVoiceMail(Context context, VoiceMail voiceMail) {
        // Soft delete: the row stays, and Dirty = true makes it show up in getDirtyVoiceMails and
        // hasDirtyVoiceMails.
        voiceMail.setDeleted(true);
        voiceMail.setUndo(false);
        voiceMail.setSaved(false);
        voiceMail.setDirty(true);
        update(voiceMail);
    }

    public void undoVoiceMails(String[] uids) {
        // Ids with no row are skipped. Found rows get Deleted, Dirty and Undo cleared, so they
        // count again in getNotDeletedVoiceMailCount when visible. A null array throws
        // NullPointerException.
        for (String uid : uids) {
            VoiceMail vm = findById(uid);
            if (vm != null) {
                vm.setDeleted(false);
                vm.setDirty(false);
                vm.setUndo(false);
                this.update(vm);
            }
        }
    }

    public long getNotDeletedVoiceMailCount() {
        // Counts rows that are not deleted and are visible; isVisible is written into the SQL
        // while Deleted is bound as "0".
        Cursor c = mDatabaseManager.getDatabase().rawQuery("SELECT COUNT(*) FROM " + VoiceMail.getTableName() + " WHERE Deleted=? AND isVisible=1",
                new String[]{"0"});

        // As in getNewVoiceMailCount, a read failure yields 0 and finally closes the cursor.
        try {
            if (c.moveToFirst()) {
                long res = c.getLong(0);
                c.close();
                return res;
            }
            c.close();
        } catch (Exception e) {
        } finally {
            c.close();
        }

        return 0;
    }

    public Boolean hasUndownloadedVoicemails(Context context) {
        // Stops at the first voice mail whose file is missing from FileStorage; deleted rows count
        // too, and an empty table gives false.
        List<VoiceMail> voiceMails = findAll();
        for (VoiceMail vm : voiceMails) {
            if (!vm.isReallySaved(context)) {
                return true;
            }
        }
        return false;
    }

    public void makeAllVisible() {
        // Sets isVisible on every row, deleted ones included.
        Cursor c = mDatabaseManager.getDatabase().rawQuery("UPDATE " + VoiceMail.getTableName() + " SET isVisible = 1",
                new String[] {});
        if (c != null) {
            // Android's rawQuery only prepares the statement, and SQLite runs it when the cursor
            // is stepped, so moveToFirst is what applies the UPDATE.
            c.moveToFirst();
            c.close();
        }
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base upgrade runs before the check below, so makeAllVisible works on the upgraded
        // table.
        super.upgradeTable(db, oldVersion, newVersion);
        // columns added after the old version start out hidden, so show all voice mails again
        boolean updated = false;
        // Looks for any column whose sinceVersion is newer than oldVersion. E.g. upgrading from
        // 1501 finds isVisible (since 1502) and makes every row visible, while upgrading from 1502
        // or later finds none and leaves the rows as they are.
        for (int i = 0, s = mEntitySpec.columns.size(); i < s; ++i) {
            if (mEntitySpec.columns.get(i).sinceVersion > oldVersion) {
                updated = true;
                break;
            }
        }
        if (updated) {
            makeAllVisible();
        }
    }
}
