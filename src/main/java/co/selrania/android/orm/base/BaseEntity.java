package co.selrania.android.orm.base;

/**
 * A stored object; its id is the value of the "_id" column.
 */
public interface BaseEntity {
    String getId();
}
