/*
 * Converts protocol strings to booleans and numbers, returning a default instead of throwing when
 * the text is null or malformed.
 */
package com.minelix.dms500.mpc;

public class Utils {
	/**
	 * "1" gives true; any other text is true only when it equals "true" ignoring case, so "0",
	 * "yes", "" and null give false.
	 */
	public static boolean toBoolean(String str){
		boolean retnum = false;
		
		if ((str != null) && !str.isEmpty()) {
			if (str.compareTo("1") == 0) {
				retnum = true;
			} else {
				retnum = Boolean.parseBoolean(str); 
			}
		}
		
		return retnum;
	}
	
	/**
	 * Null, blank or out-of-range text such as "3000000000" makes Integer.valueOf throw, and that
	 * gives defValue.
	 */
	public static int toInt(String str, int defValue) {
		int retnum = defValue;
		
		try {
			retnum = Integer.valueOf(str);
		} catch (Exception e) {
		}
		
		return retnum;
	}
	
	public static int toInt(String str) {
		return toInt(str, -1);
	}
	
	public static long toLong(String str, long defValue) {
		long retnum = defValue;
		
		try {
			retnum = Long.valueOf(str);
		} catch (Exception e) {
		}
		
		return retnum;
	}
	
	public static long toLong(String str) {
		return toLong(str, -1);
	}
	
	public static float toFloat(String str, float defValue) {
		float retnum = defValue;
		
		try {
			retnum = Float.valueOf(str);
		} catch (Exception e) {
		}
		
		return retnum;
	}
	
	/**
	 * Unlike the int and long versions, which default to -1, a bad float defaults to 0.
	 */
	public static float toFloat(String str) {
		return toFloat(str, 0);
	}
}
