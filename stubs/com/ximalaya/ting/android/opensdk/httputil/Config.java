/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.httputil.Config
 * (the SDK is not served by Maven Central): the HTTP settings handed to
 * CommonRequest.setHttpConfig. The local stand-in answers from its catalogue, so it only keeps
 * the values; times are milliseconds.
 */
package com.ximalaya.ting.android.opensdk.httputil;

public class Config
{
    public int connectionTimeOut;
    public int readTimeOut;
    public int writeTimeOut;
}
