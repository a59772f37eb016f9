package com.minelix.ams501.xiami.util;

/**
 * Turns a cover address from a Xiami answer into one the player can fetch: a protocol-relative
 * address ("//host/path") gets "http:" in front, an absolute one is kept, and a null or empty one
 * gives null.
 */
public class XiamiImageUtil {

	public static String buildCoverUrl(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (url.startsWith("//")) {
			return "http:" + url;
		}
		return url;
	}
}
