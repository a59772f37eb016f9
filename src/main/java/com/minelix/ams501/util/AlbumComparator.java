package com.minelix.ams501.util;

import java.util.Comparator;

import com.minelix.library.sortlistview.SortModel;

/**
 * Orders list items by sort key, as PinyinComparator does for SortModel: "?" first, then "#",
 * then the other keys by String.compareTo, with "@" last. getSortKey must not return null.
 */
public class AlbumComparator implements Comparator<SortModel> {
	@Override
	public int compare(SortModel o1, SortModel o2) {
		String key1 = o1.getSortKey();
		String key2 = o2.getSortKey();
		if (key1.equals("?")) {
			return key2.equals("?") ? 0 : -1;
		} else if (key1.equals("#")) {
			if (key2.equals("#")) {
				return 0;
			}
			return key2.equals("?") ? 1 : -1;
		} else if (key1.equals("@")) {
			return key2.equals("@") ? 0 : 1;
		} else {
			if (key2.equals("#") || key2.equals("?")) {
				return 1;
			} else if (key2.equals("@")) {
				return -1;
			}
			return key1.compareTo(key2);
		}
	}
}
