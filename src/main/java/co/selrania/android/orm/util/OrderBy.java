package co.selrania.android.orm.util;

/**
 * An ORDER BY term, e.g. create("_id", Order.DESC) gives "_id DESC".
 */
public class OrderBy {

    private final String mTerm;

    private OrderBy(String term) {
        mTerm = term;
    }

    public static OrderBy create(String column, Order order) {
        return new OrderBy(column + " " + order.name());
    }

    @Override
    public String toString() {
        return mTerm;
    }
}
