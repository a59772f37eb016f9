/*
 * Reads the version pair into major and sub numbers plus the trailing text, logs them, and returns
 * true for every non-null name.
 */
package com.minelix.dms500.mpc;

import com.minelix.ams501.util.AppLog;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

public class Version implements Serializable {
    public int versionMajor;
    public int versionSub;
    public String date;


    public boolean parse(String n, String v){
        if(n == null){
            return false;
        }
        if(n.compareTo("version") == 0){
            // value is "<major>.<sub> <date>"
            int pos = v.indexOf(".");
            versionMajor = ValueParser.parseInt(v.substring(0, pos).trim(), -1);
            // The sub number runs from after the first dot to the next space, so "3.14 x" gives
            // major 3, sub 14 and date "x".
            int point = v.indexOf(" ", pos);
            versionSub = ValueParser.parseInt(v.substring(pos + 1, point), -1);
            date = v.substring(point).trim();

            AppLog.log("Version", String.format("version=%d.%d", versionMajor, versionSub));
            AppLog.log("Version", String.format("date=%s", date));
        }
        return true;
    }
}
