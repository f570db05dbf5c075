package security;

import android.app.Activity;
import android.view.WindowManager;

import common.AppHolder;

/**
 * "Secret (incognito) mode is on" flag of this process. While it is on, the app's windows carry
 * FLAG_SECURE, so the system blocks screenshots and recent-apps thumbnails.
 */
public class ScreenshotPolicy {

    private static volatile ScreenshotPolicy instance;

    private boolean enabled;

    public static ScreenshotPolicy getInstance() {
        if (instance == null) {
            synchronized (ScreenshotPolicy.class) {
                if (instance == null) {
                    instance = new ScreenshotPolicy();
                }
            }
        }
        return instance;
    }

    private ScreenshotPolicy() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        apply(AppHolder.getInstance().getCurrentActivity());
    }

    /**
     * Gives the window the flag as it stands now; util.ActivityWatcher calls it for each resumed
     * activity (the browser screen under the guide, new screens).
     */
    public void apply(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
