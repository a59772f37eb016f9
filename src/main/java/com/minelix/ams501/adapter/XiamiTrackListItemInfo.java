/*
 * Holds the data for one track-list row. The content constructor passes name and cover to the
 * parent and adds id, duration, artist, album, play URL and cover URL. The int constructor also
 * records its argument as total, which the track adapter passes to getBottomText for footer rows.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class XiamiTrackListItemInfo extends CoverListItemInfo {

    public int duration;
    public String artistName;
    public int id;
    public String albumName;
    public String strIndex;
    public String playUrl;
    public String coverUrl;
    
    /**
     * Declared here, this field hides the total inherited from the parent type. The track adapter
     * reads total through this class, so only the value set here reaches the footer.
     */
    public int total;
    
    public boolean isAlreadyDownloaded;
    
    public XiamiTrackListItemInfo() {
    	
    }
    
    public XiamiTrackListItemInfo(int i) {
    	super(i);
    	this.total = i;
    }
    
    public XiamiTrackListItemInfo(String strIndex) {
    	super(strIndex);
    }
    
    public XiamiTrackListItemInfo(String strName, int id, Drawable coverImage,
    		int duration, String artistName, String url, String albumName, String coverUrl) {
        super(strName, coverImage);
        this.duration = duration;
        this.id = id;
        this.artistName = artistName;
        this.albumName = albumName;
        this.playUrl = url;
        this.coverUrl = coverUrl;
    }
    
}
