/*
 * Describes a track by artist, album, track title, path and file name, and derives normalized
 * artist, album and track keys through toKey whenever the setters run. type picks which of these
 * fields count: isValid, getKey, equals and hashCode all look only at fields selected by that
 * type. getKey turns the chosen string into a key via KeyEncoder.encode, falling back to one fixed
 * marker for invalid objects.
 */
package com.minelix.dms500.cover;

import android.text.TextUtils;

import com.minelix.dms500.cover.KeyEncoder;

public class AlbumInfo {

    /**
     * FULL combines several fields; each other type identifies an item by a single field.
     */
    public enum ALBUM_TYPE {
        ALBUM_TYPE_FULL,
        ALBUM_TYPE_ARTIST_ONLY,
        ALBUM_TYPE_ALBUM_ONLY,
        ALBUM_TYPE_PATH_ONLY,
    }

    /**
     * Stays FULL unless the two-argument constructor sets it.
     */
    public ALBUM_TYPE type = ALBUM_TYPE.ALBUM_TYPE_FULL;

    public ALBUM_TYPE getType() {
        return type;
    }

    /**
     * All fields stay empty, so the object is invalid until a setter runs.
     */
    public AlbumInfo() {

    }

    public String artistKey = "";
    public String artist = "";

    public String albumKey = "";

    public String album = "";
    public String trackKey = "";
    public String track = "";

    public String path = "";
    public String filename = "";

    /**
     * Artist, album and track pass through the setters so their keys are derived; path and
     * filename are kept as given.
     */
    public AlbumInfo(String artist, String album, String track, String path, String filename) {
        setArtist(artist);
        setAlbum(album);
        setTrack(track);
        this.path = path;
        this.filename = filename;
    }

    /**
     * Only the field matching type is filled; for FULL the key is ignored and the object starts
     * invalid.
     */
    public AlbumInfo(String key, ALBUM_TYPE type) {
        this.type = type;
        if(type == ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY) {
            setArtist(key);
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY) {
            setAlbum(key);
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY){
            setPath(key);
        }
    }

