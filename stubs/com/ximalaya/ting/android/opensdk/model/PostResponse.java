/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.PostResponse
 * (the SDK is not served by Maven Central): the answer of a POST call such as the play-record
 * uploads. Filled by the SDK stand-in's CommonRequest (Gson, lower-case-with-underscores field
 * names); code 0 means the record was taken.
 */
package com.ximalaya.ting.android.opensdk.model;

public class PostResponse
{
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PostResponse[" + "code:" + code + ", message:" + message + "]";
    }
}
