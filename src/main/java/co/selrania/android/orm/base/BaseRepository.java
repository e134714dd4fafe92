/*
 * Field layout is read reflectively once per repository into an EntitySpec of ColumnSpecs, each
 * holding name, type, serializer and accessors. Writes build ContentValues in toValues and reads
 * rebuild entities in getObjectFromCursor; both apply the column's serializer and map Booleans to
 * 1/0 and other numbers to long. prepareTable runs once from the database manager when the
 * repository is first requested, creating or widening the table. Queries take a map of column to
 * value joined with AND, with values bound as arguments.
 */
package co.selrania.android.orm.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.type.TypeSerializer;
import co.selrania.android.orm.util.MethodFinder;
import co.selrania.android.orm.util.OrderBy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stores entities of type T in the table their Entity annotation names. Each Column field is a
 * column of the same name, the PrimaryKey field is "_id"; Booleans are stored as 1/0.
 */
public abstract class BaseRepository<T extends BaseEntity> {

    private static final String ID = "_id";

    protected final BaseDatabaseManager mDatabaseManager;
    protected final EntitySpec mEntitySpec;

    @SuppressWarnings("unchecked")
    public BaseRepository(BaseDatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
        // The entity class comes from the generic superclass, so a repository must directly extend
        // BaseRepository with a concrete entity type argument.
        Class<?> entityClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        mEntitySpec = new EntitySpec(entityClass, databaseManager);
    }

