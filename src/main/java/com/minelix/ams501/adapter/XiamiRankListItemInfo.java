/*
 * Holds the data for one rank-list row: the content constructor passes name and cover to the
 * parent type and adds type text, update date, songs and cover URL, while the int and String
 * constructors pass straight to the parent.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

import com.minelix.ams501.xiami.data.Song;

import java.util.List;

public class XiamiRankListItemInfo extends CoverListItemInfo {

    public String strType;
    public String updateDate;
    /**
     * The rank adapter shows at most the first four songs from this list; null clears all song
     * lines.
     */
    public List<Song> songList;
    public String coverUrl;
    

    public XiamiRankListItemInfo() {
    	
    }
    
    public XiamiRankListItemInfo(int i) {
    	super(i);
    }
    
    public XiamiRankListItemInfo(String strIndex) {
    	super(strIndex);
    }
    
    public XiamiRankListItemInfo(String strName, Drawable coverImage,
    		String strType, String updateDate, List<Song> ranklist, String url) {
        super(strName, coverImage);
        this.strType = strType;
        this.updateDate = updateDate;
        this.songList = ranklist;
        this.coverUrl = url;
        
    }

}
