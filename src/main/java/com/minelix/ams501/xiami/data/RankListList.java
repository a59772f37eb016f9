/*
 * Response wrapper around a list of RankList items. Its toString prints each item on its own line.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

public class RankListList extends BaseResponse
{
    private List<RankList> itemList;

    public List<RankList> getItemList() {
        return itemList;
    }

    public void setItemList(List<RankList> itemList) {
        this.itemList = itemList;
    }

    /**
     * Each item is followed by an extra newline. itemList must be non-null, or the loop throws.
     */
    @Override
    public String toString()
    {
        String str = "";
        for (RankList item : itemList)
        {
            str += item.toString()+"\n";
        }
        return str;
    }
}
