/*
 * Response body for the hot search keywords and recommended categories, held as two lists that
 * Gson fills from "search_words" and "star_words". toString flattens both lists into labelled
 * lines.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HotWords extends BaseResponse
{
    /*
    search_words Object[]            当前热门关键词数据，数组元素如下:
    search_words.key                 关键词id
    search_words.words               关键词文本
    star_words	Object[]	    当前推荐分类数据，数组元素如下:
    star_words.logo_160              分类封面160像素
    star_words.desc                  分类描述
    start_words.logo                 分类封面
    star_words.keyword               分类标识，用于获取其他相关数据
    star_words.name                  分类名称
    */
    @SerializedName("search_words")
    private List<SearchWords> searchWords;

    /**
     * Bound to the JSON key "star_words", which is spelled differently from the field.
     */
    @SerializedName("star_words")
    private List<StarWords> starWords;

    public List<SearchWords> getSearchWords() {
        return searchWords;
    }

    public List<StarWords> getStarWords() {
        return starWords;
    }

    public void setSearchWords(List<SearchWords> searchWords) {
        this.searchWords = searchWords;
    }

    public void setStarWords(List<StarWords> starWords) {
        this.starWords = starWords;
    }

    /**
     * Walks searchWords first and then starWords, giving one line per item. Both lists must be
     * set, because a list that was never filled stops the loop with an exception.
     */
    @Override
    public String toString()
    {
        String str = "";
        for (SearchWords item : searchWords)
        {
            str += "search_words："+item+"\n";
        }
        for (StarWords item : starWords)
        {
            str += "star_words："+item+"\n";
        }
        return str;
    }
}
