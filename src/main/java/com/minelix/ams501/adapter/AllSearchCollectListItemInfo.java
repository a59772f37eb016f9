/*
 * Holds the data for one collection row of the search list: play count, description, tags, author
 * name, cover and avatar URLs and a source icon id, added to the name and cover kept by the
 * superclass. Only the full constructor fills these fields. The title, total and no-argument
 * constructors pass through to the superclass and leave every field declared here at its default.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.List;

public class AllSearchCollectListItemInfo extends CoverListItemInfo{
	
    public long id ;
	public long playCount;
	public String description;
	public List<String> tagArray;
	public String userName;
	/**
	 * Held as a soft reference, so the avatar may be reclaimed under memory pressure;
	 * getCoverAvatarImage then returns null, just as when none was ever set.
	 */
	public SoftReference<Drawable> coverAvatarImage ;
	public String coverUrl;
	public String coverAvatarUrl;
	public boolean isCoverAvatarNotFound;
	public int srcImagId;
	
	public AllSearchCollectListItemInfo(String strName, Drawable coverImage,long id,long playCount,String description,List<String> tagArray,String coverUrl,String userName,Drawable coverAvatarImage,String coverAvatarUrl,int imageId) {
		super(strName, coverImage);
		this.id = id;
		this.playCount = playCount;
		this.description = description;
		this.tagArray = tagArray;
		this.userName = userName;
		this.setCoverAvatarImage(coverAvatarImage);
		this.coverAvatarUrl = coverAvatarUrl;
		this.coverUrl = coverUrl;
		this.isCoverAvatarNotFound = false;
		this.srcImagId = imageId;
	}
	
	public AllSearchCollectListItemInfo(String strTitle) {   
		super(strTitle);
	}
	
	public AllSearchCollectListItemInfo(int total) {   
		super(total);
	}
	
	public AllSearchCollectListItemInfo() {   
		super();
	}
	
	public Drawable getCoverAvatarImage() {
		return coverAvatarImage == null?null:coverAvatarImage.get();
	}

	/**
	 * A null argument leaves any earlier reference in place rather than clearing it.
	 */
	public void setCoverAvatarImage(Drawable coverAvatarImage) {
		if( coverAvatarImage != null )
		{
			this.coverAvatarImage = new SoftReference<Drawable>(coverAvatarImage);
		}
	}
}
