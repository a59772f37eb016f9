/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.live.program.Program (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.live.program;

public class Program
{
    private long programId;
    private String programName;
    private String startTime;
    private String endTime;

    @Override
    public String toString() {
        return "Program[" + "programId:" + programId
                + "," + "programName:" + programName
                + "," + "startTime:" + startTime
                + "," + "endTime:" + endTime + "]";
    }
}
