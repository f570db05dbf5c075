/*
 * Hands Runnables to one static cached thread pool. Idle threads are reused, and because the
 * threads are daemons named "background-task", they do not keep the JVM from exiting.
 */
package task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread on a shared pool.
 */
public class BackgroundTask {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "background-task");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Returns the same pool that execute uses, so work submitted either way shares its threads.
     */
    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
