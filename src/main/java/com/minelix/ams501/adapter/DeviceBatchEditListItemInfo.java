/*
 * Row model for the batch-edit list, where each constructor picks the row kind: a CONTENT track
 * with name, optional artist and album, and url, a TOP header, a BOTTOM footer holding a count, or
 * an INDEX heading.
 */
package com.minelix.ams501.adapter;

public class DeviceBatchEditListItemInfo extends ComplexListItemInfo
{
	public int total;
	public String strIndex;
	public String mUrl;
	public String artist;
	public String album;
	public int imageResId;

	public DeviceBatchEditListItemInfo(String strName, String artist, String album, int imageResId, String mUrl)
	{
		super(strName);
		this.artist = artist;
		this.album = album;
		this.mUrl = mUrl;
	}
	
	public DeviceBatchEditListItemInfo(String strName, int imageResId, String mUrl)
	{
		super(strName);
		this.mUrl = mUrl;
		
		this.imageResId = imageResId;
	}
	
	public DeviceBatchEditListItemInfo()
	{
		super(ListItemType.TOP);
	}
	
	public DeviceBatchEditListItemInfo(int total)
	{
		super(ListItemType.BOTTOM);
		this.total = total;
	}

	/**
	 * The heading text serves as both the name and strIndex. The type is switched to INDEX after
	 * the name-based super constructor runs.
	 */
	public DeviceBatchEditListItemInfo(String strIndex)
	{
		super(strIndex);
		setType(ListItemType.INDEX);
		this.strIndex = strIndex;
	}
}
