/*
 * Holds the data for one radio row of the search list: play count, intro text, cover and play URLs
 * and a source icon id, added to the name and cover kept by the superclass. The seven-argument
 * constructor fills these fields, and the nine-argument one delegates to it and then adds the two
 * ids. The title, total and no-argument constructors leave every field declared here at its
 * default.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class AllSearchRadioListItemInfo extends CoverListItemInfo{
	
	public long playCount;
	public String intro;
	public String coverUrl;
	public String playUrl;
	public int srcImagId;
	/**
	 * The radio's id and its current programme schedule id on the Ximalaya server; only the
	 * constructor that takes them sets them.
	 */
	public long dataId;
	public long scheduleId;
	
	public AllSearchRadioListItemInfo(String strName, Drawable coverImage,long playCount,String intro,String coverUrl,String playUrl,int imageId) {
		super(strName, coverImage);
		this.playCount = playCount;
		this.intro = intro;
		this.coverUrl = coverUrl;
		this.playUrl = playUrl;
		this.srcImagId = imageId;
	}
	
	public AllSearchRadioListItemInfo(String strName, Drawable coverImage,long playCount,String intro,String coverUrl,String playUrl,int imageId,long dataId,long scheduleId) {
		this(strName, coverImage, playCount, intro, coverUrl, playUrl, imageId);
		this.dataId = dataId;
		this.scheduleId = scheduleId;
	}
	
	public AllSearchRadioListItemInfo(String strTitle) {   
		super(strTitle);
	}
	
	public AllSearchRadioListItemInfo(int total) {   
		super(total);
	}
	
	public AllSearchRadioListItemInfo() {   
		super();
	}
}
