/*
 * Gives a collection's element count, treating a null collection as size 0.
 */
package collection;

import java.util.Collection;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtil {

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}
