package listener;

import android.app.Application;

import common.AppHolder;
import theme.ThemeManager;

/**
 * App-level theme listener: keeps the application context on the current day/night theme.
 */
public class ThemeListener implements ThemeManager.ThemeListener {

    @Override
    public void onThemeChanged() {
        Application application = AppHolder.getInstance().getContext();
        if (application != null) {
            application.setTheme(ThemeManager.getInstance().getThemeRes());
        }
    }
}
