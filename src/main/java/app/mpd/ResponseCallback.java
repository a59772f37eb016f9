package app.mpd;

/**
 * Result of a MpdCommonRequest, delivered on the main looper by MpdCallbackDispatcher: onSuccess
 * with the parsed reply (null for commands whose reply is only OK), or onError with the request
 * thread's error code (1000 to 1010, or the request's own 1110 to 1112, 10001, 10002) and message.
 */
public interface ResponseCallback<T> {

	void onSuccess(T data);

	void onError(int errorCode, String message);
}
