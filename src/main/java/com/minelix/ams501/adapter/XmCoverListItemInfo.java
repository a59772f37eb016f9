/*
 * Holds one cover-list row: an id, play count, intro, included track count and cover URL, with the
 * name and cover image passed to CoverListItemInfo.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class XmCoverListItemInfo extends CoverListItemInfo {
    public long id;
    public long playCount;
    public String intro;
    public long includeTrackCount;
    public String coverUrl;

    public XmCoverListItemInfo(String strName, Drawable coverImage, long id, long playCount,
                               String intro, long includeTrackCount, String coverUrl) {
        super(strName, coverImage);
        this.id = id;
        this.playCount = playCount;
        this.intro = intro;
        this.includeTrackCount = includeTrackCount;
        this.coverUrl = coverUrl;
    }

    /**
     * The single-argument and no-argument constructors only forward to the superclass and leave
     * every field here at its default, so id and playCount stay 0.
     */
    public XmCoverListItemInfo(String strIndex) {
        super(strIndex);
    }

    public XmCoverListItemInfo(int total) {
        super(total);
    }

    public XmCoverListItemInfo() {
        super();
    }
}
