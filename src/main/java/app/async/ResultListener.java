/*
 * Declares callbacks for one operation: a check of response data for a URL that returns true or
 * false, completion, and failure with a code and message.
 */
package app.async;

public interface ResultListener {

	boolean checkResult(String url, String data);

	void onFinish();

	void onFailure(int code, String message);
}
