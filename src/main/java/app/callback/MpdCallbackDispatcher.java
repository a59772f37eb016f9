package app.callback;

import android.os.Handler;

import app.mpd.ResponseCallback;

import java.util.concurrent.Executor;

/**
 * Delivers MpdCommonRequest results on the looper thread of the Handler passed in, not on the
 * request thread that produced them.
 */
public class MpdCallbackDispatcher {

	public final Executor executor;

	public MpdCallbackDispatcher(final Handler handler) {
		executor = new Executor() {
			@Override
			public void execute(Runnable command) {
				// Every task goes to the one Handler, so results and errors run in posting order.
				handler.post(command);
			}
		};
	}

	public <T> void dispatchResult(ResponseCallback<T> callback, T data) {
		executor.execute(new DispatchTask<T>(DispatchTask.TYPE_RESULT, 0, null, data, callback));
	}

	public <T> void dispatchError(int code, String message, ResponseCallback<T> callback) {
		executor.execute(new DispatchTask<T>(DispatchTask.TYPE_ERROR, code, message, null, callback));
	}

	/**
	 * TYPE_RESULT tasks carry only data, TYPE_ERROR tasks only code and message.
	 */
	public static class DispatchTask<T> implements Runnable {

		static final int TYPE_RESULT = 0;
		static final int TYPE_ERROR = 1;

		public int type;
		public int code;
		public String message;
		public T data;
		public ResponseCallback<T> callback;

		public DispatchTask(int type, int code, String message, T data, ResponseCallback<T> callback) {
			this.type = type;
			this.code = code;
			this.message = message;
			this.data = data;
			this.callback = callback;
		}

		@Override
		public void run() {
			// A null callback drops the result: many requests are sent without one.
			if (callback == null)
				return;
			if (type == TYPE_RESULT) {
				callback.onSuccess(data);
			} else if (type == TYPE_ERROR) {
				callback.onError(code, message);
			}
		}
	}
}
