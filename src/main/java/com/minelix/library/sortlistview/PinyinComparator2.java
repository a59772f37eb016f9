/*
 * Orders entries by sort letters with "?" first and "#" last; every other string, "@" included, is
 * ordered by String.compareTo.
 */
package com.minelix.library.sortlistview;

import java.util.Comparator;

/**
 * 前面比pinyinComparator少了一条@
 */
public class PinyinComparator2 implements Comparator<SortModel> {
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
		{// 排序掉最后面
			if (o2.getSortLetters().equals("#"))
			{
				return 0;
			}
			else {
				return 1;
			}
		} else {// 其他字母排序
			if (o2.getSortLetters().equals("?"))
			{
				return 1;
			}
			else if (o2.getSortLetters().equals("#"))
			{
				return -1;
			}
			else {
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}
		}
	}
}
