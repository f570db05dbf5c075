/*
 * Wraps one Handler bound to the main Looper, so code on any thread can post, delay or cancel
 * Runnables that then run on the main thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread.
 */
public class TaskScheduler {

    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance; a new lambda with identical code
     * does not match.
     */
    public void remove(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
