/*
 * Hot-word row model, built from a word, an explicit type, or with no arguments as a BOTTOM row.
 */
package com.minelix.ams501.adapter;

public class SearchHotWordItemInfo extends ComplexListItemInfo {

	public SearchHotWordItemInfo(String strName){
		super(strName);
	}
	
	public SearchHotWordItemInfo(ListItemType t){
		super(t);
	}
	
	public SearchHotWordItemInfo(){
		super(ListItemType.BOTTOM);
	}
}
