package com.minelix.dms500phone.upnp.utils;

/**
 * String and path helpers. Paths use '/' as separator.
 */
public class StringUtils {

    /**
     * True for null or a zero-length string.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The opposite of isEmpty.
     */
    public static boolean notEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Null and "" count as the same value, so isEqual(s, null) tests s for null or empty.
     * Otherwise the comparison is exact and case-sensitive.
     */
    public static boolean isEqual(String str1, String str2) {
        if (isEmpty(str1)) {
            return isEmpty(str2);
        }
        return str1.equals(str2);
    }

    /**
     * Wi-Fi names as Android reports them: WifiInfo.getSSID() gives the name inside double
     * quotes, ScanResult.SSID gives it bare. Either side may be quoted, so "Home" matches
     * "\"Home\"" both ways. A null only matches null.
     */
    public static boolean isSameSsid(String ssid1, String ssid2) {
        if (ssid1 == null || ssid2 == null) {
            return ssid1 == ssid2;
        }
        return ssid1.equals(ssid2) || ssid1.equals("\"" + ssid2 + "\"")
                || ("\"" + ssid1 + "\"").equals(ssid2);
    }

    /**
     * Drops the query part of a play URL, from the first '?' on, so a URL whose signed or
     * expiring parameters changed still matches: "http://h/a.mp3?auth_key=1" gives
     * "http://h/a.mp3". A URL without '?' is returned as it is, and null gives null.
     */
    public static String filterUrl(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf("?");
        if (index == -1) {
            return url;
        }
        return url.substring(0, index);
    }

    /**
     * The text after the last '/': "a/b/c.mp3" gives "c.mp3". Null for null input or a path
     * with no '/'.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        return path.substring(index + 1);
    }

    /**
     * The text before the last '/': "a/b/c.mp3" gives "a/b". Null for null input or a path
     * with no '/'.
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        return path.substring(0, index);
    }

    /**
     * 获取完整路径的文件后缀名
     */
    public static String getSuffixName(String fullPath) {
        // The suffix keeps the dot: "a/b.mp3" gives ".mp3". With no dot the result is null.
        int index = fullPath.lastIndexOf(".");
        if (index == -1) {
            return null;
        }
        return fullPath.substring(index, fullPath.length());
    }

    /**
     * 获取完整路径的前缀名称
     */
    public static String getPrefixPath(String fullPath) {
        int index = fullPath.lastIndexOf(".");
        if (index == -1) {
            return null;
        }
        // "a/b.mp3" gives "a/b".
        return fullPath.substring(0, index);
    }

    /**
     * 获取完整路径的前缀名称
     */
    public static String getPrefixPath(int start, String fullPath) {
        int index = fullPath.lastIndexOf(".");
        if (index == -1) {
            return null;
        }
        return fullPath.substring(start, index);
    }

    /**
     * The extension of the file name, without the dot: "a/b.MP3" gives "MP3". Only the part
     * after the last '/' counts, so a dot in a folder name gives no extension. Null for null
     * input or a name with no dot; a trailing dot gives "".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int index = name.lastIndexOf('.');
        if (index == -1) {
            return null;
        }
        return name.substring(index + 1);
    }

    /**
     * The extension of a file path or URL, as getExtension, with the query (from the first '?')
     * dropped first: "http://h/a.flac?k=1" gives "flac". When there is none, or it is empty,
     * defaultExtension is returned.
     */
    public static String getExtension(String pathOrUrl, String defaultExtension) {
        String extension = getExtension(filterUrl(pathOrUrl));
        if (isEmpty(extension)) {
            return defaultExtension;
        }
        return extension;
    }

    /**
     * Case-insensitive comparison of two extensions; false if either is null.
     */
    public static boolean matchesExtension(String extension1, String extension2) {
        if (extension1 == null || extension2 == null) {
            return false;
        }
        return extension1.equalsIgnoreCase(extension2);
    }
}
