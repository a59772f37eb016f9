/*
 * Selects whether an artist listing covers every artist or only the artists of one genre.
 */
package com.minelix.ams501.util;

public enum ARTIST_TYPE {
	ARTIST_TYPE_ALL, // 全部
	ARTIST_TYPE_UNDER_GENRE; // 某一个特定的风格
}
