/*
 * Holds one list row together with an optional cover image, and each constructor picks the row
 * kind: a named entry, a TOP header, a BOTTOM footer with a total, or an INDEX heading. The image
 * is held through a SoftReference, so the garbage collector may reclaim it under memory pressure.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

public class CoverListItemInfo extends ComplexListItemInfo
{
	public SoftReference<Drawable> coverImage;
	public int total;
	public String strIndex;
	public boolean isCoverNotFound = false;

	public CoverListItemInfo(String strName, Drawable coverImage)
	{
		super(strName);
		setCoverImage(coverImage);
	}
	
	public CoverListItemInfo()
	{
		super(ListItemType.TOP);
	}
	
	public CoverListItemInfo(int total)
	{
		super(ListItemType.BOTTOM);
		this.total = total;
	}

	public CoverListItemInfo(String strIndex)
	{
		super(strIndex);
		setType(ListItemType.INDEX);
		this.strIndex = strIndex;
	}
	
	/**
	 * Returns null both when no image was ever set and when the soft reference has been cleared.
	 */
	public Drawable getCoverImage()
	{
		if (coverImage == null)
		{
			return null;
		}
		return coverImage.get();
	}
	
	/**
	 * A null drawable leaves any earlier reference in place rather than clearing it.
	 */
	public void setCoverImage(Drawable drawable)
	{
		if (drawable != null)
		{
			coverImage = new SoftReference<Drawable>(drawable);
		}
	}
}