    /**
     * Creates the table if it is missing, otherwise upgrades it when the schema version rose.
     */
    void prepareTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any row from sqlite_master for this name means the table exists; the name is bound, not
        // spliced.
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{mEntitySpec.table});
        boolean exists = c.moveToFirst();
        c.close();
        if (!exists) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + mEntitySpec.table + " (");
            for (ColumnSpec column : mEntitySpec.columns) {
                // The first column gets no leading comma, e.g. "CREATE TABLE notes (_id INTEGER
                // PRIMARY KEY AUTOINCREMENT, title TEXT)".
                sql.append(column == mEntitySpec.columns.get(0) ? "" : ", ").append(column.definition());
            }
            db.execSQL(sql.append(")").toString());
        } else if (oldVersion < newVersion) {
            upgradeTable(db, oldVersion, newVersion);
        }
    }

    /**
     * Adds the columns that appeared after oldVersion; their value is NULL in existing rows.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (ColumnSpec column : mEntitySpec.columns) {
            // Adds columns whose version is in (old, new], e.g. since 3 with old 2 and new 4 is
            // added, while since 0 is never added.
            if (column.sinceVersion > oldVersion && column.sinceVersion <= newVersion) {
                db.execSQL("ALTER TABLE " + mEntitySpec.table + " ADD COLUMN " + column.definition());
            }
        }
    }

    public void add(T entity) {
        // EntitySpec keeps the key column at index 0.
        ColumnSpec key = mEntitySpec.columns.get(0);
        // A generated key is left out so SQLite assigns it; insert returns -1 on failure, and then
        // nothing is written back.
        long rowId = mDatabaseManager.getDatabase().insert(mEntitySpec.table, null, toValues(entity, !key.generate));
        if (key.generate && rowId != -1) {
            // The new row id is written into the key field as a Long for long fields and otherwise
            // narrowed to int.
            key.set(entity, key.type == Long.class || key.type == long.class ? (Object) rowId : (Object) (int) rowId);
        }
    }

    /**
     * Writes every column of the row with the entity's id; returns the number of rows changed.
     */
    public int update(T entity) {
        // The key column is left out of the values and the row is matched on getId instead.
        return mDatabaseManager.getDatabase().update(mEntitySpec.table, toValues(entity, false), ID + "=?", new String[]{entity.getId()});
    }

    public void addOrUpdate(T entity) {
        // Inserts only when no row with this id was changed.
        if (update(entity) == 0) {
            add(entity);
        }
    }

    public void deleteById(String id) {
        mDatabaseManager.getDatabase().delete(mEntitySpec.table, ID + "=?", new String[]{id});
    }

    public void deleteAll() {
        mDatabaseManager.getDatabase().delete(mEntitySpec.table, null, null);
    }

    public T findById(String id) {
        // A null column list selects all columns.
        Cursor cursor = mDatabaseManager.getDatabase().query(mEntitySpec.table, null, ID + "=?", new String[]{id}, null, null, null);
        T entity = cursor.moveToFirst() ? getObjectFromCursor(cursor) : null;
        cursor.close();
        return entity;
    }

    public Vector<T> findAll() {
        // An empty map leaves no WHERE clause, so every row is returned.
        return findBy(new java.util.HashMap<String, String>());
    }

    public Vector<T> findBy(Map<String, String> query) {
        return findBy(query, null);
    }

    public Vector<T> findBy(Map<String, String> query, OrderBy orderBy) {
        Vector<T> result = new Vector<>();
        Cursor cursor = cursorFindBy(query, orderBy);
        while (cursor.moveToNext()) {
            result.add(getObjectFromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    public Cursor cursorFindBy(Map<String, String> query) {
        return cursorFindBy(query, null);
    }

    /**
     * Rows whose columns (the map's keys) equal the map's values, all of them.
     */
    public Cursor cursorFindBy(Map<String, String> query, OrderBy orderBy) {
        StringBuilder where = new StringBuilder();
        // Keys are spliced as column names while values are bound, e.g. {title: "a", done: "1"}
        // gives "title=? AND done=?" with ["a", "1"]; keySet and values of one unchanged map
        // iterate in matching order.
        for (String column : query.keySet()) {
            where.append(where.length() == 0 ? "" : " AND ").append(column).append("=?");
        }
        // An empty clause becomes null so that query has no WHERE.
        return mDatabaseManager.getDatabase().query(mEntitySpec.table, null, where.length() == 0 ? null : where.toString(),
                query.values().toArray(new String[0]), null, null, orderBy == null ? null : orderBy.toString());
    }

    /**
     * The entity in the cursor's current row; columns the cursor lacks keep their defaults.
     */
    @SuppressWarnings("unchecked")
    public T getObjectFromCursor(Cursor cursor) {
        try {
            T entity = (T) mEntitySpec.constructor.newInstance();
            for (ColumnSpec column : mEntitySpec.columns) {
                int index = cursor.getColumnIndex(column.name);
                // A NULL cannot be set into a primitive field, so such columns keep the field's
                // default, as do columns missing from the cursor.
                if (index == -1 || (cursor.isNull(index) && column.type.isPrimitive())) {
                    continue;
                }
                Object value = null;
                if (!cursor.isNull(index)) {
                    // The getter is chosen by the stored type; anything else reaching the last
                    // branch is Long, the only other type ColumnSpec accepts.
                    Class<?> stored = column.storedType();
                    if (stored == String.class) {
                        value = cursor.getString(index);
                    } else if (stored == Boolean.class) {
                        // Booleans are stored as 1/0, so any non-zero value reads as true.
                        value = cursor.getInt(index) != 0;
                    } else if (stored == Integer.class) {
                        value = cursor.getInt(index);
                    } else {
                        value = cursor.getLong(index);
                    }
                    if (column.serializer != null) {
                        // Turns the stored value back into the field type, e.g. a Long into an
                        // ISO8601Date.
                        value = ((TypeSerializer<Object>) column.serializer).deserialize(value);
                    }
                }
                // NULL columns set null on object fields.
                column.set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private ContentValues toValues(T entity, boolean withKey) {
        ContentValues values = new ContentValues();
        for (ColumnSpec column : mEntitySpec.columns) {
            // Leaving the key out lets an update keep it and lets SQLite generate it on insert.
            if (column.primaryKey && !withKey) {
                continue;
            }
            Object value = column.get(entity);
            // The serializer is only called with non-null values, so a null field stays NULL.
            if (value != null && column.serializer != null) {
                value = ((TypeSerializer<Object>) column.serializer).serialize(value);
            }
            if (value == null) {
                values.putNull(column.name);
            } else if (value instanceof Boolean) {
                // Booleans become 1/0, every Number is widened to long, and any other value is
                // stored as its toString.
                values.put(column.name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                values.put(column.name, ((Number) value).longValue());
            } else {
                values.put(column.name, value.toString());
            }
        }
        return values;
    }

    /**
     * The table and columns of an entity class, the key column first.
     */
    public static class EntitySpec {
        public final String table;
        public final List<ColumnSpec> columns = new ArrayList<>();
        final java.lang.reflect.Constructor<?> constructor;

        EntitySpec(Class<?> entityClass, BaseDatabaseManager databaseManager) {
            table = entityClass.getAnnotation(Entity.class).name();
            try {
                // A no-argument constructor is required; setAccessible lets a private one be used.
                constructor = entityClass.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(entityClass + " needs a constructor without arguments", e);
            }
            // getDeclaredFields only covers fields declared on the entity class itself, not
            // inherited ones.
            for (Field field : entityClass.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    // The serializer is matched on the exact field type at this moment.
                    ColumnSpec spec = new ColumnSpec(entityClass, field, column, databaseManager.getSerializer(field.getType()));
                    // The primary key goes to index 0 and every other column is appended, so the
                    // key is first whatever its declared position.
                    columns.add(spec.primaryKey ? 0 : columns.size(), spec);
                }
            }
        }
    }

    /**
     * One column: its field, found accessors (the field itself where there are none) and type.
     */
    public static class ColumnSpec {
        public final String name;
        public final int sinceVersion;
        final boolean primaryKey;
        final boolean generate;
        final Class<?> type;
        final TypeSerializer<?> serializer;
        private final Field field;
        private final Method getter;
        private final Method setter;

        ColumnSpec(Class<?> entityClass, Field field, Column column, TypeSerializer<?> serializer) {
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            this.field = field;
            this.serializer = serializer;
            type = field.getType();
            primaryKey = key != null;
            generate = primaryKey && key.generate();
            // A key field's own name is ignored and its column is always "_id".
            name = primaryKey ? ID : field.getName();
            sinceVersion = column.version().since();
            // When no getter or setter is found these are null, and get and set fall back to the
            // field.
            getter = MethodFinder.findGetter(entityClass, type, field.getName());
            setter = MethodFinder.findSetter(entityClass, type, field.getName());
            // Needed so private fields can be read and written when no accessor exists.
            field.setAccessible(true);
            Class<?> stored = storedType();
            // Unsupported types fail when the repository is built rather than on the first read or
            // write.
            if (stored != String.class && stored != Boolean.class && stored != Integer.class && stored != Long.class) {
                throw new IllegalArgumentException("No column type for " + field);
            }
        }

        /**
         * The boxed type the value is stored as, after the serializer if there is one.
         */
        Class<?> storedType() {
            Class<?> stored = serializer != null ? serializer.getSerializedType() : type;
            // Boxing primitives lets callers compare against the wrapper classes only.
            if (stored == boolean.class) return Boolean.class;
            if (stored == int.class) return Integer.class;
            if (stored == long.class) return Long.class;
            return stored;
        }

        String definition() {
            // String maps to TEXT; Boolean, Integer and Long all map to INTEGER.
            String sqlType = storedType() == String.class ? "TEXT" : "INTEGER";
            return name + " " + sqlType + (generate ? " PRIMARY KEY AUTOINCREMENT" : primaryKey ? " PRIMARY KEY" : "");
        }

        Object get(Object entity) {
            try {
                // A found getter wins over direct field access.
                return getter != null ? getter.invoke(entity) : field.get(entity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object entity, Object value) {
            try {
                if (setter != null) {
                    // A found setter wins over direct field access.
                    setter.invoke(entity, value);
                } else {
                    field.set(entity, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
