/*
 * A value type holding a long, with a nested Serializer that is registered through
 * addSerializableFieldType so ISO8601Date fields can be stored in an INTEGER column.
 */
package co.selrania.android.orm.type;

/**
 * A point in time in epoch milliseconds, stored as that number.
 */
public class ISO8601Date {

    private final long mValue;

    public ISO8601Date(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    public static class Serializer implements TypeSerializer<ISO8601Date> {
        @Override
        public Class<ISO8601Date> getType() {
            return ISO8601Date.class;
        }

        @Override
        public Class<?> getSerializedType() {
            // Long makes the column INTEGER and makes reads use getLong.
            return Long.class;
        }

        @Override
        public Object serialize(ISO8601Date value) {
            return value.getValue();
        }

        @Override
        public ISO8601Date deserialize(Object value) {
            // The cast holds because getObjectFromCursor reads a Long for any column whose stored
            // type is Long.
            return new ISO8601Date((Long) value);
        }
    }
}
