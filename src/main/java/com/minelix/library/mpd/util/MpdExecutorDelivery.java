package com.minelix.library.mpd.util;

import android.os.Handler;

import com.minelix.library.mpd.IMpdDataCallback;

import java.util.concurrent.Executor;

/**
 * Delivers responses and errors.
 */
public class MpdExecutorDelivery  {
    /** Used for posting responses, typically to the main thread. */
    private final Executor mResponsePoster;

    /**
     * Creates a new response delivery interface.
     * @param handler {@link Handler} to post responses on
     */
    public MpdExecutorDelivery(final Handler handler) {
        // Make an Executor that just wraps the handler.
        mResponsePoster = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * The response is handed over on the handler's thread, in post order with errors.
     */
    public <T extends MpdResponse> void postSuccess(
    		IMpdDataCallback<T> listeners, 
    		T response) {
        // 0 marks success; run() uses it to pick onSuccess.
        mResponsePoster.execute(new ResponseDeliveryRunnable<T>(0,response, listeners));
    }

    /**
     * Pairs with postSuccess; the callback sees the code and message unchanged.
     */
    public <T extends MpdResponse> void postError(
    		int errorCode, 
    		String errorMessage,
    		IMpdDataCallback<T> listeners
    		) {
        // 1 marks an error; run() uses it to pick onError.
        mResponsePoster.execute(new ResponseDeliveryRunnable<T>(1,errorCode,errorMessage, listeners));
    }

	/**
	 * A Runnable used for delivering responses to a listener on the
	 * handler's thread.
	 */
	@SuppressWarnings("rawtypes")
	private class ResponseDeliveryRunnable<T extends MpdResponse> implements Runnable {
		private T t;
		private IMpdDataCallback<T> callback;
		private int postCode;
		private int code;
		private String message;

		/**
		 * Error form: t stays null.
		 */
		public ResponseDeliveryRunnable(
				int postCode,
				int code,
				String message,
				IMpdDataCallback<T> callback) {
			this.postCode = postCode;
			this.code =code;
			this.message = message;
			this.callback = callback;
		}

		/**
		 * Success form: code stays 0 and message stays null.
		 */
		public ResponseDeliveryRunnable(
				int postCode,
				T t,
				IMpdDataCallback<T> callback) {
			this.postCode =postCode;
			this.callback = callback;
			this.t = t;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// A null callback drops the result silently, and any other postCode does nothing.
			if(postCode == 0){
				if (callback != null) {
					callback.onSuccess(t);
				}
			} else if(postCode == 1){
				if (callback != null) {
					callback.onError(code, message);
				}
			}
		}
	}
}
