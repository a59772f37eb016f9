package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * Serializable holder for one artist's details: artistId and popularity as ints, and Strings for
 * names, dates, gender, image and introduction. Each accessor reads or writes one field with no
 * conversion or checks, so dates and gender keep whatever string form they were set with.
 */
public class ArtistDetails implements Serializable {
    private String aliasName;
    /**
     * An int here, while Music keeps artistid as a String, so matching the two needs a conversion.
     */
    private int artistId;
    private String artistName;
    /**
     * beginDate and endDate are raw strings, so comparing or sorting them depends on the format
     * they were set in.
     */
    private String beginDate;
    private String endDate;
    /**
     * Kept as a String, and nothing here limits its length.
     */
    private String firstChar;
    private String foreignName;
    private String gender;
    private String imgurl;
    private String introduction;
    /**
     * An int with no range check; an instance where it was never set reports 0.
     */
    private int popularity;

    public String getAliasName() {
        return this.aliasName;
    }

    public int getArtistId() {
        return this.artistId;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public String getBeginDate() {
        return this.beginDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public String getFirstChar() {
        return this.firstChar;
    }

    public String getForeignName() {
        return this.foreignName;
    }

    public String getGender() {
        return this.gender;
    }

    public String getImgurl() {
        return this.imgurl;
    }

    public String getIntroduction() {
        return this.introduction;
    }

    public int getPopularity() {
        return this.popularity;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFirstChar(String firstChar) {
        this.firstChar = firstChar;
    }

    public void setForeignName(String foreignName) {
        this.foreignName = foreignName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }
}
