package com.minelix.ams501.util;

/**
 * Scope of a track query: every track, or one album, artist, composer, genre or folder.
 */
public enum TRACK_TYPE {
	TRACK_TYPE_ALL, // 全部
	TRACK_TYPE_UNDER_ALBUM, // 某一个特定的专辑
	TRACK_TYPE_UNDER_ARTIST, // 某一个特定的艺术家
	TRACK_TYPE_UNDER_COMPOSER, // 某一个特定的作曲者
	TRACK_TYPE_UNDER_GENRE, // 某一个特定的风格
	TRACK_TYPE_UNDER_FOLDER, // 某一个文件夹中
}
