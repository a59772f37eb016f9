/*
 * Holds one folder-list row. Each constructor fixes whether the row is TOP, BOTTOM, INDEX or a
 * named content row, and fills only the fields the adapter reads for that kind.
 */
package com.minelix.ams501.adapter;

public class PhoneFolderListItemInfo extends ComplexListItemInfo {
	public PhoneFolderListItemInfo(String strName, int imageResId, int subCounts, String strPath) {
		super(strName);
		this.imageResId = imageResId;
		this.subCounts = subCounts;
		this.path = strPath;
	}
	public PhoneFolderListItemInfo() {
		// TOP 类型对象的构造函数
		super(ListItemType.TOP);
	}
	public PhoneFolderListItemInfo(int total) {
		// BOTTOM 类型对象的构造函数
		super(ListItemType.BOTTOM);
		this.total = total;
	}
	public PhoneFolderListItemInfo(String strIndex) {
		// INDEX 类型对象的构造函数
		super(strIndex);
		setType(ListItemType.INDEX);
		this.strIndex = strIndex;
	}
	public int total;
	public String strIndex;
	public int imageResId;
	public int subCounts;
	public String path;
}
