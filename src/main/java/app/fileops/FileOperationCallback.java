package app.fileops;

/**
 * Outcome of a file job started by FileOperationManager (a transfer task or a phone-side
 * operation). Exactly one of the three is called, on the main thread for the tasks. data is the
 * job's list of paths to refresh (copied, moved or deleted files and their folders); it may be
 * null when the job failed before starting.
 */
public interface FileOperationCallback<T> {

    void onSuccess(T result, Object data);

    void onError(int errorCode, String message, Object data);

    void onCancelled(Object data);
}
