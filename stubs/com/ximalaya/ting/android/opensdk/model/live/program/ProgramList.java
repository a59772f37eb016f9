/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.live.program.ProgramList (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.live.program;

import java.util.List;

public class ProgramList
{
    private long radioId;
    private List<Program> programList;

    @Override
    public String toString() {
        return "ProgramList[" + "radioId:" + radioId
                + "," + "programList:" + programList + "]";
    }
}
