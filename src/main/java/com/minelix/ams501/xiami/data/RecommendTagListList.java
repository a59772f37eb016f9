/*
 * Response wrapper holding a list of RecommendTagList groups. toString frames them in brackets,
 * one group per line.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

public class RecommendTagListList extends BaseResponse
{
    private List<RecommendTagList> list;

    public List<RecommendTagList> getList() {
        return list;
    }

    public void setList(List<RecommendTagList> list) {
        this.list = list;
    }

    /**
     * Output starts with "RecommendTagListList[" and a newline and closes with "]". list must be
     * non-null before this is called.
     */
    @Override
    public String toString() {
        String str = "";
        str += "RecommendTagListList[\n";
        for (RecommendTagList item : list)
        {
            str += item+"\n";
        }
        str += "]";
        return str;
    }
}
