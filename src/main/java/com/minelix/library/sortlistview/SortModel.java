package com.minelix.library.sortlistview;

import java.io.UnsupportedEncodingException;

/**
 * A list row with a display name and the section letter it sorts under. init(name) keeps the name
 * and takes the upper-case first letter of it, or of the pinyin of its first Chinese character;
 * a name that yields no letter A-Z gets getDefaultMessSortLetters().
 */
public class SortModel {
	public String name;
	private String sortLetters;

	// GB2312 position codes (zone*100+position) where the level-1 Chinese characters of each
	// pinyin initial start, in code order; the last value ends the level-1 block.
	private static final int[] GB2312_INITIAL_START = {
		1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
		3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	private static final char[] GB2312_INITIALS = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	protected void init(String name) {
		this.name = name;
		String letter = null;
		if (name != null && name.trim().length() > 0) {
			letter = firstLetter(name.trim().charAt(0));
		}
		if (letter != null && letter.matches("[A-Z]")) {
			this.sortLetters = letter;
		} else {
			this.sortLetters = getDefaultMessSortLetters();
		}
	}

	/**
	 * The section of names that start with no letter and no Chinese character.
	 */
	protected String getDefaultMessSortLetters() {
		return "@";
	}

	public String getSortLetters() {
		return sortLetters;
	}

	/**
	 * Puts the row under the given section, whatever its name starts with.
	 */
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * The same as init, for the list items of app.tracklist.
	 */
	public void setName(String name) {
		init(name);
	}

	public String getName() {
		return name;
	}

	/**
	 * The same as getSortLetters, for the list items of app.tracklist.
	 */
	public String getSortKey() {
		return sortLetters;
	}

	// The upper-case letter itself, the pinyin initial of a level-1 GB2312 character, else null.
	private static String firstLetter(char c) {
		String s = String.valueOf(c).toUpperCase();
		if (s.matches("[A-Z]")) {
			return s;
		}
		byte[] gb;
		try {
			gb = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		if (gb.length != 2) {
			return null;
		}
		int code = ((gb[0] & 0xFF) - 160) * 100 + ((gb[1] & 0xFF) - 160);
		for (int i = 0; i < GB2312_INITIALS.length; i++) {
			if (code >= GB2312_INITIAL_START[i] && code < GB2312_INITIAL_START[i + 1]) {
				return String.valueOf(GB2312_INITIALS[i]);
			}
		}
		return null;
	}
}
