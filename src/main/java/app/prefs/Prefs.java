/*
 * Wraps SharedPreferences that are resolved on every call from a PrefsProvider and the Application
 * held by AppHolder. When AppHolder has no Application yet, reads return the given default,
 * contains returns false and writes are skipped without error. Single-value puts each apply their
 * own edit, while apply and applyChanges batch removals and typed puts into one asynchronous
 * Editor.apply.
 */
package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import common.AppHolder;

public class Prefs {
    /**
     * Asked for the preferences on each access, so nothing is cached here.
     */
    private final PrefsProvider provider;

    public Prefs(String fileName) {
        // Uses a private-mode preferences file named fileName.
        this(new NamedPrefsProvider(fileName, Context.MODE_PRIVATE));
    }

    public Prefs(PrefsProvider provider) {
        this.provider = provider;
    }

    /**
     * Checks whether the preferences contains a preference.
     *
     * @param key The name of the preference to check.
     * @return Returns true if the preference exists in the preferences,
     * otherwise false.
     */
    public boolean contains(String key) {
        SharedPreferences preferences = currentPreferences();
        if (preferences == null) {
            return false;
        }
        return preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = currentPreferences();
        return preferences == null ? defaultValue : preferences.getBoolean(key,
            defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        SharedPreferences preferences = currentPreferences();
        return preferences == null ? defaultValue : preferences.getInt(key,
            defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        SharedPreferences preferences = currentPreferences();
        return preferences == null ? defaultValue : preferences.getLong(key,
            defaultValue);
    }

    /**
     * Returns null when AppHolder has no Application yet; every caller checks for this.
     */
    public SharedPreferences currentPreferences() {
        Application application = AppHolder.getInstance().getContext();
        if (application == null) {
            return null;
        }
        return provider.getPreferences(application);
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences preferences = currentPreferences();
        return preferences == null ? defaultValue : preferences.getString(key,
            defaultValue);
    }

    public void remove(String... keys) {
        // Keys that are not present are skipped in apply, so removing only absent keys writes
        // nothing.
        applyChanges(null, keys);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences sp = currentPreferences();
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences sp = currentPreferences();
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public void putString(String key, String value) {
        SharedPreferences sp = currentPreferences();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public void putAll(Map<String, Object> map) {
        applyChanges(map);
    }

    /**
     * 提交改变的配置项
     */
    public void apply(Map<String, Object> typeMaps,
                      List<String> deleteKeys) {
        SharedPreferences preferences = currentPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            boolean needCommit = false;
            // Removals happen first and only for existing keys. Each one marks the batch as
            // needing a write.
            if (deleteKeys != null && deleteKeys.size() > 0) {
                for (String deleteKey : deleteKeys) {
                    if (preferences.contains(deleteKey)) {
                        editor.remove(deleteKey);
                        needCommit = true;
                    }
                }
            }

            if (typeMaps != null && typeMaps.size() > 0) {
                Set<String> set = typeMaps.keySet();
                for (String key : set) {
                    // The put method is chosen from the value's runtime class. For example, {"a":
                    // 1, "b": true} becomes putInt("a", 1) and putBoolean("b", true). A value of
                    // any other type, such as Double, is not written.
                    if (typeMaps.get(key) instanceof Integer) {
                        int edit_value = (int) typeMaps.get(key);
                        editor.putInt(key, edit_value);
                    } else if (typeMaps.get(key) instanceof Boolean) {
                        boolean edit_value = (boolean) typeMaps.get(key);
                        editor.putBoolean(key, edit_value);
                    } else if (typeMaps.get(key) instanceof String) {
                        String edit_value = (String) typeMaps.get(key);
                        editor.putString(key, edit_value);
                    } else if (typeMaps.get(key) instanceof Float) {
                        float edit_value = (float) typeMaps.get(key);
                        editor.putFloat(key, edit_value);
                    } else if (typeMaps.get(key) instanceof Long) {
                        long edit_value = (long) typeMaps.get(key);
                        editor.putLong(key, edit_value);
                    } else if (typeMaps.get(key) instanceof Set) {
                        // The unchecked cast treats any Set as a set of Strings for putStringSet.
                        Set<String> edit_value = (Set<String>) typeMaps.get(key);
                        editor.putStringSet(key, edit_value);
                    }
                }
                // Any non-empty map marks the batch for writing, even if none of its values
                // matched a handled type.
                needCommit = true;
            }
            // Nothing is applied when no existing key was removed and the map was null or empty.
            if (needCommit) {
                editor.apply();
            }
        }
    }

    public void applyChanges(Map<String, Object> typeMaps,
                             String... deleteKeys) {
        // Empty or null varargs become null, which makes apply skip the removal step.
        apply(typeMaps,
            deleteKeys != null && deleteKeys.length > 0 ? Arrays.asList(
                deleteKeys) : null);
    }
}
