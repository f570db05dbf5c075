package async;

/**
 * Handed to AsyncTask.doInBackground: publishes progress to the task's ProgressCallback on the
 * main thread.
 */
public class AsyncResult<P> {

    private final AsyncTaskBuilder.Runner<?, ?, P, ?> runner;

    AsyncResult(AsyncTaskBuilder.Runner<?, ?, P, ?> runner) {
        this.runner = runner;
    }

    @SafeVarargs
    public final void publishProgress(P... progress) {
        runner.publishProgress(progress);
    }
}
