/*
 * Runs the voicemail and greeting repositories against a real SQLite database, reached through the
 * shared default instance that DatabaseManager hands out. Before each test the static sDefaultDB
 * field is cleared, so the first getDefaultDB call in the test builds a new manager and opens the
 * database again. The tests cover inserts, lookups, updates, soft delete with undo, counts and
 * ordering, how dates are stored, upgrading a version 1400 schema, and how greetings get ids and
 * are marked.
 */
package be.obravia.kpng.visualvoicemail.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import co.selrania.android.orm.type.ISO8601Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each test gets its own database file, so the shared manager is built anew. */
    @Before
    public void newDatabase() throws Exception {
        // The field is static, so set is called with a null target; setAccessible lets reflection
        // write it even when it is not public.
        Field db = DatabaseManager.class.getDeclaredField("sDefaultDB");
        db.setAccessible(true);
        db.set(null, null);
    }

    /**
     * Only the id and the date change between calls. Every other flag keeps the VoiceMail default,
     * which the first test shows to be new, visible, not deleted and not dirty.
     */
    static VoiceMail voiceMail(String id, long date) {
        VoiceMail vm = new VoiceMail();
        vm.setId(id);
        vm.setFromWho("0471000000");
        vm.setDate(new ISO8601Date(date));
        return vm;
    }

    /**
     * The cast is needed because getRepository returns the repository through a general type
     * chosen by the entity class.
     */
    private VoiceMailRepo repo() {
        return (VoiceMailRepo) DatabaseManager.getDefaultDB(context).getRepository(VoiceMail.class);
    }

    @Test
    public void addFindUpdateAndSoftDeleteWithUndo() {
        VoiceMailRepo repo = repo();
        repo.add(voiceMail("101", 1000));
        // For an id that is not stored yet, addOrUpdate inserts a row the same way add does.
        repo.addOrUpdate(voiceMail("102", 2000));
        assertTrue(repo.hasVoiceMail("101"));
        assertFalse(repo.hasVoiceMail("103"));
        assertNull(repo.findById("103"));

        VoiceMail vm = repo.findById("101");
        // The stored national number is returned in international form: the leading 0 of
        // 0471000000 is replaced with +32.
        assertEquals("+32471000000", vm.getFromWho(context));
        assertTrue(vm.isNew() && vm.isVisible() && !vm.isDeleted() && !vm.isDirty());
        vm.setNew(false);
        vm.setSaved(true);
        vm.setDuration(12);
        // The id already exists, so this updates row 101 in place; findAll still returns 2 rows
        // below.
        repo.addOrUpdate(vm);
        vm = repo.findById("101");
        assertTrue(!vm.isNew() && vm.isSaved());
        assertEquals(12, vm.getDuration());
        // Only row 101 has the saved flag set, so it is the only id returned.
        assertEquals(Arrays.asList("101"), repo.getAllSavedIds());
        assertEquals(2, repo.findAll().size());

        // soft delete: the row stays, deleted and dirty, until undone
        repo.deleteVoiceMail(context, vm);
        // deleteVoiceMail keeps the row but sets deleted and dirty and clears saved, which the
        // next lines check.
        assertTrue(repo.hasDirtyVoiceMails());
        vm = repo.findById("101");
        assertTrue(vm.isDeleted() && vm.isDirty() && !vm.isSaved());
        assertEquals("101", repo.getDirtyVoiceMails().get(0).getId());
        // The unknown id 999 is passed on purpose to show that undoVoiceMails ignores ids it has
        // no row for.
        repo.undoVoiceMails(new String[]{"101", "999"});
        vm = repo.findById("101");
        assertTrue(!vm.isDeleted() && !vm.isDirty());
        assertFalse(repo.hasDirtyVoiceMails());

        // a delete pending undo is made final by removeAllUndo
        vm.setDeleted(true);
        vm.setUndo(true);
        repo.update(vm);
        assertTrue(repo.hasUndoVoicemails());
        // removeAllUndo returns the ids it handled, and afterwards hasUndoVoicemails is false. The
        // row is still found and is still marked deleted, so the deletion is kept while the undo
        // mark goes.
        assertEquals(Arrays.asList("101"), repo.removeAllUndo(context));
        assertFalse(repo.hasUndoVoicemails());
        assertTrue(repo.findById("101").isDeleted());

        repo.deleteById("102");
        // Ids are stored as text, but getAllUids returns them as numbers: "101" becomes 101L.
        assertEquals(Arrays.asList(101L), repo.getAllUids());
        repo.deleteAll();
        assertTrue(repo.findAll().isEmpty());
    }

    @Test
    public void countsHighestUidAndOrder() {
        VoiceMailRepo repo = repo();
        // On an empty table the highest UID is reported as 1, not 0.
        assertEquals(1, repo.getHighestUID());
        assertEquals(0, repo.getNewVoiceMailCount());
        repo.add(voiceMail("201", 3000));
        repo.add(voiceMail("203", 1000));
        repo.add(voiceMail("202", 2000));
        VoiceMail heard = voiceMail("204", 4000);
        heard.setNew(false);
        repo.add(heard);
        VoiceMail deleted = voiceMail("205", 5000);
        deleted.setDeleted(true);
        repo.add(deleted);
        VoiceMail hidden = voiceMail("206", 6000);
        hidden.setIsVisible(false);
        repo.add(hidden);

        // Only 201, 202 and 203 are counted: 204 is not new, 205 is deleted and 206 is hidden. The
        // deleted and hidden rows are still listed by getNewVoiceMails below.
        assertEquals(3, repo.getNewVoiceMailCount());
        // The not-deleted count also leaves out the hidden row 206, so only 201 to 204 are
        // counted.
        assertEquals(4, repo.getNotDeletedVoiceMailCount());
        assertEquals(206, repo.getHighestUID());
        StringBuilder order = new StringBuilder();
        for (VoiceMail vm : repo.getNewVoiceMails()) {
            order.append(vm.getId()).append(' ');
        }
        // The rows were inserted as 201, 203, 202, but they come back newest date first: 6000,
        // 5000, 3000, 2000, 1000. Row 204 is left out because it is not new.
        assertEquals("206 205 201 202 203 ", order.toString());
    }

    @Test
    public void dateKeptAcrossRoundTrip() {
        VoiceMailRepo repo = repo();
        repo.add(voiceMail("301", 1500000000123L));
        assertEquals(1500000000123L, repo.findById("301").getDate().getValue());
        // getRealDate gives a java.util.Date with the same millisecond value, so no precision is
        // lost.
        assertEquals(1500000000123L, repo.findById("301").getRealDate().getTime());
        // the list adapter reads the raw column as epoch milliseconds
        Cursor c = DatabaseManager.getDefaultDB(context).getDatabase().query(VoiceMail.getTableName(),
                null, null, null, null, null, null);
        c.moveToFirst();
        assertEquals(1500000000123L, c.getLong(c.getColumnIndex("Date")));
        c.close();
    }

    @Test
    public void upgradeFrom1400AddsIsVisibleAndShowsAll() {
        // The file is named vvm, the same database the manager opens, so the old schema is in
        // place before the first getDefaultDB call.
        File file = context.getDatabasePath("vvm");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old table has no IsVisible column. Row 1 is new and row 2 is not.
        old.execSQL("CREATE TABLE VoiceMail (_id TEXT PRIMARY KEY, FromWho TEXT, Duration INTEGER, Date INTEGER,"
                + " Downloaded INTEGER, New INTEGER, Deleted INTEGER, Saved INTEGER, Dirty INTEGER, Undo INTEGER, IsPdf INTEGER)");
        old.execSQL("INSERT INTO VoiceMail VALUES ('1', '0471', 5, 1000, 1, 1, 0, 0, 0, 0, 0), ('2', '0472', 5, 2000, 1, 0, 0, 0, 0, 0, 0)");
        old.setVersion(1400);
        old.close();

        // Opening the repository here makes the manager upgrade the version 1400 file to 1507.
        // Both rows then count as not deleted and come back visible, which shows the upgrade gives
        // old rows a visible default.
        VoiceMailRepo repo = repo();
        assertEquals(2, repo.getNotDeletedVoiceMailCount());
        assertEquals(1, repo.getNewVoiceMailCount());
        List<VoiceMail> all = repo.findAll();
        assertTrue(all.get(0).isVisible() && all.get(1).isVisible());
        assertEquals(1507, DatabaseManager.getDefaultDB(context).getDatabase().getVersion());
    }

    @Test
    public void greetingsGetIdsAndOnlyOneIsMarked() throws Exception {
        GreetingsRepo repo = (GreetingsRepo) DatabaseManager.getDefaultDB(context).getRepository(Greeting.class);
        Greeting[] g = new Greeting[3];
        for (int i = 0; i < g.length; i++) {
            g[i] = new Greeting();
            g[i].setServerId("s" + i);
            g[i].setType(i == 0 ? Greeting.GreetingType.LONG : Greeting.GreetingType.SHORT);
            repo.add(g[i]);
        }
        // add writes the generated id back into each Greeting object, numbering them 1, 2 and 3 in
        // insertion order.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(g[0].getId(), g[1].getId(), g[2].getId()));
        assertEquals(2, repo.getGreetingsOfType(Greeting.GreetingType.SHORT).size());
        assertEquals("s0", repo.findById("1").getServerId());
        assertFalse(repo.hasDirtyGreetings());

        repo.markGreeting(g[0]);
        // Marking g[1] clears the mark on g[0], so only one greeting stays flagged and selected.
        // Both touched rows become dirty, and g[2] does not.
        repo.markGreeting(g[1]);
        Greeting first = repo.findById("1"), second = repo.findById("2");
        assertTrue(second.hasGreetingsFlag() && second.IsSelected() && second.isDirty());
        assertTrue(!first.hasGreetingsFlag() && !first.IsSelected() && first.isDirty());
        assertFalse(repo.findById("3").isDirty());
        assertTrue(repo.hasDirtyGreetings());

        second.setIsDeleted(true);
        repo.update(second);
        // Greeting 2 is now flagged deleted, so two of the three rows are returned.
        assertEquals(2, repo.getNonDeletedGreetings().size());
        File audio = g[2].getAmrFile(context);
        assertTrue(audio.createNewFile());
        // This is still true after the audio file for g[2] is created, while g[0] and g[1] have no
        // file on disk.
        assertTrue(repo.hasUndownloadedGreetings(context));
        repo.deleteGreeting(context, g[2]);
        assertFalse(audio.exists());
        // deleteGreeting removes both the row and its audio file. The soft-deleted greeting s1
        // still appears, because getAllUids lists server ids from every row left in the table.
        assertEquals(Arrays.asList("s0", "s1"), repo.getAllUids());
    }
}
