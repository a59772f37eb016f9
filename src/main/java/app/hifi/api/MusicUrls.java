/*
 * Adds and removes the @! size suffixes on URL strings, and inspects song data for a playable URL,
 * a 24 in an audio file name, and DTS content. Every method is static and stateless. The suffix
 * helpers work on plain strings, while the others read getters on SongDetail, Music or
 * SearchResultItem and match fixed substrings. The DTS checks look at audio file names first where
 * they use them, then the album name, then the name, and stop at the first match.
 */
package app.hifi.api;

import com.minelix.ams501.hifi.data.AudioFile;
import com.minelix.ams501.hifi.data.Music;
import com.minelix.ams501.hifi.data.SearchResultItem;
import com.minelix.ams501.hifi.data.SongDetail;

import java.util.Iterator;

import com.minelix.dms500phone.upnp.utils.StringUtils;

/**
 * Helpers for @! size suffixes on URLs and for checks on a song's audio files.
 */
public class MusicUrls {

    private static final String SUFFIX_520 = "@!520";
    private static final String SUFFIX_150 = "@!150";
    private static final String SUFFIX_PREFIX = "@!";

    /** Append @!520 suffix to a single URL. Null-safe. */
    public static String appendSuffix520(String url) {
        // The suffix is appended without checking for an existing one, so "a@!150" becomes
        // "a@!150@!520". stripSuffix later removes both, because it cuts at the first @!.
        if (url == null) return null;
        return url + SUFFIX_520;
    }

    /** Append @!150 suffix to a single URL. Null-safe. */
    public static String appendSuffix150(String url) {
        if (url == null) return null;
        return url + SUFFIX_150;
    }

    /** Strip any @! suffix from a URL. Null-safe. */
    public static String stripSuffix(String url) {
        if (url == null) return null;
        // Cuts at the first "@!", not the last. So "a.jpg@!520" gives "a.jpg", "a@!x@!150" gives
        // "a", and a URL with no "@!" comes back unchanged.
        int idx = url.indexOf(SUFFIX_PREFIX);
        if (idx != -1) {
            return url.substring(0, idx);
        }
        return url;
    }

    public static String getPlayableUrl(SongDetail sd) {
        String playurl = sd.getPlayurl();
        String actualUrl = null;

        // playurl is used when StringUtils.isEqual reports it differs from null. Otherwise the
        // first audio file named exactly "SQ" supplies the URL. If neither applies the result is
        // null. A null sd throws NullPointerException.
        if (!StringUtils.isEqual(playurl, null)) {
            actualUrl = sd.getPlayurl();
        } else if (sd.getAudioFileList() != null) {
            Iterator<AudioFile> iterator = sd.getAudioFileList().iterator();
            while (iterator.hasNext()) {
                AudioFile af = iterator.next();
                if (StringUtils.isEqual(af.getName(), "SQ")) {
                    actualUrl = af.getMusicUrl();
                    break;
                }
            }
        }
        return actualUrl;
    }

    public static boolean hasBit24File(SongDetail sd) {
        if (sd.getAudioFileList() != null) {
            Iterator<AudioFile> it = sd.getAudioFileList().iterator();
            while (it.hasNext()) {
                AudioFile af = it.next();
                // Matches "24" anywhere in the name, as in "FLAC24" or "24bit". Files with a null
                // name are skipped, and a null list gives false.
                if (af.getName() != null && af.getName().indexOf("24") != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDtsMusic(Music item) {
        boolean isDts = false;
        if (item.getAudioFileList() != null) {
            Iterator<AudioFile> it = item.getAudioFileList().iterator();
            while (it.hasNext()) {
                AudioFile af = it.next();
                // A DTS_TS audio file name decides the result at once. Only when no file matches
                // are the album name and then the name searched for "(DTS)". For example, a name
                // of "Track (DTS)" with no DTS_TS file still returns true.
                if (af.getName() != null && af.getName().contains("DTS_TS")) {
                    isDts = true;
                    break;
                }
            }
        }
        if (!isDts) {
            isDts = (item.getAlbumname() != null && item.getAlbumname().contains("(DTS)"));
        }
        if (!isDts) {
            isDts = (item.getName() != null && item.getName().contains("(DTS)"));
        }
        return isDts;
    }

    public static boolean isDtsSearchItem(SearchResultItem item) {
        // Only the two name fields are checked; no audio file list is consulted.
        boolean isDts = (item.getAlbumname() != null && item.getAlbumname().contains("(DTS)"));
        if (!isDts) {
            isDts = (item.getName() != null && item.getName().contains("(DTS)"));
        }
        return isDts;
    }

    /**
     * The same three-step test as isDtsMusic, applied to a SongDetail.
     */
    public static boolean isDtsSong(SongDetail sd) {
        boolean isDts = false;
        if (sd.getAudioFileList() != null) {
            Iterator<AudioFile> it = sd.getAudioFileList().iterator();
            while (it.hasNext()) {
                AudioFile af = it.next();
                if (af.getName() != null && af.getName().contains("DTS_TS")) {
                    isDts = true;
                    break;
                }
            }
        }
        if (!isDts) {
            isDts = (sd.getAlbumname() != null && sd.getAlbumname().contains("(DTS)"));
        }
        if (!isDts) {
            isDts = (sd.getName() != null && sd.getName().contains("(DTS)"));
        }
        return isDts;
    }
}
