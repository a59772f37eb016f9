/*
 * Reuses Upgrade's "androidPhone" parsing but fetches "ver.json" from the internal path on a host
 * without an explicit port.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

public class UpgradeInternal extends Upgrade {
    private static final String TAG = "UpgradeInternal";

    public UpgradeInternal(Context context, Handler handler) {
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
        return "ver.json";
    }
}
