/*
 * Reuses UpgradeDevice's parsing but points at the internal path on a host without an explicit
 * port. The file name and charset overrides return the same values as the parent.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

public class UpgradeDeviceInternal extends UpgradeDevice {
    private static final String TAG = "UpgradeDeviceInternal";

    public UpgradeDeviceInternal(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected String getServerHost() {
        return "203.0.113.1";
    }

    @Override
    protected String getServerPath() {
        return "/rd1/ams501/internal/";
    }

    @Override
    protected String getVersionFileName() {
        return "ver_board.json";
    }

    @Override
    protected String getCharset(){
        return "utf-8";
    }
}
