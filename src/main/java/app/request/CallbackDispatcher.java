/*
 * Delivers request results to ResultCallback objects on the thread of the Handler passed in.
 * notifySuccess and notifyError wrap the callback with its data, or with its code and message, in
 * a CallbackTask, and the executor posts that task to the handler.
 */
package app.request;

import android.os.Handler;

import app.hifi.api.ResultCallback;

import java.util.concurrent.Executor;

/**
 * 请求调度器，通过Handler调用请求结果回调函数。
 */
public class CallbackDispatcher {

    public final Executor executor;

    public CallbackDispatcher(final Handler handler) {
        executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                // Nothing runs at once; the task runs later on the handler's looper thread.
                handler.post(runnable);
            }
        };
    }

    public <T> void notifyError(int code, String message, final ResultCallback<T> apiCallback) {
        CallbackTask<T> errorCallbackTask = new CallbackTask<>(1, code, message, null, apiCallback);
        executor.execute(errorCallbackTask);
    }

    public <T> void notifySuccess(final ResultCallback<T> callback, final T data) {
        CallbackTask<T> task = new CallbackTask<>(0, data, callback);
        executor.execute(task);
    }


    /**
     * 任务类，包装了需要异步执行的方法。
     * @param <T>
     */
    public class CallbackTask<T> implements Runnable {

        public ResultCallback<T> callback;
        public int code;
        public String message;
        public T data;
        public int type;//请求类型，0 请求成功，1 请求失败。

        public CallbackTask(int type, int code, String message, T data, ResultCallback<T> callback) {
            this.type = type;
            this.code = code;
            this.message = message;
            this.callback = callback;
            this.data = data;
        }

        /**
         * Success form: code stays 0 and message stays null.
         */
        public CallbackTask(int type, T data, ResultCallback<T> callback) {
            this.type = type;
            this.callback = callback;
            this.data = data;
        }

        @Override
        public void run() {
            // Type 0 calls onSuccess and type 1 calls onError; any other type does nothing.
            // callback must not be null, or run throws NullPointerException.
            if (type == 0) {
                callback.onSuccess(data);
            } else if (type == 1) {
                callback.onError(code, message);
            }

        }
    }


}
