/*
 * Lazily builds one shared database manager named "vvm", registering the ISO8601Date serializer
 * before its first use, and hands that same instance to every caller; getInstance only delegates
 * to getDefaultDB, whose class-level lock keeps concurrent first calls from building two.
 */
package be.obravia.kpng.visualvoicemail.data.database;

import android.content.Context;

import androidx.annotation.NonNull;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.DatabaseCollectionManager;
import co.selrania.android.orm.type.ISO8601Date;

public class DatabaseManager {

    private static BaseDatabaseManager sDefaultDB;

    private DatabaseManager() {
    }

    public static BaseDatabaseManager getInstance(@NonNull Context context) {
       return getDefaultDB(context);
    }

    public static synchronized BaseDatabaseManager getDefaultDB(@NonNull Context context) {
        if (sDefaultDB == null) {
            sDefaultDB = DatabaseCollectionManager.getInstance().buildDatabaseManager(context, "vvm");
            sDefaultDB.addSerializableFieldType(new ISO8601Date.Serializer());
        }

        return sDefaultDB;
    }
}
