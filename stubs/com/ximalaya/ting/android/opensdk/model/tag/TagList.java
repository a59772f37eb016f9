/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.tag.TagList (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.tag;

import java.util.List;

public class TagList
{
    private long categoryId;
    private List<Tag> tagList;

    public List<Tag> getTagList() {
        return tagList;
    }

    @Override
    public String toString() {
        return "TagList[" + "categoryId:" + categoryId
                + "," + "tagList:" + tagList + "]";
    }
}
