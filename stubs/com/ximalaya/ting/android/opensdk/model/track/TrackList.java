/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.track.TrackList (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

public class TrackList
{
    private long albumId;
    private String albumTitle;
    private String coverUrlLarge;
    private int totalCount;
    private int totalPage;
    private int currentPage;
    private List<Track> tracks;

    public String getAlbumTitle() {
        return albumTitle;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    @Override
    public String toString() {
        return "TrackList[" + "albumId:" + albumId
                + "," + "albumTitle:" + albumTitle
                + "," + "totalCount:" + totalCount
                + "," + "totalPage:" + totalPage
                + "," + "currentPage:" + currentPage
                + "," + "tracks:" + tracks + "]";
    }
}
