/*
 * Gson fills this from the data object of an album.detail answer. SerializedName maps the
 * snake_case keys onto the fields, and songs is matched by its own name; only the songs list has a
 * getter.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;
import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * album.detail: the album and its songs.
 */
public class AlbumDetail extends BaseResponse
{
    @SerializedName("album_id")
    private int albumId;
    @SerializedName("album_name")
    private String albumName;
    @SerializedName("album_logo")
    private String albumLogo;
    @SerializedName("artist_name")
    private String artistName;
    private List<Song> songs;

    /**
     * Null when the answer has no songs key, because Gson leaves fields without a matching key
     * unset.
     */
    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        return "AlbumDetail[albumId:"+albumId+",albumName:"+albumName+",artistName:"+artistName
                +",albumLogo:"+albumLogo+",songs:"+songs+"]";
    }
}
