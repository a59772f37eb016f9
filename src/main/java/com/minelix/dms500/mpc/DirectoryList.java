/*
 * Splits a flat key/value listing into directories, songs and playlists. A "directory", "playlist"
 * or "file" key starts a new pending entry. Every following key goes to that entry until the next
 * start key flushes it into its list through add.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DirectoryList implements Serializable {
    public enum Type {
        DIRECTORY,
        SONG,
        PLAYLIST,
        NONE,
    }

    /**
     * Chooses which pending entry receives non-start keys. Until the first start key it is NONE,
     * and those keys are ignored.
     */
    Type type = Type.NONE;
    Directory dir = null;
    Song song = null;
    Playlist playlist = null;

    /**
     * Finished entries, filled only by add, in stream order within each kind.
     */
    public List<Directory> directorylist = new ArrayList<Directory>();
    public List<Song> songlist = new ArrayList<Song>();
    public List<Playlist> playlistlist = new ArrayList<Playlist>();

    /**
     * Each start key flushes the pending entry before creating the next one, so at most one of
     * dir, playlist and song is set at a time. The caller must call add once after the last line,
     * or the final entry is never stored.
     */
    public void add() {
        if (dir != null) {
            directorylist.add(dir);
            dir = null;
        } else if (playlist != null) {
            playlistlist.add(playlist);
            playlist = null;
        } else if (song != null) {
            songlist.add(song);
            song = null;
        }
    }

    /**
     * The start key itself is also passed to the new entry, so for example Directory receives
     * "directory" and records the path. Child parse results are ignored, and any non-empty key
     * returns true.
     */
    public boolean parse(String keyStr, String valueStr) {
        if (keyStr == null || keyStr.isEmpty())
            return false;
        boolean res = true;
        if (keyStr.compareTo("directory") == 0) {
            add();
            type = Type.DIRECTORY;
            dir = new Directory();
        } else if (keyStr.compareTo("playlist") == 0) {
            add();
            type = Type.PLAYLIST;
            playlist = new Playlist();
        } else if (keyStr.compareTo("file") == 0) {
            add();
            type = Type.SONG;
            song = new Song();
        }

        switch (type) {
            case DIRECTORY:
                dir.parse(keyStr, valueStr);
                break;
            case SONG:
                song.parse(keyStr, valueStr);
                break;
            case PLAYLIST:
                playlist.parse(keyStr, valueStr);
                break;
        }
        return res;
    }
}
