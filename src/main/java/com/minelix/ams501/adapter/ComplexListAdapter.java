/*
 * Gives the list adapters in this package a mapping between rows and sections, keyed by the first
 * character of each row's sort letters. The mapping relies on getItem returning
 * ComplexListItemInfo entries.
 */
package com.minelix.ams501.adapter;

import com.minelix.dms500.AbsSortableListAdapter;

public abstract class ComplexListAdapter extends AbsSortableListAdapter {
  @Override
	public int getSectionForPosition(int position) {
		ComplexListItemInfo info = (ComplexListItemInfo)this.getItem(position);
		if(info.type == ListItemType.CONTENT || info.type == ListItemType.INDEX)
		{
			return info.getSortLetters().charAt(0);
		}
		return 0;
	}

	/**
	 * Scans the rows in order and returns the first CONTENT or INDEX row whose uppercased first
	 * letter equals section. Otherwise it returns the row after the last row with a smaller
	 * letter, unless that row is the last one. For example, with letter rows A at 1 and C at 2,
	 * section 'B' returns 2. With no smaller row it returns 0, or -1 for an empty list.
	 */
	@Override
	public int getPositionForSection(int section) {
		int index = -1;
		for (int i = 0; i < getCount(); i++) {
			ComplexListItemInfo info = (ComplexListItemInfo)this.getItem(i);
			if(info.type == ListItemType.CONTENT || info.type == ListItemType.INDEX)
			{
				String sortStr = info.getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar < section)
				{
					index = i;
				}
				if (firstChar == section) {
					return i;
				}
			}
		}
		
		if(index+1 < getCount())
		{
			return index + 1;
		}
		return index;
	}
}
