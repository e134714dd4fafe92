package co.selrania.android.orm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The schema version a column first appears in; 0 means it was always there.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
    int since() default 0;
}
