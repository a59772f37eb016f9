/*
 * Lenient converters from text to primitives that never throw on bad input: every parse failure is
 * swallowed and a fallback value is returned instead.
 */
package com.minelix.library.mpd.util;

public class Utils {
    public static boolean toBoolean(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // "1" is accepted as true; anything else goes to Boolean.parseBoolean, so "TRUE" gives
        // true but "yes" or "0" give false.
        if (str.compareTo("1") == 0) {
            return true;
        }
        return Boolean.parseBoolean(str);
    }

    public static int toInt(String str, int defValue) {
        int val = defValue;
        try {
            // A null or non-numeric string such as "12a" throws here and leaves defValue in place,
            // so a default of -1 cannot be told apart from a real -1.
            val = Integer.valueOf(str);
        } catch (Exception e) {
        }
        return val;
    }

    public static int toInt(String str) {
        return toInt(str, -1);
    }

    public static long toLong(String str, long defValue) {
        long val = defValue;
        try {
            val = Long.valueOf(str);
        } catch (Exception e) {
        }
        return val;
    }

    public static long toLong(String str) {
        return toLong(str, -1);
    }

    public static float toFloat(String str, float defValue) {
        float val = defValue;
        try {
            val = Float.valueOf(str);
        } catch (Exception e) {
        }
        return val;
    }

    public static float toFloat(String str) {
        // The float fallback is 0, unlike the -1 used by the int and long overloads.
        return toFloat(str, 0);
    }
}
