/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.live.radio.RadioList (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.live.radio;

import java.util.List;

public class RadioList
{
    private int totalCount;
    private int totalPage;
    private int currentPage;
    private List<Radio> radios;

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public List<Radio> getRadios() {
        return radios;
    }

    @Override
    public String toString() {
        return "RadioList[" + "totalCount:" + totalCount
                + "," + "totalPage:" + totalPage
                + "," + "currentPage:" + currentPage
                + "," + "radios:" + radios + "]";
    }
}
