/*
 * Gson maps each JSON key onto the field of the same name and parses every element of radios as a
 * Radio.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One page of radio stations of a category (radio.list).
 */
public class RadioList extends BaseResponse
{
    private int total;
    private boolean more;
    private List<Radio> radios;

    public int getTotal() {
        return total;
    }

    /**
     * False when the key is missing, which ends paging for a caller that loops while this is true.
     */
    public boolean isMore() {
        return more;
    }

    public List<Radio> getRadios() {
        return radios;
    }

    @Override
    public String toString() {
        return "RadioList[total:"+total+",more:"+more+",radios:"+radios+"]";
    }
}
