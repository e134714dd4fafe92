package co.selrania.android.orm.type;

/**
 * Maps a field type the database cannot hold to one it can (String, Boolean, Integer or Long).
 */
public interface TypeSerializer<T> {
    Class<T> getType();

    Class<?> getSerializedType();

    Object serialize(T value);

    T deserialize(Object value);
}
