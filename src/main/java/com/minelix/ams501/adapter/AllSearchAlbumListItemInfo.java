/*
 * Data for one row of the album search list, extending CoverListItemInfo with album details for
 * content rows. The constructors forward to the matching superclass forms, whose parameters name a
 * cover entry, an index label and a total count.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class AllSearchAlbumListItemInfo extends CoverListItemInfo
{
	public long id;
	public String artistName;
	public Number grade;
	public String category;
	/**
	 * Seconds since the epoch; the adapter shows no date for -1.
	 */
	public int gmtPublish;
	public String coverUrl;
	public int src_type;
	
	/**
	 * Drawable resource for the source icon; the adapter sets it only when it is above 0.
	 */
	public int srcImagId;
	
	public AllSearchAlbumListItemInfo(String strName, Drawable image, long id, String artistName, Number grade, String category, int gmtPublish, String coverUrl, int srcImgId, int src_type)
	{
		super(strName, image);
		this.id = id;
		this.artistName = artistName;
		this.grade = grade;
		this.category = category;
		this.gmtPublish = gmtPublish;
		this.coverUrl = coverUrl;
		this.srcImagId = srcImgId;
		this.src_type = src_type;
	}

	public AllSearchAlbumListItemInfo()
	{
		super();
	}

	public AllSearchAlbumListItemInfo(String strIndex)
	{
		super(strIndex);
	}

	public AllSearchAlbumListItemInfo(int total)
	{
		super(total);
	}

}
