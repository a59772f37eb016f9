package com.minelix.library.sortlistview;

/**
 * The one Chinese-to-pinyin parser of the app, made on first use. The pinyin initials that sort
 * the lists are worked out by SortModel.
 */
public class CharacterParser {

	private static CharacterParser instance;

	private CharacterParser() {
	}

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}
}
