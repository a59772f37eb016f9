/*
 * Holds one devices list row, its kind set by the constructor used: none for TOP, an int total for
 * BOTTOM, one String for INDEX, or name, paired flag and level.
 */
package com.minelix.ams501.adapter;

public class DevicesListItemInfo extends ComplexListItemInfo {

	public DevicesListItemInfo(String strName, boolean paired, int level) {
		super(strName);

		this.paired = paired;
		this.level = level;
	}
	
	public DevicesListItemInfo() {
		super(ListItemType.TOP);
	}
	
	public DevicesListItemInfo(int total) {
		super(ListItemType.BOTTOM);

		this.total = total;
	}
	
	public DevicesListItemInfo(String index) {
		super(index);
		
		super.setType(ListItemType.INDEX);
		this.strIndex = index;
	}
	

	public boolean paired;
	public int level;

	public int total;
	
	public String strIndex;
	
}
