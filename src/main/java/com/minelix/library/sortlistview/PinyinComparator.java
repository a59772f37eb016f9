/*
 * Orders entries by their sort letters: "?" first, then "#", then all other strings by
 * String.compareTo, and "@" last.
 */
package com.minelix.library.sortlistview;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {
	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetters().equals("?"))
		{// 排序掉最前面
			if (o2.getSortLetters().equals("?"))
			{
				return 0;
			}
			else {
				return -1;
			}
		} else if (o1.getSortLetters().equals("#"))
		{// 排序掉次前面(但比'?'靠后)
			if (o2.getSortLetters().equals("#"))
			{
				return 0;
			}
			else if (o2.getSortLetters().equals("?"))
			{
				return 1;
			}
			else {
				return -1;
			}
		} else if (o1.getSortLetters().equals("@"))
		{// 排序掉最后面
			if (o2.getSortLetters().equals("@"))
			{
				return 0;
			}
			else {
				return 1;
			}
		} else {// 其他字母排序
			if (o2.getSortLetters().equals("#"))
			{
				return 1;
			}
			else if (o2.getSortLetters().equals("?"))
			{
				return 1;
			}
			else if (o2.getSortLetters().equals("@"))
			{
				return -1;
			}
			else {
				// Only reached when neither side is "?", "#" or "@", so plain lexicographic order
				// applies, e.g. "A" before "B".
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}
		}
	}
}
