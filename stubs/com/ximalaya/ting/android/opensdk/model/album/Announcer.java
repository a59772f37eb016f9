/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.album.Announcer (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.album;

/**
 * Holds only setters, so no value set here can be read back, unlike the SDK's Announcer, which
 * also offers getters such as getNickname.
 */
public class Announcer
{
    private int followingCount;
    private String vsignature;
    private int releasedTrackCount;
    private long vCategoryId;
    private String nickname;
    private String announcerPosition;
    private String vdesc;
    private long releasedAlbumCount;
    private String avatarUrl;
    private long followerCount;
    private String kind;
    private long announcerId;
    private boolean isVerified;

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public void setVsignature(String vsignature) {
        this.vsignature = vsignature;
    }

    public void setReleasedTrackCount(int releasedTrackCount) {
        this.releasedTrackCount = releasedTrackCount;
    }

    public void setvCategoryId(long vCategoryId) {
        this.vCategoryId = vCategoryId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAnnouncerPosition(String announcerPosition) {
        this.announcerPosition = announcerPosition;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }

    public void setReleasedAlbumCount(long releasedAlbumCount) {
        this.releasedAlbumCount = releasedAlbumCount;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFollowerCount(long followerCount) {
        this.followerCount = followerCount;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setAnnouncerId(long announcerId) {
        this.announcerId = announcerId;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }
}
