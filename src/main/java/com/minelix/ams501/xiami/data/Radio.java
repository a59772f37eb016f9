/*
 * Data holder for one radio station, filled from snake_case JSON keys through SerializedName, with
 * getters, setters and a log-friendly toString.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable, so every declared field, including desc and categoryType, is written out.
 */
public class Radio implements Serializable
{
    /*
     radio_id	Integer	       电台id
     radio_name	String(替换)	  电台名称
     radio_logo	String	      图片URL
     play_count	Integer	      电台收藏数
     desc	String(替换)	  电台描述
     category_type	String	  电台类别
     */
    @SerializedName("radio_id")
    private int radioId;

    @SerializedName("radio_name")
    private String radioName;

    @SerializedName("radio_logo")
    private String radioLogo;

    @SerializedName("play_count")
    private int playCount;

    /**
     * No SerializedName, so it binds to a JSON key named exactly "desc".
     */
    private String desc;

    /**
     * Kept as a String even though it is a category code.
     */
    @SerializedName("category_type")
    private String categoryType;

    public String getCategoryType() {
        return categoryType;
    }

    public String getDesc() {
        return desc;
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getRadioId() {
        return radioId;
    }

    public String getRadioLogo() {
        return radioLogo;
    }

    public String getRadioName() {
        return radioName;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    public void setRadioLogo(String radioLogo) {
        this.radioLogo = radioLogo;
    }

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    /**
     * The dump leaves out radioLogo and ends in a newline, so several radios print one per line.
     */
    @Override
    public String toString() {
        return "radioId:"+radioId
                +",playCount:"+playCount
                +",radioName:"+radioName
                +",desc:"+desc
                +",categoryType:"+categoryType
                +"\n";
    }
}
