package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * Serializable holder for one audio file entry: a category id, bit depth, code, a music URL
 * string, a name and a size. Each accessor reads or writes its field unchanged.
 */
public class AudioFile implements Serializable{
    private long audioCategoryId;
    /**
     * An int here, while AlbumDetails keeps bitDepth as a String.
     */
    private int bitDepth;
    private String code;
    private String musicUrl;
    private String name;
    /**
     * A double; it reads 0.0 when it was never set.
     */
    private double size;

    public long getAudioCategoryId() {
        return this.audioCategoryId;
    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    public String getCode() {
        return this.code;
    }

    public String getMusicUrl() {
        return this.musicUrl;
    }

    public String getName() {
        return this.name;
    }

    public double getSize() {
        return this.size;
    }

    public void setAudioCategoryId(long audioCategoryId) {
        this.audioCategoryId = audioCategoryId;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
