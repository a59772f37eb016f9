/*
 * Holds one track's source (device or phone), file path and title without extension, and prints
 * title and path in toString.
 */
package com.minelix.ams501.fileManageUnity;

public class TrackFileInfo {
    public static final int DEVICE_TRACK = 0;//AMS设备内保存的文件
    public static final int PHONE_TRACK = 1;//本机保存的文件
    public int trackSrc;//该文件所属源
    public String trackTitle;//文件名（无后缀名）
    public String trackUrl;//文件路径（文件在设备内所在路径和本机路径）
    /**
     * The path comes before the title here, the reverse of the field order, so callers must pass
     * the path second and the title third.
     */
    public TrackFileInfo(int trackSrc, String trackUrl, String trackTitle) {
        this.trackSrc = trackSrc;
        this.trackTitle = trackTitle;
        this.trackUrl = trackUrl;
    }
    @Override
    public String toString()
    {
        return "[title: "+trackTitle+" url:"+trackUrl+"]";
    }
}
