package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One member tag of a recommended collect category (collect.recommend-tags items).
 */
public class RecommendTag implements Serializable
{
    /*
     tag_id	Long	标签ID
     tag_name	String	标签名称
     type	String	类型
     desc	String	描述
    */
    @SerializedName("tag_id")
    private long tagId;
    @SerializedName("tag_name")
    private String tagName;
    private String type;
    private String desc;

    public String getName() {
        return tagName;
    }

    @Override
    public String toString() {
        return "tagId:"+tagId+",tagName:"+tagName+",type:"+type+",desc:"+desc;
    }
}
