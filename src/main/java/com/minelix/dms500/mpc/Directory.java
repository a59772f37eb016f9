/*
 * Records one directory entry from key/value lines: the full path, its last path segment as a
 * display name, and the raw modification text.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;

public class Directory implements Serializable {
    public String directory = null;
    public String directoryName;
    String modeifiedtime = null;

    /**
     * For "directory", the name is the text after the last slash, so "music/rock/80s" gives "80s",
     * and a path with no slash is used whole. valueStr must be non-null for that key. Other keys
     * except Last-Modified return false.
     */
    public boolean parse(String keyStr, String valueStr) {
        if (keyStr == null || keyStr.isEmpty())
            return false;
        boolean res = true;
        if (keyStr.compareTo("directory") == 0) {
            directory = valueStr;
            directoryName = directory.substring(directory.lastIndexOf("/") + 1);
        } else if (keyStr.compareTo("Last-Modified") == 0) {
            modeifiedtime = valueStr;
        } else
            return false;
        return res;
    }
}
