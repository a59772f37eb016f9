package com.minelix.ams501.util;

/**
 * Scope of an album query: every album, or one artist's or composer's.
 */
public enum ALBUM_TYPE {
	ALBUM_TYPE_ALL, // 全部
	ALBUM_TYPE_UNDER_ARTIST, // 某一个特定的艺术家
	ALBUM_TYPE_UNDER_COMPOSER; // 某一个特定的作曲者
}
