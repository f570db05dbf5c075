/*
 * Keeps one shared wrapper around the app's default SharedPreferences, built lazily from the
 * context held by AppHolder. Callers read typed values with a default and write single values, and
 * every write goes through apply, so the in-memory value changes at once while the disk write
 * happens in the background. Named accessors cover the automatic night mode switch, the
 * follow-system flag and the day and night start times. resetSettings deletes a fixed list of
 * display, notification and clearing keys, so later reads fall back to each getter's default.
 */
package app.browser.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import common.AppHolder;

public class AppPrefs {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object, which double-checked locking needs.
     */
    private static volatile AppPrefs instance = null;

    private final SharedPreferences preferences;

    private AppPrefs() {
        // AppHolder must already hold a context before the first getInstance call, because the
        // preferences are resolved once here and kept for the life of the singleton.
        preferences = PreferenceManager.getDefaultSharedPreferences(AppHolder.getInstance().getContext());
    }

    public static AppPrefs getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

    public void removeKeys(String[] keys) {
        // One editor collects every removal, so the whole batch is applied once; keys that are
        // absent are ignored, and an empty array applies an empty edit.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor = editor.remove(key);
        }
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean isAutoNightEnabled() {
        return getBoolean("prisario_auto_night_on_off", false);
    }

    public void setAutoNightEnabled(boolean enabled) {
        preferences.edit().putBoolean("prisario_auto_night_on_off", enabled).apply();
    }

    public boolean isNightFollowSystem() {
        return getBoolean("night_follow_the_system_enable", false);
    }

    public void setNightFollowSystem(boolean enabled) {
        preferences.edit().putBoolean("night_follow_the_system_enable", enabled).apply();
    }

    public long getDayOnTime() {
        // The default is 7 * 60 = 420 and the night default below is 19 * 60 = 1140; the setters
        // store the long unchanged, so callers must use the same unit as these defaults.
        return getLong("prisario_day_on_time", 7 * 60);
    }

    public void setDayOnTime(long dayOnTime) {
        preferences.edit().putLong("prisario_day_on_time", dayOnTime).apply();
    }

    public long getNightOnTime() {
        return getLong("prisario_night_on_time", 19 * 60);
    }

    public void setNightOnTime(long nightOnTime) {
        preferences.edit().putLong("prisario_night_on_time", nightOnTime).apply();
    }

    public void resetSettings() {
        // After removal each getter returns its default, for example isAutoNightEnabled gives
        // false and getDayOnTime gives 420.
        removeKeys(new String[]{
                "screen_orientation_mode", "prisario_brightness", "prisario_brightness_is_follow_system",
                "prisario_hide_tool_bar_mode", "prisario_auto_night_on_off", "prisario_night_on_time",
                "prisario_day_on_time", "prisario_notification_on_off",
                "prisario_notification_type", "prisario_auto_delete_apk_after_installed",

                "clear_open_tabs", "clear_user_history",
                "clear_search_history", "clear_cookies",
                "clear_cache", "clear_location_access",
                "clear_downloads", "clear_open_tabs_on_exit",

                "clear_user_history_on_exit", "clear_search_history_on_exit",
                "clear_cookies_on_exit", "clear_cache_on_exit",
                "clear_location_access_on_exit", "clear_downloads_on_exit"});
    }
}
