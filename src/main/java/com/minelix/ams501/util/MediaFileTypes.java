/*
 * Classifies file paths by extension against three fixed lists, and separately recognises
 * playlist-style extensions through StringUtils. The three has*Extension methods share one scheme:
 * they take the text after the last dot and compare it case-insensitively with each entry of their
 * list. MusicScanManager uses the scan list to choose which files go into its table, and the
 * direct-play list to filter MediaStore results.
 */
package com.minelix.ams501.util;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class MediaFileTypes {

    public static final String[] MEDIA_EXTENSIONS = new String[]{
            "ape", "flac", "dff", "dsf", "wav", "aif", "aiff", "alac", "m4a",
            "mv", "mp3", "asf", "flv", "aac", "wma", "ogg", "mkv", "m4v", "cue",
            "ac3", "f4v", "mp4", "wmv", "vid","mov","amr"
    };
    /**
     * Has no extension in common with DIRECT_PLAY_EXTENSIONS, so a path can never satisfy both
     * hasScanExtension and hasDirectPlayExtension.
     */
    public static final String[] SCAN_EXTENSIONS = new String[]{
            "ape", "aif", "aiff", "alac", "m4a","mv","wma"
    };
    public static final String[] DIRECT_PLAY_EXTENSIONS = {"aac", "flac", "mp3", "midi", "ogg", "wav"};

    public static boolean hasDirectPlayExtension(String path) {
        // The last dot is used, so "a.b.flac" gives "flac". A path with no dot is rejected here,
        // and a trailing dot leaves an empty extension that matches no entry.
        int location = path.lastIndexOf('.');
        if (location == -1)
            return false;

        String extension = path.substring(location + 1, path.length());
        if (extension == null)
            return false;

        for (String format : DIRECT_PLAY_EXTENSIONS) {
            // Comparison ignores case, so "Song.MP3" counts as a direct-play file.
            if (extension.compareToIgnoreCase(format) == 0)
                return true;
        }

        return false;
    }
    /**
     * Uses the same extension logic as hasDirectPlayExtension, but against SCAN_EXTENSIONS.
     */
    public static boolean hasScanExtension(String path) {
        int location = path.lastIndexOf('.');
        if (location == -1)
            return false;

        String extension = path.substring(location + 1, path.length());
        if (extension == null)
            return false;

        for (String format : SCAN_EXTENSIONS) {
            if (extension.compareToIgnoreCase(format) == 0)
                return true;
        }

        return false;
    }

    /**
     * Uses the same extension logic as hasDirectPlayExtension, but against the wider
     * MEDIA_EXTENSIONS list.
     */
    public static boolean hasMediaExtension(String path) {
        int location = path.lastIndexOf('.');
        if (location == -1)
            return false;

        String extension = path.substring(location + 1, path.length());
        if (extension == null)
            return false;

        for (String format : MEDIA_EXTENSIONS) {
            if (extension.compareToIgnoreCase(format) == 0)
                return true;
        }

        return false;
    }


    /**
     * 判断文件是否为播放列表文件
     */
    public static boolean isPlaylistFile(String wpath) {
        // A null or empty extension means the path is not a playlist. Otherwise the extension is
        // lowercased before each check, so "LIST.M3U" is tested as "m3u".
        String ext = StringUtils.getExtension(wpath);
        if (ext == null || ext.length() == 0)
            return false;
        else
            ext = ext.toLowerCase();

        if (StringUtils.matchesExtension("cue", ext))
            return true;

        if (StringUtils.matchesExtension("m3u", ext))
            return true;

        if (StringUtils.matchesExtension("m3u8", ext))
            return true;

        if (StringUtils.matchesExtension("pls", ext))
            return true;

        if (StringUtils.matchesExtension("xspf", ext))
            return true;

        if (StringUtils.matchesExtension("asx", ext))
            return true;

        if (StringUtils.matchesExtension("rss", ext))
            return true;

        if (StringUtils.matchesExtension("soundcloud", ext))
            return true;

        if (StringUtils.matchesExtension("hifi", ext))
            return true;

        return false;
    }
}
