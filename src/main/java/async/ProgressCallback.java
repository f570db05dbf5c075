package async;

/**
 * Receives published progress of an AsyncTask on the main thread.
 */
public interface ProgressCallback<T, P> {

    @SuppressWarnings("unchecked")
    void onProgress(T reference, P... progress);
}
