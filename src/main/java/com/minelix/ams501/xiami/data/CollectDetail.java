/*
 * Gson fills this from the data object of a collect.detail answer, mapping list_id, collect_name
 * and collect_logo through SerializedName. Only songs has a getter; the other three fields are
 * read only by toString.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;
import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * collect.detail: the collect and its songs.
 */
public class CollectDetail extends BaseResponse
{
    @SerializedName("list_id")
    private int listId;
    @SerializedName("collect_name")
    private String collectName;
    @SerializedName("collect_logo")
    private String collectLogo;
    private List<Song> songs;

    /**
     * Null when the answer carries no songs key.
     */
    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        return "CollectDetail[listId:"+listId+",collectName:"+collectName+",collectLogo:"+collectLogo
                +",songs:"+songs+"]";
    }
}
