package app.browser.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory stash of objects that must outlive an activity recreation (not a Bundle's worth).
 */
public class CacheStore {

    private static final Map<String, Object> STORE = new HashMap<>();

    public static synchronized void put(String key, Object value) {
        STORE.put(key, value);
    }

    /**
     * The stored object, or null; with remove it is taken out of the store.
     */
    public static synchronized Object get(String key, boolean remove) {
        return remove ? STORE.remove(key) : STORE.get(key);
    }
}
