/*
 * Row model for the device folder list, where each constructor picks the row kind: a CONTENT
 * folder with name, icon resource and url, a TOP header, a BOTTOM footer holding a count, or an
 * INDEX heading.
 */
package com.minelix.ams501.adapter;

public class DeviceFolderListItemInfo extends ComplexListItemInfo
{
	public int total;
	public String strIndex;
	public String mUrl;
	public String artist;
	public String album;
	public int imageResId;

	public DeviceFolderListItemInfo(String strName, int imageResId, String mUrl)
	{
		super(strName);
		this.mUrl = mUrl;
		
		this.imageResId = imageResId;
	}
	
	public DeviceFolderListItemInfo(String strName, String artist, String album, int imageResId, String mUrl)
	{
		super(strName);
		this.mUrl = mUrl;
		
		this.imageResId = imageResId;
	}
	
	public DeviceFolderListItemInfo()
	{
		super(ListItemType.TOP);
	}
	
	public DeviceFolderListItemInfo(int total)
	{
		super(ListItemType.BOTTOM);
		this.total = total;
	}

	/**
	 * The heading text is passed as the name and also kept in strIndex. The type is switched to
	 * INDEX after the name-based super constructor runs.
	 */
	public DeviceFolderListItemInfo(String strIndex)
	{
		super(strIndex);
		setType(ListItemType.INDEX);
		this.strIndex = strIndex;
	}
}
