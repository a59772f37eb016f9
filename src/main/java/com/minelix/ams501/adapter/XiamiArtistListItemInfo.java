/*
 * Holds the data for one row of the artist list: the inherited name, cover and type, plus the
 * artist's id, cover address, fan and recommendation counts and English name. The seven-argument
 * constructor fills an artist entry; the single String and int constructors hand their argument to
 * the parent, which decides what kind of row results.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class XiamiArtistListItemInfo extends CoverListItemInfo{
    public XiamiArtistListItemInfo(String strName, Drawable coverImage, long id, long countLikes, String englishName, long recommends, String coverUrl) {
        super(strName,coverImage);
        this.id = id;
        this.countLikes = countLikes;
        this.englishName = englishName;
        this.recommends = recommends;
        this.coverUrl = coverUrl;
    }
    public XiamiArtistListItemInfo() {
    }
    public XiamiArtistListItemInfo(String strIndex) {
        super(strIndex);
    }
    public XiamiArtistListItemInfo(int total) {
        super(total);
    }
    public long id;
    public String coverUrl;
    /**
     * The adapter shortens this and recommends to units of ten thousand once they reach 10000.
     */
    public long countLikes;
    public long recommends;
    public String englishName;
}
