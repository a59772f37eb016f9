/*
 * Holds a list of pending songs together with six boolean switches and a start position, all
 * public and set directly by callers.
 */
package com.minelix.ams501.util;

import java.util.ArrayList;

public class PendingPlaySongList {
    public ArrayList<PendingPlaySong> pendingPlaySongList;
    public boolean isGetPlayUrl;
    public boolean isAddToPlayQueue;
    public boolean isAddTag;
    public boolean isPlay;
    public boolean isSaveToCache;
    public boolean isUpdatePhonePlaylist;
    public int startPos;

    /**
     * The list starts empty, not null; the booleans default to false and startPos to 0.
     */
    public PendingPlaySongList() {
        pendingPlaySongList = new ArrayList<PendingPlaySong>();
    }
}
