/*
 * Hotspot row model. The three-argument form holds a name, a lock flag and a signal level for the
 * adapter's icons; no arguments builds a TOP row, a count builds a BOTTOM row, and one string
 * builds an INDEX header also kept in strIndex.
 */
package com.minelix.ams501.adapter;

public class ThirdHotspotListItemInfo extends ComplexListItemInfo {

	public ThirdHotspotListItemInfo(String strName, boolean bLock, int level) {
		super(strName);	
		locked = bLock;
		signalLevel = level;
	}
	
	public ThirdHotspotListItemInfo() {
		super(ListItemType.TOP);
	}
	
	public ThirdHotspotListItemInfo(int size) {
		super(ListItemType.BOTTOM);
		total = size;
	}
	
	public ThirdHotspotListItemInfo(String sectionIndex){
		super(sectionIndex);
		setType(ListItemType.INDEX);
		strIndex = sectionIndex;
	}
	
	public boolean locked;
	public int signalLevel;
	public String strIndex;
	public int total;
}
