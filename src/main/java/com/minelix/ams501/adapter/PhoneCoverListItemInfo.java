/*
 * Holds one cover-list row. The name and cover drawable go to the parent class, and this class
 * adds an id, a sub-item count and a cover-not-found flag.
 */
package com.minelix.ams501.adapter;

import android.graphics.drawable.Drawable;

public class PhoneCoverListItemInfo extends CoverListItemInfo {
	public PhoneCoverListItemInfo(String strName, Drawable coverImage, long id, int subCounts) {
		super(strName, coverImage);
		this.id = id;
		this.subCounts = subCounts;
	}
	public PhoneCoverListItemInfo() {
	}
	public PhoneCoverListItemInfo(int total) {
		super(total);
	}
	public PhoneCoverListItemInfo(String strIndex) {
		super(strIndex);
	}
	public long id;
	public int subCounts;
	public boolean isCoverNotFound;
}
