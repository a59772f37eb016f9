package app.callback;

import java.io.InputStream;

/**
 * Listener of one MpdRequestThread round. The thread reads the reply one line at a time and hands
 * each "name: value" pair to onKeyValueStream together with the socket's stream, so a pair that
 * announces binary data (the covers' "Data" line) can read it straight from there. onReceive comes
 * with the closing OK, onFinish after a round that succeeded, onError with the thread's error code
 * (1000 to 1010) and message.
 */
public interface MpdCoverCallback {

	void onReceive();

	/**
	 * Returning false ends the round with error 1005.
	 */
	boolean onKeyValueStream(String key, String value, InputStream inputStream);

	void onFinish();

	void onError(int errorCode, String msg);
}
