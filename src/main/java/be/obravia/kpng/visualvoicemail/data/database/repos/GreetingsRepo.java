/*
 * GreetingsRepo extends the ORM repository for Greeting with removal of both the row and its AMR
 * file, selection of the active greeting, flag and type queries, and a list of listeners told when
 * greetings change. Registration, removal and notification all synchronize on that same list, and
 * each listener is held at most once. markGreeting clears the flags on previously flagged
 * greetings and sets them on the chosen one, marking those rows dirty.
 */
package be.obravia.kpng.visualvoicemail.data.database.repos;

import android.content.Context;
import android.database.Cursor;

import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GreetingsRepo extends BaseRepository<Greeting> {

    private List<GreetingsUpdatedListener> mListeners;

    public GreetingsRepo(BaseDatabaseManager databaseManager) {
        super(databaseManager);
        mListeners = new ArrayList<>();
    }

    public void deleteGreeting(Context context, Greeting greeting) {
        // Removes the row by its string id, then the greeting's AMR file in the files directory.
        this.deleteById(greeting.getId());
        File file = greeting.getAmrFile(context);
        if (file != null) {
            file.delete();
        }
    }

    public void addUpdateListener(GreetingsUpdatedListener listener) {
        if (listener != null) {
            // Locking on the list ties this to removeUpdateListener and fireUpdateListeners;
            // contains() keeps duplicates out, and a null listener is ignored.
            synchronized (mListeners) {
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }
    }

    public void removeUpdateListener(GreetingsUpdatedListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                if (mListeners.contains(listener)) {
                    mListeners.remove(listener);
                }
            }
        }
    }

    /**
     * Notifies greetings updated listeners
     */
    public void fireUpdateListeners() {
        // Callbacks run on the calling thread while the lock is held, so other threads adding or
        // removing listeners wait until every callback returns.
        synchronized (mListeners) {
            for (GreetingsUpdatedListener listener : mListeners) {
                if (listener != null) {
                    listener.onGreetingsUpdated();
                }
            }
        }
    }

    public List<String> getAllUids() {
        List<String> list = new ArrayList<>();
        // Reads the server UID of every row, deleted ones included.
        Cursor cursor = mDatabaseManager.getDatabase().query(Greeting.getTableName(), new String[] {"ServerId"}, null, null, null, null, null);
        // An empty table skips the loop and returns an empty list; the cursor is closed either
        // way.
        if(cursor.moveToFirst()) {
            list.add(cursor.getString(0));
            while(cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        cursor.close();

        return list;
    }

    public void markGreeting(Greeting greeting) {
        // Deleted greetings are not touched, so a deleted target gets no flags while the others
        // are still cleared.
        List<Greeting> greetings = getNonDeletedGreetings();
        for (Greeting it : greetings) {
            // Clearing runs before the id check, so an already flagged target is cleared and
            // flagged again in the same pass. E.g. with A flagged and B chosen, A ends unflagged
            // and dirty, B ends flagged, selected and dirty, and every other row is saved
            // unchanged.
            if (it.hasGreetingsFlag()) {
                it.setHasGreetingsFlag(false);
                it.setIsSelected(false);
                it.setIsDirty(true);
            }
            if (it.getId().equals(greeting.getId())) {
                it.setHasGreetingsFlag(true);
                it.setIsSelected(true);
                it.setIsDirty(true);
            }
            this.update(it);
        }
    }

    public Boolean hasDirtyGreetings() {
        HashMap<String, String> queryMap = new HashMap<>(1);
        queryMap.put("Dirty", "1");
        Cursor cursor = cursorFindBy(queryMap);
        // Dirty is stored as 1, so any matching row makes this true.
        Boolean res = cursor.getCount() > 0;
        cursor.close();

        return res;
    }

    public List<Greeting> getGreetingsOfType(Greeting.GreetingType type) {
        HashMap<String, String> queryMap = new HashMap<>();
        // Uses the same 0/1 encoding as Greeting.setType.
        queryMap.put("Type", type == Greeting.GreetingType.LONG ? "0" : "1");
        return findBy(queryMap);
    }

    public List<Greeting> getNonDeletedGreetings() {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("Deleted", "0");
        return findBy(queryMap);
    }

    public Boolean hasUndownloadedGreetings(Context context) {
        // findAll includes deleted greetings; the loop returns at the first missing file, and an
        // empty table gives false.
        for (Greeting it : findAll()) {
            if (!it.hasAmrFile(context)) {
                return true;
            }
        }
        return false;
    }

    public interface GreetingsUpdatedListener {
        void onGreetingsUpdated();
    }

}
