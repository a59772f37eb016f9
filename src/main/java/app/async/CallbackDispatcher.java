/*
 * Delivers device results to a DeviceCallback on the thread that owns a given Handler. postSuccess
 * and postError each wrap the outcome in a CallbackTask and hand it to an executor that posts it
 * to that handler. When the handler runs the task, it calls onSuccess or onFailure. A null
 * callback means the task runs but delivers nothing.
 */
package app.async;

import android.os.Handler;

import api.DeviceCallback;

import java.util.concurrent.Executor;

public class CallbackDispatcher {

	public final Executor executor;

	public CallbackDispatcher(final Handler handler) {
		// Every command is posted rather than run inline, so callbacks run on the handler's looper
		// thread whichever thread produced the result, and always after the posting call has
		// returned.
		executor = new Executor() {

			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}

		};
	}

	public <T> void postError(int code, String message, DeviceCallback<T> callback) {
		executor.execute(new CallbackTask<T>(CallbackTask.TYPE_ERROR, code, message, callback));
	}

	public <T> void postSuccess(DeviceCallback<T> callback, T data) {
		executor.execute(new CallbackTask<T>(CallbackTask.TYPE_DATA, data, callback));
	}

	/**
	 * Uses one class for both outcomes: the data constructor leaves code at 0 and message null,
	 * and the error constructor leaves data null.
	 */
	public class CallbackTask<T> implements Runnable {

		static final int TYPE_DATA = 0;
		static final int TYPE_ERROR = 1;

		public int type;
		public T data;
		public DeviceCallback<T> callback;
		public int code;
		public String message;

		public CallbackTask(int type, T data, DeviceCallback<T> callback) {
			this.type = type;
			this.callback = callback;
			this.data = data;
		}

		public CallbackTask(int type, int code, String message, DeviceCallback<T> callback) {
			this.type = type;
			this.code = code;
			this.message = message;
			this.callback = callback;
		}

		@Override
		public void run() {
			// The type field picks which callback method runs; a type other than the two constants
			// makes run do nothing.
			if (type == TYPE_DATA) {
				if (callback != null)
					callback.onSuccess(data);
			} else if (type == TYPE_ERROR) {
				if (callback != null)
					callback.onFailure(code, message);
			}
		}

	}

}
