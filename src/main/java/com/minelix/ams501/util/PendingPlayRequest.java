package com.minelix.ams501.util;

import com.minelix.library.mpd.data.Status;

import java.util.ArrayList;

/**
 * A request to put songs on the device and play them, handed to
 * PendingPlayManager.enqueueRequest. The flags name the steps of the play chain the songs go
 * through; enqueueRequest copies them onto the first song of each queued object
 * (PlaybackInfo.flags). rootPath, fullLibrary, firstSong and setPlayMode apply to the first object
 * only and are cleared once used.
 */
public class PendingPlayRequest {
    /**
     * The songs, in list order.
     */
    public ArrayList<PlaybackInfo> entries = new ArrayList<PlaybackInfo>();

    /**
     * Index of the song to start with: the songs from here to the end are queued first, then the
     * ones before it.
     */
    public int offset = 0;

    /**
     * Shared by every song of the request; the song that is played marks it done.
     */
    public SwitchState request;

    /** Resolve the play URL of Hi-Fi songs (type 4 with a net song id). */
    public boolean resolveUrl;
    /** Add the songs to the device's play queue. */
    public boolean addToQueue;
    /** Write title, artist, album and cover tags for the network songs. */
    public boolean addTags;
    /** Update the phone's copy of the playlist. */
    public boolean updatePlaylist;
    /** Sync the favorites with the play queue (old play flow). */
    public boolean syncFavorites;
    /** Move the added song to play right after the current one. */
    public boolean moveSong;
    /** Add the root folder of the first song to the queue first. */
    public boolean rootPath;
    /** Add the whole library to the queue first. */
    public boolean fullLibrary;
    /** Look up the queue id of the first song of the URL. */
    public boolean firstSong;
    /** Set playMode on the player after playing. */
    public boolean setPlayMode;
    public Status.Playmode playMode;
}
