package security;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import common.AppHolder;

/**
 * "Secret (incognito) mode is on" flag of this process. While it is on, the app's windows carry
 * FLAG_SECURE, so the system blocks screenshots and recent-apps thumbnails.
 */
public class ScreenshotPolicy {

    private static volatile ScreenshotPolicy instance;

    private boolean enabled;
    private boolean watching;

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
        watchActivities();
        apply(AppHolder.getInstance().getCurrentActivity());
    }

    private void apply(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Activities resumed later (the browser screen under the guide, new screens) get the flag too.
     */
    private void watchActivities() {
        Application application = AppHolder.getInstance().getContext();
        if (watching || application == null) {
            return;
        }
        watching = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                apply(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
