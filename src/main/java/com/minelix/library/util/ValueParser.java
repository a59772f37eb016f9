package com.minelix.library.util;

/**
 * Parses text values from protocol replies and settings. Follows ToDigit: null, empty,
 * non-numeric or out-of-range text gives the default, and there is no trimming, so " 5" gives
 * the default too.
 */
public class ValueParser {

    public static int parseInt(String s, int defaultVal) {
        return ToDigit.toInt(s, defaultVal);
    }

    /**
     * -1 on failure, so it cannot be told apart from a parsed "-1".
     */
    public static int parseInt(String s) {
        return ToDigit.toInt(s);
    }

    /**
     * Same as parseInt(s).
     */
    public static int parseIntValue(String s) {
        return parseInt(s);
    }

    public static long parseLong(String s, long defaultVal) {
        return ToDigit.toLong(s, defaultVal);
    }

    public static float parseFloat(String s, float defaultVal) {
        return ToDigit.toFloat(s, defaultVal);
    }

    /**
     * 0.0f on failure, the same as a parsed "0".
     */
    public static float parseFloat(String s) {
        return ToDigit.toFloat(s);
    }

    /**
     * Same as parseFloat(s, defaultVal).
     */
    public static float parseFloatOr(String s, float defaultVal) {
        return parseFloat(s, defaultVal);
    }

    /**
     * "1" and any case of "true" give true; null, empty and anything else give false.
     */
    public static boolean parseBoolean(String s) {
        return ToDigit.toBoolean(s);
    }
}
