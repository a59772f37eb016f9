/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.album.AlbumList (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

public class AlbumList
{
    private int categoryId;
    private String tagName;
    private int totalCount;
    private int totalPage;
    private int currentPage;
    private List<Album> albums;

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    @Override
    public String toString() {
        return "AlbumList[" + "categoryId:" + categoryId
                + "," + "tagName:" + tagName
                + "," + "totalCount:" + totalCount
                + "," + "totalPage:" + totalPage
                + "," + "currentPage:" + currentPage
                + "," + "albums:" + albums + "]";
    }
}
