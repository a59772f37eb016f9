/*
 * Holds the data for one row of the radio list: the inherited name, cover and type, plus id, cover
 * address and play count. The String and int constructors pass their argument to the parent, which
 * decides the row kind.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class XiamiRadioListItemInfo extends CoverListItemInfo{
    public XiamiRadioListItemInfo(String strName, Drawable coverImage, long id, long playCount, String coverUrl) {
        super(strName,coverImage);
        this.id = id;
        this.playCount = playCount;
        this.coverUrl = coverUrl;
    }
    public XiamiRadioListItemInfo() {
    }
    public XiamiRadioListItemInfo(String strIndex) {
        super(strIndex);
    }
    public XiamiRadioListItemInfo(int total) {
        super(total);
    }
    public long id;
    public String coverUrl;
    /**
     * Shown by the adapter in full below 10000, and above that in units of ten thousand with one
     * truncated decimal.
     */
    public long playCount;
}
