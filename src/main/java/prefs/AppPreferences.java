package prefs;

import app.prefs.Prefs;

/**
 * Web and browsing settings, kept in their own preferences file (apart from AppPrefs).
 */
public class AppPreferences extends Prefs {

    private static final String FILE_NAME = "prisario_web_settings";

    private static final String KEY_WEB_DARK = "prisario_web_dark_enable";
    private static final String KEY_FILTER_ALPHA = "prisario_web_dark_filter_alpha";
    private static final String KEY_LAUNCH_STATE = "prisario_launch_state";

    private static volatile AppPreferences instance;

    private AppPreferences() {
        super(FILE_NAME);
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Dark filter over web pages in night mode.
     */
    public boolean isWebDarkEnabled() {
        return getBoolean(KEY_WEB_DARK, false);
    }

    public void setWebDarkEnabled(boolean enabled) {
        putBoolean(KEY_WEB_DARK, enabled);
    }

    /**
     * Strength of the dark filter, 0..100 (the panel's seek bar).
     */
    public int getFilterAlpha() {
        return getInt(KEY_FILTER_ALPHA, 50);
    }

    public void setFilterAlpha(int alpha) {
        putInt(KEY_FILTER_ALPHA, alpha);
    }

    public void setLaunchState(int state) {
        putInt(KEY_LAUNCH_STATE, state);
    }
}
