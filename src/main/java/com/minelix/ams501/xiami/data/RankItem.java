package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One chart inside a rank.list category: its title, type key (used by rank.detail), cover,
 * update date and its first songs.
 */
public class RankItem implements Serializable
{
    private String title;
    private String type;
    private String logo;
    @SerializedName("update_date")
    private String updateDate;
    private List<Song> songs;

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getLogo() {
        return logo;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        return "title:"+title+",type:"+type+",updateDate:"+updateDate+",songs:"+songs;
    }
}
