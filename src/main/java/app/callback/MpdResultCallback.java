package app.callback;

/**
 * Listener of one MpdRequestThread2 round: each "name: value" line of the reply goes to
 * onKeyValue, every OK line to onReceive, then onFinish once the round succeeded; a failure goes
 * to onError with the thread's error code (1000 to 1010) and message.
 */
public interface MpdResultCallback {

	void onReceive();

	/**
	 * Returning false ends the round with error 1005.
	 */
	boolean onKeyValue(String key, String value);

	void onFinish();

	void onError(int errorCode, String msg);
}
