/*
 * Describes one row of the radio list read by XmRadioListAdapter: CONTENT rows use the name,
 * cover, play count and intro, while the String and int constructors only forward their argument
 * to the superclass.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

/*本音频列表的某一行信息*/
public class XmRadioListItemInfo extends CoverListItemInfo {
    public long playCount;
    public String intro;
    public String coverUrl;
    public String playUrl;
    /**
     * The radio's id and its current programme schedule id on the Ximalaya server; only the
     * constructor that takes them sets them.
     */
    public long dataId;
    public long scheduleId;

    /**
     * Leaves dataId and scheduleId at 0; use the eight-argument constructor when those are known.
     */
    public XmRadioListItemInfo(String strName, Drawable coverImage, long playCount,
                               String intro, String coverUrl, String playUrl) {
        super(strName, coverImage);
        this.playCount = playCount;
        this.intro = intro;
        this.coverUrl = coverUrl;
        this.playUrl = playUrl;
    }

    public XmRadioListItemInfo(String strName, Drawable coverImage, long playCount,
                               String intro, String coverUrl, String playUrl, long dataId, long scheduleId) {
        // Sets the shared fields through the six-argument constructor first, then the two ids.
        this(strName, coverImage, playCount, intro, coverUrl, playUrl);
        this.dataId = dataId;
        this.scheduleId = scheduleId;
    }

    public XmRadioListItemInfo(String strIndex) {
        super(strIndex);
    }

    public XmRadioListItemInfo(int total) {
        super(total);
    }

    public XmRadioListItemInfo() {
        super();
    }
}
