/*
 * Holds the data for one row of the collection list: the inherited name, cover and type, plus id,
 * cover and avatar addresses, owner name, play count, description and tags. The owner avatar is
 * kept through a SoftReference, so the garbage collector may reclaim it under memory pressure,
 * after which getCoverAvatarImage returns null and the adapter shows the default image and asks
 * for it again. The String and int constructors pass their argument to the parent, which decides
 * the row kind.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.List;

public class XiamiCollectListItemInfo extends CoverListItemInfo{
    public XiamiCollectListItemInfo(String strName, Drawable coverImage, long id, long playCount, String description, List<String> tagArray, String coverUrl, String userName, Drawable coverAvatarImage, String coverAvatarUrl) {
        super(strName,coverImage);
        this.id = id;
        this.playCount = playCount;
        this.description = description;
        this.tagArray = tagArray;
        this.userName = userName;
        // Goes through the setter so a null avatar leaves the reference null instead of wrapping
        // null.
        setCoverAvatarImage(coverAvatarImage);
        this.coverAvatarUrl = coverAvatarUrl;
        this.coverUrl = coverUrl;
        this.isCoverAvatarNotFound = false;
    }
    public XiamiCollectListItemInfo() {
    }
    public XiamiCollectListItemInfo(String strIndex) {
        super(strIndex);
    }
    public XiamiCollectListItemInfo(int total) {
        super(total);
    }
    public long id;
    public String coverUrl;
    public String userName;
    /**
     * Null until a non-null avatar has been set; read it through getCoverAvatarImage, which also
     * handles the cleared case.
     */
    public SoftReference<Drawable> coverAvatarImage;
    public String coverAvatarUrl;
    public long playCount;
    public String description;
    public List<String> tagArray;
    
    public Drawable getCoverAvatarImage() {
        return coverAvatarImage == null ? null : coverAvatarImage.get();
    }
    /**
     * A null argument is ignored, so this cannot clear an avatar that is already set.
     */
    public void setCoverAvatarImage(Drawable d) {
        if(d!=null) {
            coverAvatarImage = new SoftReference<Drawable>(d);
        }
    }
    /**
     * The full constructor sets this to false; nothing else here changes it.
     */
    public boolean isCoverAvatarNotFound;
}
