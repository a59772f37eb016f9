package app.hifi.api;

/**
 * Generic callback interface used across all API calls.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(int errorCode, String msg);
}
