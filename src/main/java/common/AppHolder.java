package common;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

/**
 * Holds the Application, the activity on top (fed by util.ActivityWatcher) and whether the
 * welcome flow has already run in this process.
 */
public class AppHolder {

    private static final AppHolder INSTANCE = new AppHolder();

    private Application application;
    private WeakReference<Activity> currentActivity;
    private boolean started;

    private AppHolder() {
    }

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Called once per process start, which begins with no activity and the welcome flow not run.
     */
    public void init(Application application) {
        this.application = application;
        release();
    }

    /**
     * Called on exit: the next start goes through the welcome flow again.
     */
    public void release() {
        started = false;
        currentActivity = null;
    }

    public Application getContext() {
        return application;
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
