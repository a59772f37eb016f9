/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.track.Track (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;

/**
 * In this stub Track extends only Object and has getters for just 11 of its fields, so the rest
 * can be set but not read back; the SDK class extends PlayableModel, which makes it Parcelable,
 * and also has getters for the other fields.
 */
public class Track
{
    private int playSize32;
    private long scheduleId;
    private long downloadSize;
    private String downloadUrl;
    private String coverUrlLarge;
    private String coverUrlMiddle;
    private String playUrl32;
    private String endTime;
    private String downloadedSaveFilePath;
    private String radioRate24AacUrl;
    private int downloadStatus;
    private String startTime;
    private int radioId;
    private String trackIntro;
    private String playUrl64;
    private int downloadCount;
    private String playUrl64M4a;
    private int orderNum;
    private int playSize64;
    private int lastPlayedMills;
    private int playCount;
    private String radioName;
    private int trackStatus;
    private String sequenceId;
    private String radioRate64TsUrl;
    private String trackTitle;
    private String coverUrlSmall;
    private long timeline;
    private String radioRate64AacUrl;
    private String radioRate24TsUrl;
    private String trackTags;
    private int playSource;
    private String kind;
    private int programId;
    private long createdAt;
    private long downloadTime;
    private String playSize64m4a;
    private int downloadedSize;
    @SerializedName("id")
    private long dataId;
    private int insertSequence;
    private int commentCount;
    private long updatedAt;
    private int duration;
    private String playUrl24M4a;
    private int source;
    private int favoriteCount;
    private String playSize24M4a;
    private long uid;
    private double price;
    private double discountedPrice;
    private int blockIndex;
    private int blockNum;
    private int protocolVersion;
    private int chargeFileSize;
    private long downloadCreated;
    private String playPathHq;
    private int orderPositon;
    private boolean isAutoPaused;
    private boolean isLike;
    private boolean free;
    private boolean authorized;
    private boolean isPaid;
    private Announcer announcer;
    private SubordinatedAlbum album;

    public long getDataId() {
        return dataId;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public int getDuration() {
        return duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getPlayUrl64() {
        return playUrl64;
    }

    public String getCoverUrlLarge() {
        return coverUrlLarge;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public SubordinatedAlbum getAlbum() {
        return album;
    }

    public long getDownloadCreated() {
        return downloadCreated;
    }

    public void setPlaySize32(int playSize32) {
        this.playSize32 = playSize32;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setCoverUrlLarge(String coverUrlLarge) {
        this.coverUrlLarge = coverUrlLarge;
    }

    public void setCoverUrlMiddle(String coverUrlMiddle) {
        this.coverUrlMiddle = coverUrlMiddle;
    }

    public void setPlayUrl32(String playUrl32) {
        this.playUrl32 = playUrl32;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDownloadedSaveFilePath(String downloadedSaveFilePath) {
        this.downloadedSaveFilePath = downloadedSaveFilePath;
    }

    public void setRadioRate24AacUrl(String radioRate24AacUrl) {
        this.radioRate24AacUrl = radioRate24AacUrl;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    public void setTrackIntro(String trackIntro) {
        this.trackIntro = trackIntro;
    }

    public void setPlayUrl64(String playUrl64) {
        this.playUrl64 = playUrl64;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setPlayUrl64M4a(String playUrl64M4a) {
        this.playUrl64M4a = playUrl64M4a;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setPlaySize64(int playSize64) {
        this.playSize64 = playSize64;
    }

    public void setLastPlayedMills(int lastPlayedMills) {
        this.lastPlayedMills = lastPlayedMills;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    public void setTrackStatus(int trackStatus) {
        this.trackStatus = trackStatus;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void setRadioRate64TsUrl(String radioRate64TsUrl) {
        this.radioRate64TsUrl = radioRate64TsUrl;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public void setCoverUrlSmall(String coverUrlSmall) {
        this.coverUrlSmall = coverUrlSmall;
    }

    public void setTimeline(long timeline) {
        this.timeline = timeline;
    }

    public void setRadioRate64AacUrl(String radioRate64AacUrl) {
        this.radioRate64AacUrl = radioRate64AacUrl;
    }

    public void setRadioRate24TsUrl(String radioRate24TsUrl) {
        this.radioRate24TsUrl = radioRate24TsUrl;
    }

    public void setTrackTags(String trackTags) {
        this.trackTags = trackTags;
    }

    public void setPlaySource(int playSource) {
        this.playSource = playSource;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setPlaySize64m4a(String playSize64m4a) {
        this.playSize64m4a = playSize64m4a;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public void setInsertSequence(int insertSequence) {
        this.insertSequence = insertSequence;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPlayUrl24M4a(String playUrl24M4a) {
        this.playUrl24M4a = playUrl24M4a;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setPlaySize24M4a(String playSize24M4a) {
        this.playSize24M4a = playSize24M4a;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setDiscountedPrice(double discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setChargeFileSize(int chargeFileSize) {
        this.chargeFileSize = chargeFileSize;
    }

    public void setDownloadCreated(long downloadCreated) {
        this.downloadCreated = downloadCreated;
    }

    public void setPlayPathHq(String playPathHq) {
        this.playPathHq = playPathHq;
    }

    public void setOrderPositon(int orderPositon) {
        this.orderPositon = orderPositon;
    }

    public void setAutoPaused(boolean isAutoPaused) {
        this.isAutoPaused = isAutoPaused;
    }

    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public void setAnnouncer(Announcer announcer) {
        this.announcer = announcer;
    }

    public void setAlbum(SubordinatedAlbum album) {
        this.album = album;
    }

    @Override
    public String toString() {
        return "Track[" + "dataId:" + dataId + ","
                + "trackTitle:" + trackTitle + ","
                + "duration:" + duration + ","
                + "playUrl64:" + playUrl64 + "]";
    }
}
