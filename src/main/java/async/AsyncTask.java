package async;

/**
 * Work run off the UI thread by AsyncTaskBuilder.
 *
 * @param <T>  the reference object (held weakly; null once collected)
 * @param <P>  parameter type of execute(...)
 * @param <Pr> progress type
 * @param <R>  result type
 */
public abstract class AsyncTask<T, P, Pr, R> {

    @SuppressWarnings("unchecked")
    public abstract R doInBackground(T reference, AsyncResult<Pr> result, P... params);
}
