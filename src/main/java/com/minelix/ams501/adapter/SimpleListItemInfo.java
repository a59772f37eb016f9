/*
 * Generic row model: a name and id, no arguments for a TOP row, a count for a BOTTOM row, or one
 * string for an INDEX row that also keeps it in strIndex.
 */
package com.minelix.ams501.adapter;

public class SimpleListItemInfo extends ComplexListItemInfo{
	public SimpleListItemInfo(String strName, int id) {
		super(strName);	
		this.id = id;
	}
	
	public SimpleListItemInfo() {
		super(ListItemType.TOP);
	}
	
	public SimpleListItemInfo(int size) {
		super(ListItemType.BOTTOM);
		total = size;
	}
	
	public SimpleListItemInfo(String sectionIndex){
		super(sectionIndex);
		setType(ListItemType.INDEX);
		strIndex = sectionIndex;
	}
	
	public int id;
	public String strIndex;
	public int total;
}
