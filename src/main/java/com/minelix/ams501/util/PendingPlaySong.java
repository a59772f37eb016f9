/*
 * Plain data record for one song waiting to be handled, with six single-bit constants that can be
 * combined by OR into one int and tested by AND.
 */
package com.minelix.ams501.util;

public class PendingPlaySong {
    /**
     * Each constant is a distinct power of two (1 to 32), so combinations never overlap; for
     * example OPERATION_getPlayUrl | OPERATION_play gives 1 | 8 = 9.
     */
    public static final int OPERATION_getPlayUrl      = (1 << 0);
    public static final int OPERATION_addToPlayQueue  = (1 << 1);
    public static final int OPERATION_addTag          = (1 << 2);
    public static final int OPERATION_play            = (1 << 3);
    public static final int OPERATION_saveToCache     = (1 << 4);
    public static final int OPERATION_updatePhonePlaylist = (1 << 5);

    public int operation;
    public int netSongId;
    public String album, playUrl, coverUrl, artist, track;
    public int mpdSongId;
    public int sourceType;
}