    public String getArtistKey() {
        return artistKey;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumKey() {
        return albumKey;
    }

    public String getAlbum() {
        return album;
    }

    public String getTrackKey() {
        return trackKey;
    }

    public String getTrack() {
        return track;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public void setArtist(String artist) {
        this.artist = artist;
        this.artistKey = toKey(artist);
    }

    public void setAlbum(String album) {
        this.album = album;
        this.albumKey = toKey(album);
    }

    public void setTrack(String track) {
        this.track = track;
        this.trackKey = toKey(track);
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * FULL needs a path or at least one non-empty key; TextUtils.isEmpty treats null as empty, and
     * a null type is invalid.
     */
    public boolean isValid() {

        if(type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            boolean ok = !TextUtils.isEmpty(path);
            if(!ok) {
                ok = !TextUtils.isEmpty(artistKey) || !TextUtils.isEmpty(albumKey) || !TextUtils.isEmpty(trackKey);
            }
            return ok;
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY) {
            return !TextUtils.isEmpty(artistKey);
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY) {
            return !TextUtils.isEmpty(albumKey);
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY){
            return !TextUtils.isEmpty(path);
        }else {
            return false;
        }
    }

    /**
     * Every invalid object maps to this same marker.
     */
    private final static String INVALID_ALBUM_KEY = "INVALID_ALBUM_KEY";

    /**
     * For FULL a non-empty path wins; otherwise artistKey+albumKey is used, and trackKey joins
     * only when both are empty. Example: artist "Abba", album "Gold", no path gives "AbbaGold";
     * only track "Song" gives "Song".
     */
    public String getKey() {
        if(!isValid()) {
            return INVALID_ALBUM_KEY;
        }

        String str;
        if(type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            if (!TextUtils.isEmpty(path)) {

                str = path;
            } else {
                if (TextUtils.isEmpty(artistKey) && TextUtils.isEmpty(albumKey)) {
                    str = this.artistKey + this.albumKey + this.trackKey;
                } else {
                    str = this.artistKey + this.albumKey;
                }
            }
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY) {
            if(TextUtils.isEmpty(artistKey)) {
                return INVALID_ALBUM_KEY;
            }else{
                str = artistKey;
            }
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY) {
            if(TextUtils.isEmpty(albumKey)) {
                return INVALID_ALBUM_KEY;
            }else{
                str = albumKey;
            }
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY){
            if(TextUtils.isEmpty(path)) {
                return INVALID_ALBUM_KEY;
            }else{
                str = path;
            }
        }else {
            return INVALID_ALBUM_KEY;
        }

        return KeyEncoder.encode(str);

    }

    /**
     * Prints the derived keys, not the raw names.
     */
    @Override
    public String toString() {

        if(type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            return "AlbumInfo_Full{" +
                    "artist='" + artistKey + '\'' +
                    ", album='" + albumKey + '\'' +
                    ", track='" + trackKey + '\'' +
                    ", path='" + path + '\'' +
                    ", filename='" + filename + '\'' +
                    '}';
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY) {
            return "AlbumInfo_ArtistOnly{" +
                    "artist='" + artistKey + '\'' +
                    ", path='" + path + '\'' +
                    ", filename='" + filename + '\'' +
                    '}';
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY) {
            return "AlbumInfo_ArtistOnly{" +
                    "album='" + albumKey + '\'' +
                    ", path='" + path + '\'' +
                    ", filename='" + filename + '\'' +
                    '}';
        }else if(type == ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY){
            return "AlbumInfo_PathOnly{" +
                    "album='" + albumKey + '\'' +
                    ", path='" + path + '\'' +
                    ", filename='" + filename + '\'' +
                    '}';
        }else {
            return "invalid albumInfo";
        }
    }

    /**
     * Cuts at the first occurrence of each marker, in order, then trims. Example: "Gold (Deluxe)"
     * drops everything from '(' to give "Gold"; "(Live) Song" keeps its leading '(' at the first
     * check, then drops through ')' to give "Song". "Tom & Jerry" becomes "Tom" and "Artist -
     * Title" becomes "Artist".
     */
    public String toKey(String str) {
        if(str == null) {
            return null;
        }
        // An opener at index 0 is not cut, since that would leave an empty string; closers at any
        // index drop what precedes them.
        int pos = str.indexOf("(");
        if(pos > 0) {
            str = str.substring(0, pos);
        }
        pos = str.indexOf(")");
        if(pos >= 0) {
            str = str.substring(pos + 1, str.length());
        }
        pos = str.indexOf("[");
        if(pos > 0) {
            str = str.substring(0, pos);
        }
        pos = str.indexOf("]");
        if(pos >= 0) {
            str = str.substring(pos + 1, str.length());
        }
        pos = str.indexOf("/");
        if(pos > 0) {
            str = str.substring(0, pos);
        }
        pos = str.indexOf(":");
        if(pos > 0) {
            str = str.substring(0, pos);
        }
        pos = str.indexOf("&");
        if(pos > 0) {
            str = str.substring(0, pos);
        }

        pos = str.indexOf(" - ");
        if(pos > 0) {
            str = str.substring(0, pos);
        }

        str = str.trim();

        return str;
    }

    /**
     * For FULL the first chain always takes the artistKey branch, so the hash mixes artistKey with
     * albumKey, or with trackKey when albumKey is empty; path is not used. The other types hash
     * their single field.
     */
    @Override
    public int hashCode() {
        int result = 0;

        if(type == ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY || type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            result = 31 * result + (artistKey == null ? 0 : artistKey.hashCode());
        }
        else if(type == ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY || type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            result = 31 * result + (albumKey == null ? 0 : albumKey.hashCode());
        }
        else if(type == ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY || type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            result = 31 * result + (path == null ? 0 : path.hashCode());
        }

        if(type == ALBUM_TYPE.ALBUM_TYPE_FULL) {
            if (!TextUtils.isEmpty(albumKey)) {

                result = 31 * result + (albumKey == null ? 0 : albumKey.hashCode());
            } else {

                result = 31 * result + (trackKey == null ? 0 : trackKey.hashCode());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlbumInfo albumInfo = (AlbumInfo) o;

        if((type == ALBUM_TYPE.ALBUM_TYPE_ARTIST_ONLY || type == ALBUM_TYPE.ALBUM_TYPE_FULL)
                && !(artistKey != null ? artistKey.equals(albumInfo.artistKey) : albumInfo.artistKey == null)) return false;
        if((type == ALBUM_TYPE.ALBUM_TYPE_ALBUM_ONLY || type == ALBUM_TYPE.ALBUM_TYPE_FULL)
                && !(albumKey != null ? albumKey.equals(albumInfo.albumKey) : albumInfo.albumKey == null)) return false;
        if((type == ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY || type == ALBUM_TYPE.ALBUM_TYPE_FULL)
                && !(path != null ? path.equals(albumInfo.path) : albumInfo.path == null)) return false;
        if(type == ALBUM_TYPE.ALBUM_TYPE_FULL && !(trackKey != null ? trackKey.equals(albumInfo.trackKey) : albumInfo.trackKey == null)) return false;
        return true;
    }
}
