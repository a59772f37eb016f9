package com.minelix.dms500phone.upnp.utils;

public class StringUtils {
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
}
