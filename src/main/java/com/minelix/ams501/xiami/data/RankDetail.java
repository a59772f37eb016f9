/*
 * Gson fills title and logo by name and update_date through SerializedName. The date is kept as
 * the server's string and is not parsed.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;
import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * rank.detail: one chart with all its songs.
 */
public class RankDetail extends BaseResponse
{
    private String title;
    private String logo;
    @SerializedName("update_date")
    private String updateDate;
    private List<Song> songs;

    /**
     * Null if the songs key is missing.
     */
    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        return "RankDetail[title:"+title+",updateDate:"+updateDate+",logo:"+logo+",songs:"+songs+"]";
    }
}
