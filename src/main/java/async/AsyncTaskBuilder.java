/*
 * with wraps the reference weakly, and task pairs it with an AsyncTask in a Runner. The Runner
 * collects the optional callbacks, then execute hands the work to BackgroundTask. The background
 * step calls doInBackground with whatever the reference holds at that moment and posts the result
 * to the callback through TaskScheduler. Progress published inside doInBackground returns through
 * AsyncResult to publishProgress here. Callbacks are read from the Runner's fields only when the
 * work ends or progress arrives.
 */
package async;

import java.lang.ref.WeakReference;

import task.BackgroundTask;
import util.TaskScheduler;

/**
 * Runs an AsyncTask on a background thread and hands progress and result to callbacks on the
 * main thread. The reference object is held weakly, so a finished activity is not kept alive.
 *
 * AsyncTaskBuilder.with(ref).task(new AsyncTask...).progress(...).callback(...).execute(params)
 */
public class AsyncTaskBuilder<T> {


    private final WeakReference<T> reference;

    private AsyncTaskBuilder(T reference) {
        this.reference = new WeakReference<>(reference);
    }

    public static <T> AsyncTaskBuilder<T> with(T reference) {
        return new AsyncTaskBuilder<>(reference);
    }

    @SuppressWarnings("unchecked")
    public <S, P, Pr, R> Runner<S, P, Pr, R> task(AsyncTask<S, P, Pr, R> task) {
        // The cast changes only the static type of the same WeakReference; nothing checks that S
        // matches T.
        return new Runner<>((WeakReference<S>) (WeakReference<?>) reference, task);
    }

    public static class Runner<S, P, Pr, R> {

        private final WeakReference<S> reference;
        private final AsyncTask<S, P, Pr, R> task;
        private AsyncCallback<S, R> callback;
        private ProgressCallback<S, Pr> progressCallback;

        Runner(WeakReference<S> reference, AsyncTask<S, P, Pr, R> task) {
            this.reference = reference;
            this.task = task;
        }

        public Runner<S, P, Pr, R> callback(AsyncCallback<S, R> callback) {
            this.callback = callback;
            return this;
        }

        public Runner<S, P, Pr, R> progress(ProgressCallback<S, Pr> progressCallback) {
            this.progressCallback = progressCallback;
            return this;
        }

        @SafeVarargs
        public final void execute(final P... params) {
            final AsyncResult<Pr> result = new AsyncResult<>(this);
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    // reference.get() may already be null if the referent was collected; the
                    // posted callback reads it again and may see null too.
                    final R value = task.doInBackground(reference.get(), result, params);
                    // Without a callback, the result is dropped and nothing is posted.
                    if (callback != null) {
                        TaskScheduler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(reference.get(), value);
                            }
                        });
                    }
                }
            });
        }

        void publishProgress(final Pr[] progress) {
            // With no progress callback, progress published by the task is a no-op.
            if (progressCallback == null) {
                return;
            }
            TaskScheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onProgress(reference.get(), progress);
                }
            });
        }
    }
}
