package com.minelix.ams501.service;

import android.graphics.Bitmap;

import com.minelix.library.mpd.data.Status;

public class RemoteViewInfo {
    /**
     * Defaults to stopped, so an info object that was never filled in reads as not playing.
     */
    public Status.PlayState playState = Status.PlayState.MPD_STATE_STOP;
    public String artist;
    public String album;
    public String track;
    public Bitmap bitmap;
    public String sourceType;
    /**
     * Shown before the artist in the notification, when set.
     */
    public String number;
    /**
     * False for a song the device cannot play from the app (a Bluetooth channel entry).
     */
    public boolean isPlayable = true;
}
