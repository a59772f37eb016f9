package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One element of the rank.list array: a category name and its charts.
 */
public class RankList extends BaseResponse
{
    private String category;
    private List<RankItem> items;

    public String getCategory() {
        return category;
    }

    public List<RankItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "RankList[category:"+category+",items:"+items+"]";
    }
}
