package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One song as listed inside album, collect, rank, radio and search answers.
 */
public class Song implements Serializable
{
    /*
     song_id	Integer	歌曲id
     song_name	String	歌曲名称
     album_name	String	专辑名称
     album_logo	String	专辑封面URL
     artist_name	String	艺人名称
     length	Integer	时长，秒
    */
    @SerializedName("song_id")
    private int songId;
    @SerializedName("song_name")
    private String songName;
    @SerializedName("album_name")
    private String albumName;
    @SerializedName("album_logo")
    private String albumLogo;
    @SerializedName("artist_name")
    private String artistName;
    private int length;

    public int getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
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

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "songId:"+songId
                +",songName:"+songName
                +",artistName:"+artistName
                +",albumName:"+albumName
                +",length:"+length
                +"\n";
    }
}
