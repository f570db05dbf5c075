package app.browser.util;

import theme.ThemeManager;

/**
 * Kind of the current theme: 0 day default, 1 day colour style, 2 night, 3 built-in wallpaper,
 * 4 custom wallpaper.
 */
public class ThemeType {

    public static int getCurrent() {
        ThemeManager manager = ThemeManager.getInstance();
        if (manager.isNightMode()) {
            return 2;
        }
        String wallpaper = manager.getCurrentWallpaper();
        if (wallpaper == null || wallpaper.isEmpty()) {
            return manager.getSkinIndex() > 0 ? 1 : 0;
        }
        return wallpaper.startsWith(manager.getConfig().skinDir) ? 3 : 4;
    }
}
