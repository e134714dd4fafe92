package co.selrania.android.orm.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Convenience class for finding methods
 */
public class MethodFinder {

    /**
     * Find the proper getter for a field with the given name and type
     */
    @Nullable
    public static Method findGetter(@NonNull Class<?> clazz, @NonNull Class<?> fieldType, @NonNull String name) {
        //try get_
        Method getter = findMethod(clazz, fieldType, getMethodName("get", name));
        // Getters are tried as get, then is, then the bare name. For "first_name" the first try is
        // "getFirstName".
        if (getter != null) return getter;

        //try is_
        getter = findMethod(clazz, fieldType, getMethodName("is", name));
        if (getter != null) return getter;

        //try exact with is_ prefix
        if (name.startsWith("is")) {
            // A name that already starts with "is" is also tried as is. For example, "is_active"
            // and "isActive" both give "isActive".
            getter = findMethod(clazz, fieldType, getMethodName(name));
            if (getter != null) return getter;
        }

        return null;
    }

    /**
     * Find the proper setter for a field with the given name and type
     */
    @Nullable
    public static Method findSetter(@NonNull Class<?> clazz, @NonNull Class<?> fieldType, @NonNull String name) {
        //try set_
        return findMethod(clazz, null, getMethodName("set", name), fieldType);
    }

    /**
     * Find a certain method with given name, required return type and optional params
     */
    @Nullable
    public static Method findMethod(@NonNull Class<?> clazz, @Nullable Class<?> type, @NonNull String name, @Nullable Class<?>... params) {
        Method method = null;
        try {
            method = clazz.getMethod(name, params);
            if (type == null || type.equals(method.getReturnType())) {
                method.setAccessible(true);
            } else {
                method = null;
            }
        } catch (NoSuchMethodException nsme) {
            method = null;
        }
        return method;
    }

    private static String getMethodName(String name) {
        return toCamelCase(name, Locale.ENGLISH);
    }

    private static String getMethodName(String prefix, String suffix) {
        return toCamelCase(prefix + "_" + suffix, Locale.ENGLISH);
    }

    /**
     * Splits on underscores and capitalises every word after the first. For example,
     * "get_first_name" gives "getFirstName".
     */
    private static String toCamelCase(String string, Locale locale) {
        String result = "";
        for (String word : string.split("_")) {
            if (result.length() == 0) {
                result = word;
            } else {
                result += toProperCase(word, locale);
            }
        }
        return result;
    }

    private static String toProperCase(String string, Locale locale) {
        // An empty segment, as from "get__id" or a trailing underscore, stays empty.
        return string.isEmpty() ? string : string.substring(0, 1).toUpperCase(locale) + string.substring(1);
    }


}
