/*
 * Adds a row type to SortModel. The string constructor builds a CONTENT row from a name, and the
 * type constructor builds rows that carry no name.
 */
package com.minelix.ams501.adapter;

import com.minelix.library.sortlistview.SortModel;

/**
 * 列表项目保存的数据
 * 
 */
public class ComplexListItemInfo extends SortModel {
	
  public ListItemType type;
  public ComplexListItemInfo(String strName) {
	  init(strName);
	  this.setType(ListItemType.CONTENT); 
  }
  
  /**
   * Does not call init; getSectionForPosition reads sort letters only from CONTENT and INDEX rows,
   * so TOP and BOTTOM rows built here are never asked for them.
   */
  public ComplexListItemInfo(ListItemType type) {
	  this.setType(type); 
  }
  
  public void setType(ListItemType type) {
	  this.type = type;
  }
  
  /**
   * Supplies "#" for this SortModel hook; a row with these sort letters falls into section '#',
   * code 35.
   */
  @Override
  protected String getDefaultMessSortLetters() {
		return "#";
	}
}
