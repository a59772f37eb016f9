/*
 * Gson maps total, more and collects onto the fields of the same name, so no SerializedName is
 * needed.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One page of collects (collect.recommend, search.collects).
 */
public class CollectList extends BaseResponse
{
    private int total;
    private boolean more;
    private List<Collect> collects;

    /**
     * The count across all pages, not the size of getCollects().
     */
    public int getTotal() {
        return total;
    }

    /**
     * Gson leaves this false when the key is absent.
     */
    public boolean isMore() {
        return more;
    }

    public List<Collect> getCollects() {
        return collects;
    }

    @Override
    public String toString() {
        return "CollectList[total:"+total+",more:"+more+",collects:"+collects+"]";
    }
}
