/*
 * Stand-in for the Ximalaya open SDK interface
 * com.ximalaya.ting.android.opensdk.util.IDbDataCallBack (the SDK is not served by Maven
 * Central): receives the result of one database task of XiMaDataSupport.
 */
package com.ximalaya.ting.android.opensdk.util;

public interface IDbDataCallBack<T>
{
    void onResult(T result);
}
