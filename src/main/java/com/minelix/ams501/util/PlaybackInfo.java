package com.minelix.ams501.util;

import com.minelix.library.mpd.data.SongId;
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

    /**
     * The file size in bytes; 0 when unknown.
     */
    public long size;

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
     * Steps of the play chain this entry asks for, set on the first entry of each queued object
     * by PendingPlayManager.enqueueRequest: 1 resolve the Hi-Fi URL, 2 add to the play queue, 4 add
     * tags, 0x10 update the playlist, 0x20 sync favorites, 0x40 move after the current song, 0x80
     * add the root path, 0x100 add the whole library, 0x200 find the first song id, 0x400 set the
     * play mode.
     */
    public int flags;

    /**
     * The song's id on the Hi-Fi server; 0 for other songs.
     */
    public long netSongId;

    /**
     * The signed Hi-Fi listen URL and play URL, stored into the song's tag comment.
     */
    public String mp3Url;
    public String flacUrl;

    /**
     * "streamQuality" or "normal": which Hi-Fi URL resolvePlayUrl builds.
     */
    public String streamQuality;

    public Object streamMedia;

    /**
     * The song's id in the device's play queue, once added; -1 before.
     */
    public int mpdSongId = -1;

    /**
     * The player status and the queue id recorded when the song was added, read by the move step.
     */
    public Status status;
    public SongId songId;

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
