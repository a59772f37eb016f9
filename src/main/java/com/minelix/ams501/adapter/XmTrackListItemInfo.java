/*
 * Describes one row of the track list read by XmTrackListAdapter, holding a CONTENT row's play
 * count, comment count, duration, update time and URLs; the String and int constructors only
 * forward their argument to the superclass.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

/*本音频列表的某一行信息*/
public class XmTrackListItemInfo extends CoverListItemInfo {
    public int commentCount;
    public int playCount;
    public int duration;
    public String playUrl;
    /**
     * No constructor here sets it, so it stays false until assigned directly.
     */
    public boolean isAlreadyDownloaded;
    /**
     * XmTrackListAdapter subtracts it from System.currentTimeMillis, so it is a millisecond
     * timestamp.
     */
    public long updateAt;
    public String coverUrl;
    /**
     * The track's id on the Ximalaya server; only the constructor that takes it sets it.
     */
    public long id;

    /**
     * Leaves id at 0; the nine-argument constructor also sets it.
     */
    public XmTrackListItemInfo(String strName, int duration, int playCount, int commentCount,
                               String playUrl, String coverUrl, long updateAt, Drawable coverImage) {
        super(strName, coverImage);
        this.duration = duration;
        this.playCount = playCount;
        this.commentCount = commentCount;
        this.playUrl = playUrl;
        this.coverUrl = coverUrl;
        this.updateAt = updateAt;
    }

    public XmTrackListItemInfo(String strName, int duration, int playCount, int commentCount,
                               String playUrl, String coverUrl, long updateAt, Drawable coverImage, long id) {
        // Reuses the eight-argument constructor, then sets id.
        this(strName, duration, playCount, commentCount, playUrl, coverUrl, updateAt, coverImage);
        this.id = id;
    }

    public XmTrackListItemInfo(String strIndex) {
        super(strIndex);
    }

    public XmTrackListItemInfo(int total) {
        super(total);
    }

    public XmTrackListItemInfo() {
        super();
    }
}
