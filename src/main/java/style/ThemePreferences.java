/*
 * Holds the theme settings in one Prefs store that is created lazily on first use and shared by
 * every caller. The store's name is passed to the Prefs superclass by the constructor.
 */
package style;

import app.prefs.Prefs;

/**
 * Theme settings file: style (skin) index "prisario_style_index" and night flag
 * "prisario_night_mode". Read and written by theme.ThemeManager.
 */
public class ThemePreferences extends Prefs {

    public static final String KEY_STYLE_INDEX = "prisario_style_index";
    public static final String KEY_NIGHT_MODE = "prisario_night_mode";
    /**
     * ThemeManager reads and writes the wallpaper path under this key, and treats an empty value
     * as no wallpaper.
     */
    public static final String KEY_SKIN_PATH = "prisario_skin_path";

    /**
     * The field is volatile so the double-checked locking below works: without it, a thread could
     * see a non-null instance before its construction has finished.
     */
    private static volatile ThemePreferences instance;

    private ThemePreferences() {
        super("prisario_theme");
    }

    public static ThemePreferences getInstance() {
        if (instance == null) {
            synchronized (ThemePreferences.class) {
                if (instance == null) {
                    instance = new ThemePreferences();
                }
            }
        }
        return instance;
    }
}
