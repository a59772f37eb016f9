/*
 * Album row model whose constructors pass row setup to the cover-item base class; the full one
 * also stores id, artist, grade, category, publish time and cover URL. The album adapter treats
 * gmtPublish as seconds since the epoch and multiplies it by 1000.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class XiamiAlbumListItemInfo extends CoverListItemInfo {

	public XiamiAlbumListItemInfo(String strName, Drawable coverImage, long id, String artistName, Number grade, String category, int gmtPublish, String coverUrl) {
		super(strName, coverImage);	
		this.id = id;
		this.artistName = artistName;
		this.grade = grade;
		this.category = category;
		this.gmtPublish = gmtPublish;
		this.coverUrl = coverUrl;
	}
	
	public XiamiAlbumListItemInfo() {
		super();
	}
	
	public XiamiAlbumListItemInfo(int size) {
		super(size);
	}
	
	public XiamiAlbumListItemInfo(String sectionIndex){
		super(sectionIndex);
	}
	
	public long id;
	public String artistName;
	public Number grade;
	public String category;
	public int gmtPublish;
	public String coverUrl;
}
