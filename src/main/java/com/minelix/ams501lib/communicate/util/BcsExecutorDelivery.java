/*
 * Delivers results to IBcsDataCallback listeners on the thread that owns a given Handler. Each
 * post method wraps its arguments in a runnable tagged with a post code and hands it to an
 * Executor that forwards to Handler.post. When that runnable runs, code 0 calls onSuccess and code
 * 1 calls onError, and a null callback is skipped.
 */
package com.minelix.ams501lib.communicate.util;

import android.os.Handler;

import com.minelix.ams501lib.communicate.IBcsDataCallback;

import java.util.concurrent.Executor;

public class BcsExecutorDelivery {
	private final Executor mResponsePoster;
	public BcsExecutorDelivery(final Handler handler) {
		// Make an Executor that just wraps the handler.
        mResponsePoster = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
	}
	public <T> void postSuccess(IBcsDataCallback<T> callback, T result) {
		mResponsePoster.execute(new ResponseDeliveryRunnable<T>(0, result, callback));
	}
	public <T> void postError(int errorCode, String errorMessage, IBcsDataCallback<T> callback) {
		mResponsePoster.execute(new ResponseDeliveryRunnable<T>(1, errorCode, errorMessage, callback));
	}
	public <T> void postBusy(IBcsDataCallback<T> callback) {
		mResponsePoster.execute(new ResponseDeliveryRunnable<T>(2, null, callback));
	}
	private class ResponseDeliveryRunnable<T> implements Runnable {
		private int postCode; // 0:success, 1:error, 2:busy
		private int code;
		private String message;
		private IBcsDataCallback<T> callback;
		private T t;
		/**
		 * The error form leaves t null.
		 */
		public ResponseDeliveryRunnable(int postCode, int code, String message, IBcsDataCallback<T> callback) {
			this.postCode = postCode;
			this.code = code;
			this.message = message;
			this.callback = callback;
		}
		/**
		 * The success and busy form leaves code at zero and message null.
		 */
		public ResponseDeliveryRunnable(int postCode, T t, IBcsDataCallback<T> callback) {
			this.postCode = postCode;
			this.callback = callback;
			this.t = t;
		}

		@Override
		public void run() {
			if (postCode == 0) {
				if (callback != null) {
					callback.onSuccess(t);
				}
			}
			else if (postCode == 1) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}
		}
	}
}
