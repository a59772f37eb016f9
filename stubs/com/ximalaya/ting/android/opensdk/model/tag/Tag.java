/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.tag.Tag (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.tag;

public class Tag
{
    private String tagName;

    public String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        return "Tag[" + "tagName:" + tagName + "]";
    }
}
