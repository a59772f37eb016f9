/*
 * Data for one row of the artist search list, extending CoverListItemInfo with the artist id, a
 * count, an English name, a cover URL, a source type and a source icon id. The constructors
 * forward to the matching superclass forms for a cover entry, an index label, a total count or an
 * empty item.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class AllSearchArtistListItemInfo extends CoverListItemInfo
{
	public long id;
	/**
	 * Shown with the fans label for src_type 2 and as a song count for src_type 0; the adapter
	 * shortens values of 10000 and up.
	 */
	public long countLikes;
	public String englishName;
	public String coverUrl;
	public int src_type;
	
	public int srcImagId;
	
	public AllSearchArtistListItemInfo(String strName, Drawable image, long id, long countLikes, String englishName, String coverUrl, int srcImgId, int src_type)
	{
		super(strName, image);

		this.id   = id;
		this.countLikes = countLikes;
		this.englishName = englishName;
		this.coverUrl = coverUrl;
		this.src_type = src_type;
		this.srcImagId = srcImgId;
	}
	
	public AllSearchArtistListItemInfo()
	{
		super();
	}

	public AllSearchArtistListItemInfo(String strIndex)
	{
		super(strIndex);
	}

	public AllSearchArtistListItemInfo(int total)
	{
		super(total);
	}
	
}
