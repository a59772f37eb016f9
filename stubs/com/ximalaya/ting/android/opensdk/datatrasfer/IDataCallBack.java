/*
 * Stand-in for the Ximalaya open SDK interface
 * com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack (the SDK is not served by Maven
 * Central). CommonRequest calls exactly one of the two methods per request, on the main looper.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

public interface IDataCallBack<T>
{
    void onSuccess(T object);

    void onError(int code, String message);
}
