package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One collect (a user's song list) as listed in collect.recommend and search answers.
 */
public class Collect implements Serializable
{
    /*
     list_id	Integer	精选集id
     collect_name	String	精选集名称
     collect_logo	String	封面URL
     play_count	Integer	播放次数
     description	String	描述
     tag_array	String[]	标签
     user_name	String	作者名称
     author_avatar	String	作者头像URL
    */
    @SerializedName("list_id")
    private int listId;
    @SerializedName("collect_name")
    private String collectName;
    @SerializedName("collect_logo")
    private String collectLogo;
    @SerializedName("play_count")
    private int playCount;
    private String description;
    @SerializedName("tag_array")
    private List<String> tagArray;
    @SerializedName("user_name")
    private String user_name;
    @SerializedName("author_avatar")
    private String authorAvatar;

    public int getListId() {
        return listId;
    }

    public String getCollectName() {
        return collectName;
    }

    public String getCollectLogo() {
        return collectLogo;
    }

    public int getPlayCount() {
        return playCount;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTagArray() {
        return tagArray;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    @Override
    public String toString() {
        return "listId:"+listId
                +",collectName:"+collectName
                +",playCount:"+playCount
                +",userName:"+user_name
                +",tagArray:"+tagArray
                +"\n";
    }
}
