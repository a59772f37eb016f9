/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.util.MyAsyncTask
 * (the SDK is not served by Maven Central): an AsyncTask whose myexec runs it on the shared
 * thread pool, so several tasks run side by side instead of one after another.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.os.AsyncTask;

public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> myexec(Params... params)
    {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
