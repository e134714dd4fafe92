/*
 * A process-wide factory that makes a new database manager on each call, using the installed
 * package's versionCode as the schema version. A newer build therefore has a higher version, which
 * makes repositories add their newer columns on first lookup.
 */
package co.selrania.android.orm.base;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds database managers whose schema version is the app's version code.
 */
public class DatabaseCollectionManager {

    private static final DatabaseCollectionManager sInstance = new DatabaseCollectionManager();

    private DatabaseCollectionManager() {
    }

    public static DatabaseCollectionManager getInstance() {
        return sInstance;
    }

    public BaseDatabaseManager buildDatabaseManager(Context context, String name) {
        try {
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The application context keeps the manager from holding on to a short-lived context
            // such as an activity.
            return new BaseDatabaseManager(context.getApplicationContext(), name, version);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so callers need no checked exception handling.
            throw new IllegalStateException(e);
        }
    }
}
