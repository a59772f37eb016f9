/*
 * Search-history row model, built from a name, an explicit type, or with no arguments as a BOTTOM
 * row.
 */
package com.minelix.ams501.adapter;

public class SearchHistoryListItemInfo extends ComplexListItemInfo {

	public SearchHistoryListItemInfo(String strName){
		super(strName);
	}
	
	public SearchHistoryListItemInfo(ListItemType t){
		super(t);
	}
	
	public SearchHistoryListItemInfo(){
		super(ListItemType.BOTTOM);
	}
}
