package com.minelix.ams501.xiami.util;

import android.os.Handler;

import com.minelix.ams501.xiami.IXiamiDataCallback;

import java.util.concurrent.Executor;

/**
 * Hands request results to their callbacks through the given handler, so onSuccess and onError
 * run on the handler's thread (the main looper for XiamiCommonRequest), never on the request
 * thread. A null callback drops the result.
 */
public class XiamiExecutorDelivery
{
    private final Executor mResponsePoster;

    public XiamiExecutorDelivery(final Handler handler)
    {
        mResponsePoster = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public <T extends XiamiResponse> void postSuccess(final IXiamiDataCallback<T> callback, final T response)
    {
        mResponsePoster.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public <T extends XiamiResponse> void postError(final int errorCode, final String message, final IXiamiDataCallback<T> callback)
    {
        mResponsePoster.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
