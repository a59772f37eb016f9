/*
 * Base adapter for lists of SortModel items that maps a row to a section, which is the char code
 * of the row's first sort letter, and maps a section back to a row.
 */
package com.minelix.dms500;

import android.widget.BaseAdapter;

import com.minelix.library.sortlistview.SortModel;

public abstract class AbsSortableListAdapter extends BaseAdapter {
	public int getSectionForPosition(int position) {
		SortModel mContent = (SortModel)getItem(position);
		return mContent.getSortLetters().charAt(0);
	}
	/**
	 * For first letters A, C, D and section 'B', pos stops at 0, so row 1 (C) is returned; a later
	 * section gives the last row, and an empty list gives -1.
	 */
	public int getPositionForSection(int section) {
		// last position whose letter sorts before the section
		int pos = -1;
		for (int i=0;i<getCount();i++) {
			SortModel o = (SortModel) getItem(i);  
			String sortStr = o.getSortLetters();  
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar < section) {
				pos = i;
			}
			if (firstChar == section) {
				return i;
			}
		}
		if (pos + 1 < getCount()) {
			return pos + 1;
		}
		return pos;
	}
	public Object[] getSections() {
		return null;
	}
	private String getAlpha(String str) {  
		// Lower-case letters pass after upper-casing, and any other first character becomes "#".
		String  sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母  
		if (sortStr.matches("[A-Z]")) {  
			return sortStr;  
		} else {  
			return "#";  
		}  
	}       
}
