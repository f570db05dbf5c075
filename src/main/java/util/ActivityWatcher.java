/*
 * Keeps AppHolder's current activity pointing at the most recently created or resumed activity,
 * and clears it only when that same activity is destroyed. The instance registers itself on an
 * Application, so init must run before the first activity is created, or that activity misses the
 * locale step. Calling init again moves the registration to the new Application.
 */
package util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import common.AppHolder;
import language.LanguageUtils;
import security.ScreenshotPolicy;

/**
 * Tracks the resumed activity for AppHolder.getCurrentActivity(), gives it the secret mode's
 * screenshot flag, and puts each new activity on the chosen UI language before it inflates its
 * layout.
 */
public class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    private static final ActivityWatcher INSTANCE = new ActivityWatcher();

    private Application application;

    public static ActivityWatcher getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        // Unregisters from the old Application first, so a repeated init, even with the same
        // Application, does not leave the callbacks registered twice and firing twice.
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The locale is set from the activity's own current configuration.
        LanguageUtils.updateLocale(activity, activity.getResources().getConfiguration());
        AppHolder.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppHolder.getInstance().setCurrentActivity(activity);
        ScreenshotPolicy.getInstance().apply(activity);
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
        // When activity A starts activity B, B's resume sets B as current before A is destroyed,
        // so A's destruction must not clear it. This check prevents that.
        if (AppHolder.getInstance().getCurrentActivity() == activity) {
            AppHolder.getInstance().setCurrentActivity(null);
        }
    }
}
