/*
 * Plain data holder for one artist record, whose fields are filled from JSON through Gson's
 * SerializedName mapping and read back through getters. Apart from plain accessors, the only logic
 * is a shortened English name and a one-line text dump for logging.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements Serializable, so every field below is part of the serialized form.
 */
public class Artist implements Serializable
{
    /*
     artist_id	Integer	艺人id
     artist_name	String艺人	艺人名称
     artist_logo	String	图片URL
     recommends	Integer	艺人已被推荐到频道的个数
     area	String	艺人地区
     count_likes	Integer	艺人被收藏的热度
     description	String	艺人简介
     category	Integer	艺人类别
     english_name	String	艺人英文名称
     gender	String	艺人性别
    */
    @SerializedName("artist_id")
    private int artistId;
    /**
     * Fields with SerializedName take their value from the snake_case JSON key. Fields without it,
     * such as area, recommends, description, category and gender, match a JSON key spelled exactly
     * like the field.
     */
    @SerializedName("artist_name")
    private String artistName;
    @SerializedName("artist_logo")
    private String artistLogo;
    private String area;
    @SerializedName("count_likes")
    private int countLikes;
    private int recommends;
    @SerializedName("english_name")
    private String englishName;
    private String description;
    private int category;
    private String gender;

    public String getArea() {
        return area;
    }

    public int getArtistId() {
        return artistId;
    }

    public String getArtistLogo() {
        return artistLogo;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getCategory() {
        return category;
    }

    public int getCountLikes() {
        return countLikes;
    }

    public String getDescription() {
        return description;
    }

    public String getEnglishName() {
        return englishName;
    }

    /**
     * Keeps only the text before the first slash and trims it, so "Adele / Adkins" becomes
     * "Adele". When there is no slash, or the slash is the first character (index 0), the full
     * name comes back untrimmed. englishName must be non-null here.
     */
    public String getEnglishNameShort() {
        String en = englishName;
        int indexOf = en.indexOf("/");
        if (indexOf > 0) {
            en = en.substring(0, indexOf).trim();
        }
        return en;
    }

    public String getGender() {
        return gender;
    }

    public int getRecommends() {
        return recommends;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public void setArtistLogo(String artistLogo) {
        this.artistLogo = artistLogo;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCountLikes(int countLikes) {
        this.countLikes = countLikes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRecommends(int recommends) {
        this.recommends = recommends;
    }

    /**
     * Logo and description are left out of the dump, and it ends with a newline, so a list of
     * artists prints one per line.
     */
    @Override
    public String toString() {
        return  "artistId:"+artistId
                +",artistName:"+artistName
                +",area:"+area
                +",countLikes:"+countLikes
                +",recommends:"+recommends
                +",englishName:"+englishName
                +",category:"+category
                +",gender:"+gender
                +"\n";
    }
}
