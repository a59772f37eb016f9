package com.minelix.ams501.util;

import com.minelix.library.sortlistview.CharacterParser;

/**
 * Called by the list screens before they build their AlbumComparator: makes sure the shared
 * Chinese-to-pinyin CharacterParser exists, as XiamiArtistListFragment does before its
 * PinyinComparator.
 */
public class AppInitializer {

	public static void init() {
		CharacterParser.getInstance();
	}

	/**
	 * Same as init.
	 */
	public static void initialize() {
		init();
	}
}
