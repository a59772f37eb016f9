/*
 * Carries the extra data for a network-sourced song, stored as JSON in a song's Comment tag.
 * Song.parse decodes it with Gson, and toJsonString encodes it back. The type chooses which extra
 * applies: the hifi URLs with their HifiSecret, or the XimalayaExtra. The SerializedName
 * annotations fix those JSON keys, so renaming the annotated fields keeps the format, while
 * renaming the unannotated ones changes it.
 */
package com.minelix.library.mpd.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SongComment implements Serializable {
    /**
     * Values expected in type; Song.isSongCommentValid only checks that a type is present, not
     * which one.
     */
    public static final String TYPE_HIFI = "hifi";
    public static final String TYPE_XIMALAYA = "ximalaya";
    private String type;
    @SerializedName("net_song_id")
    private long netSongId;
    private String quality;
    /**
     * Read from the JSON key time_set_url and held as a long, though the constructor takes an int.
     */
    @SerializedName("time_set_url")
    private long timeSetUrl;

    @SerializedName("hifi_play_url")
    private String hifiFlacUrl;
    @SerializedName("hifi_mp3_url")
    private String hifiMp3Url;
    private HifiSecret hifiSecret;
    private XimalayaExtra ximalayaExtra;

    /**
     * Sets only the type, song id and time; URLs, quality and the secret or extra stay null until
     * their setters run.
     */
    public SongComment(String type, long netSongId, int timeSetUrl) {
        this.netSongId = netSongId;
        this.timeSetUrl = timeSetUrl;
        this.type = type;
    }

    public String getHifiFlacUrl() {
        return hifiFlacUrl;
    }

    public String getHifiMp3Url() {
        return hifiMp3Url;
    }

    public HifiSecret getHifiSecret() {
        return hifiSecret;
    }

    public long getNetSongId() {
        return netSongId;
    }

    public String getQuality() {
        return quality;
    }

    public long getTimeSetUrl() {
        return timeSetUrl;
    }

    public String getType() {
        return type;
    }
    public XimalayaExtra getXimalayaExtra() {
        return ximalayaExtra;
    }

    public void setHifiFlacUrl(String hifiFlacUrl) {
        this.hifiFlacUrl = hifiFlacUrl;
    }

    public void setHifiMp3Url(String hifiMp3Url) {
        this.hifiMp3Url = hifiMp3Url;
    }

    public void setHifiSecret(HifiSecret hifiSecret) {
        this.hifiSecret = hifiSecret;
    }

    /**
     * Builds a fresh HifiSecret, which fills in the current time when date is empty.
     */
    public void setHifiSecret(String date,String xOssSecurityToken,String Authorization){
        this.hifiSecret = new HifiSecret(date,xOssSecurityToken,Authorization);
    }

    public void setNetSongId(long netSongId) {
        this.netSongId = netSongId;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setTimeSetUrl(long timeSetUrl) {
        this.timeSetUrl = timeSetUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setXimalayaExtra(XimalayaExtra ximalayaExtra) {
        this.ximalayaExtra = ximalayaExtra;
    }

    public void setXimalayaExtra(String downloadUrl,long startTimeStamp){
        this.ximalayaExtra = new XimalayaExtra(downloadUrl, startTimeStamp);
    }

    public String toJsonString(){
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return "SongComment[type:" + type + ",netSongId:" + netSongId + ",quality:" + quality + ",timeSetUrl:" + timeSetUrl + "]";
    }
}
