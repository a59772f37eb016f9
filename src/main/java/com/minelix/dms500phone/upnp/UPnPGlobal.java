/*
 * Lazily created single shared object that holds a port number; mPort is zero until it is set.
 */
package com.minelix.dms500phone.upnp;

public class UPnPGlobal {
    static UPnPGlobal mUPnPGlobal = null;
    public int mPort;

    public static UPnPGlobal getInstance() {
        if (mUPnPGlobal == null) {
            mUPnPGlobal = new UPnPGlobal();
        }

        return mUPnPGlobal;
    }
}
