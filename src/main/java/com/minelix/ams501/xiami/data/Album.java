package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One album as listed in artist.albums and search answers.
 */
public class Album implements Serializable
{
    /*
     album_id	Integer	专辑id
     album_name	String	专辑名称
     album_logo	String	专辑封面URL
     artist_name	String	艺人名称
     grade	Number	评分
     album_category	String	专辑类别
     gmt_publish	Integer	发行时间，秒
    */
    @SerializedName("album_id")
    private int albumId;
    @SerializedName("album_name")
    private String albumName;
    @SerializedName("album_logo")
    private String albumLogo;
    @SerializedName("artist_name")
    private String artistName;
    private float grade;
    @SerializedName("album_category")
    private String albumCategory;
    @SerializedName("gmt_publish")
    private int gmtPublish;

    public int getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumLogo() {
        return albumLogo;
    }

    public String getArtistName() {
        return artistName;
    }

    public float getGrade() {
        return grade;
    }

    public String getAlbumCategory() {
        return albumCategory;
    }

    public int getGmtPublish() {
        return gmtPublish;
    }

    @Override
    public String toString() {
        return "albumId:"+albumId
                +",albumName:"+albumName
                +",artistName:"+artistName
                +",grade:"+grade
                +",albumCategory:"+albumCategory
                +",gmtPublish:"+gmtPublish
                +"\n";
    }
}
