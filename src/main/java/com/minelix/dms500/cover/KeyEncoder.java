package com.minelix.dms500.cover;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns an album key (a path, or artist and album names) into a fixed-length name that is safe
 * as a file name in the cover cache: the MD5 of its UTF-8 bytes in lowercase hex.
 */
public class KeyEncoder {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String encode(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5 and UTF-8; these cannot happen.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
