package async;

/**
 * Receives the result of an AsyncTask on the main thread.
 */
public interface AsyncCallback<T, R> {

    void onResult(T reference, R result);
}
