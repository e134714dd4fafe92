/*
 * An SQLiteOpenHelper whose onCreate builds nothing and whose onUpgrade only records the old
 * schema version; each table is built or altered by its repository in getRepository. Repositories
 * are cached per entity class, so each table is prepared once per manager. Serializers are looked
 * up by field type while a repository is built, so they must be added before the first repository
 * of an entity that uses them is requested.
 */
package co.selrania.android.orm.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.type.TypeSerializer;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database. Each entity's table is created, or upgraded from the schema version the
 * database had when it was opened, when its repository is first asked for.
 */
public class BaseDatabaseManager extends SQLiteOpenHelper {

    private final int mVersion;
    private int mOldVersion;
    private final Map<Class<?>, BaseRepository<?>> mRepositories = new HashMap<>();
    private final Map<Class<?>, TypeSerializer<?>> mSerializers = new HashMap<>();

    public BaseDatabaseManager(Context context, String name, int version) {
        super(context, name, null, version);
        // Both start equal, so unless onUpgrade runs no repository sees a version rise.
        mVersion = mOldVersion = version;
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called from inside getWritableDatabase when the stored version is lower, so this value
        // is only valid once the database has been opened.
        mOldVersion = oldVersion;
    }

    public void addSerializableFieldType(TypeSerializer<?> serializer) {
        mSerializers.put(serializer.getType(), serializer);
    }

    TypeSerializer<?> getSerializer(Class<?> type) {
        return mSerializers.get(type);
    }

    /**
     * Synchronized so that two threads asking for the same entity at once build and prepare a
     * single repository.
     */
    public synchronized BaseRepository<?> getRepository(Class<? extends BaseEntity> entityClass) {
        BaseRepository<?> repository = mRepositories.get(entityClass);
        if (repository == null) {
            try {
                // The repository class needs a public constructor taking a BaseDatabaseManager.
                repository = entityClass.getAnnotation(Entity.class).repositoryClass()
                        .getConstructor(BaseDatabaseManager.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Java evaluates arguments left to right, so getDatabase opens the database and runs
            // onUpgrade before mOldVersion is read.
            repository.prepareTable(getDatabase(), mOldVersion, mVersion);
            mRepositories.put(entityClass, repository);
        }
        return repository;
    }
}
