package co.selrania.android.orm.annotation;

import co.selrania.android.orm.base.BaseRepository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class stored in table {@link #name()}, queried through {@link #repositoryClass()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
    String name();

    Class<? extends BaseRepository> repositoryClass();
}
