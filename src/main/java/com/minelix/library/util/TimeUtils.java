package com.minelix.library.util;

/**
 * Durations in milliseconds, to and from the "m:ss" / "h:mm:ss" text that lists show.
 */
public class TimeUtils {

    /**
     * Formats whole seconds with Time.durationToString: under an hour "m:ss", else "h:mm:ss".
     * For example 275000 gives "4:35". The milliseconds below a second are dropped.
     */
    public static String formatDuration(long durationMs) {
        return Time.durationToString(durationMs / 1000);
    }

    /**
     * Reads colon-separated fields as hours, minutes and seconds from the right, so "4:35" and
     * "00:04:35" both give 275000 and a plain "275" is seconds. Null, empty or non-numeric text
     * gives 0.
     */
    public static long parseDuration(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String field : text.split(":")) {
                seconds = seconds * 60 + Long.parseLong(field.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }
}
