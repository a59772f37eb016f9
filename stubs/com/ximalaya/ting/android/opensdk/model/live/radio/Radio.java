/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.live.radio.Radio (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.google.gson.annotations.SerializedName;

public class Radio
{
    @SerializedName("id")
    private long dataId;
    private String radioName;
    private String programName;
    @SerializedName("schedule_id")
    private long scheduleID;
    private String coverUrlLarge;
    private int radioPlayCount;
    private String rate24AacUrl;
    private String rate64AacUrl;
    private String radioDesc;

    public long getDataId() {
        return dataId;
    }

    public String getRadioName() {
        return radioName;
    }

    public String getProgramName() {
        return programName;
    }

    public long getScheduleID() {
        return scheduleID;
    }

    public String getCoverUrlLarge() {
        return coverUrlLarge;
    }

    public int getRadioPlayCount() {
        return radioPlayCount;
    }

    public String getRate24AacUrl() {
        return rate24AacUrl;
    }

    public String getRate64AacUrl() {
        return rate64AacUrl;
    }

    public String getRadioDesc() {
        return radioDesc;
    }

    @Override
    public String toString() {
        return "Radio[" + "dataId:" + dataId
                + "," + "radioName:" + radioName
                + "," + "programName:" + programName + "]";
    }
}
