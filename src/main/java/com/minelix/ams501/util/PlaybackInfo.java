package com.minelix.ams501.util;

import com.minelix.library.mpd.data.Status;

public class PlaybackInfo
{
    public int type;

    /**
     * -1 means no position has been set.
     */
    public int position = -1;

    public String playUrl;

    public String title;

    public String artworkUrl;

    public Object artwork;

    public long duration;

    public int trackNumber;

    public String album;

    public String artist;

    public Status.Playmode playMode;

    public SwitchState request;

    public Object extra;

    public Object extraData;

    public String lyrics;

    public String subtitle;

    public String source;

    /**
     * True only while a request exists and is not yet active. With no request it is never pending.
     */
    public boolean isPending(){
        return request != null && !request.active;

    }

    /**
     * With no request this does nothing.
     */
    public void markDone(){
        if(request != null) {
            request.active = true;
        }
    }
}
