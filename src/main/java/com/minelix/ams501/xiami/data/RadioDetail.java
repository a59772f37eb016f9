/*
 * Gson fills the station id and name through SerializedName and songs by its own name. Only the
 * songs are exposed to callers.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;
import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * radio.detail: one station and the songs it plays now.
 */
public class RadioDetail extends BaseResponse
{
    @SerializedName("radio_id")
    private int radioId;
    @SerializedName("radio_name")
    private String radioName;
    private List<Song> songs;

    /**
     * Null if the answer has no songs key.
     */
    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        return "RadioDetail[radioId:"+radioId+",radioName:"+radioName+",songs:"+songs+"]";
    }
}
