/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.album;

public class SubordinatedAlbum
{
    private long uptoDateTime;
    private String coverUrlLarge;
    private String coverUrlMiddle;
    private String albumTitle;
    private String coverUrlSmall;
    private long albumId;

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setUptoDateTime(long uptoDateTime) {
        this.uptoDateTime = uptoDateTime;
    }

    public void setCoverUrlLarge(String coverUrlLarge) {
        this.coverUrlLarge = coverUrlLarge;
    }

    public void setCoverUrlMiddle(String coverUrlMiddle) {
        this.coverUrlMiddle = coverUrlMiddle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setCoverUrlSmall(String coverUrlSmall) {
        this.coverUrlSmall = coverUrlSmall;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    @Override
    public String toString() {
        return "SubordinatedAlbum[" + "albumId:" + albumId + ","
                + "albumTitle:" + albumTitle + "]";
    }
}
