/*
 * Collects the covers of one response. A "Type" line starts a new Cover, and every other key goes
 * to the most recent one, so the key order in the stream decides which picture each field and byte
 * block belongs to.
 */
package com.minelix.dms500.mpc;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

// format
// Type: 0
// MIME: image/jpeg
// Description:  专辑电子版
// Width: 1280
// Height: 1280
// Depth: 0
// Colors: 0
// Length: 1429368
// Data: {raw file}
public class CoverList implements Serializable {
    public ArrayList<Cover> mList = new ArrayList();


    /**
     * Cover.parse always returns true for "Type", so that branch always appends. A metadata key
     * that arrives before any Type creates an untyped Cover to hold it. The result of each Cover's
     * own parse is passed through unchanged.
     */
    public boolean parse(String keyStr, String valueStr, InputStream inputStream) {
        if (keyStr == null || keyStr.isEmpty())
            return false;
        boolean res = true;
        if (keyStr.compareTo("Type") == 0) {
            Cover c = new Cover();
            res = c.parse(keyStr, valueStr, inputStream);
            if (res)
                mList.add(c);
        } else {
            if (mList.size() == 0) {
                mList.add(new Cover());
            }
            Cover c = mList.get(mList.size() - 1);
            res = c.parse(keyStr, valueStr, inputStream);
        }
        return res;
    }
}
