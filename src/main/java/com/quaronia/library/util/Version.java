/*
 * Holds a three-part numeric version (high, middle, low), parses it from dotted text, orders two
 * versions part by part, and prints it back as "h.m.l". Parts not given to a constructor or
 * missing from the text stay 0, so Version(1) and Version("1") both print "1.0.0".
 */
package com.quaronia.library.util;

import java.io.Serializable;

public class Version implements Serializable {
    public int mVersionH;
    public int mVersionM;
    public int mVersionL;

    public Version(int h) {
        mVersionH = h;
    }

    public Version(int h, int m) {
        mVersionH = h;
        mVersionM = m;
    }

    public Version(int h, int m, int l) {
        mVersionH = h;
        mVersionM = m;
        mVersionL = l;
    }

    public Version(String version) {
        this.fromString(version);
    }

    /**
     * Compares high, then middle, then low, and returns only -1, 0 or 1. For example, 1.2.10
     * against 1.3.0 gives -1 at the middle part, before the low part is looked at.
     */
    public int compareTo(Version preVersion) {
        if (mVersionH > preVersion.mVersionH) {
            return 1;
        } else if (mVersionH < preVersion.mVersionH) {
            return -1;
        } else {//==
            if (mVersionM > preVersion.mVersionM) {
                return 1;
            } else if (mVersionM < preVersion.mVersionM) {
                return -1;
            } else {//==
                if (mVersionL > preVersion.mVersionL) {
                    return 1;
                } else if (mVersionL < preVersion.mVersionL) {
                    return -1;
                } else {//==
                    return 0;
                }
            }
        }
    }

    public int fromString(String version) {
        int dot1;
        int dot2;
        try {
            if ((dot1 = version.indexOf(".")) != -1) {
                mVersionH = parseInt(version.substring(0, dot1));
                if ((dot2 = version.indexOf(".", dot1 + 1)) != -1) {
                    mVersionM = parseInt(version.substring(dot1 + 1, dot2));
                    mVersionL = parseInt(version.substring(dot2 + 1, version.length()));
                } else {
                    mVersionM = parseInt(version.substring(dot1 + 1, version.length()));
                    mVersionL = 0;
                }
            } else {
                mVersionH = parseInt(version);
                mVersionM = 0;
                mVersionL = 0;
            }
        } catch (Exception e) {
            mVersionH = 0;
            mVersionM = 0;
            mVersionL = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Reads only the leading run of digits: "12rc1" gives 12, while "", "-3" or "beta" give 0. A
     * run too large for an int makes Integer.parseInt throw; that is swallowed, so the result is
     * also 0.
     */
    public int parseInt(String vStr) {
        int ret = 0;
        if (vStr == null || vStr.length() == 0) return ret;

        int idx = -1;
        for (int i = 0; i < vStr.length(); i++) {
            char ch = vStr.charAt(i);

            if (ch >= '0' && ch <= '9') idx = i;
            else break;
        }
        if (idx < 0) return ret;

        String nV = vStr.substring(0, idx + 1);
        try {
            ret = Integer.parseInt(nV);
        } catch (Exception e) {
        }

        return ret;
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d", mVersionH, mVersionM, mVersionL);
    }
}
