/*
 * A sort direction whose constant name is put verbatim into the SQL term OrderBy builds.
 */
package co.selrania.android.orm.util;

public enum Order {
    ASC,
    DESC
}
