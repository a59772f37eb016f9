/*
 * Supplies the primary host, the internal firmware path and ver.json as the version file to
 * AndroidUpgradeChecker, which handles the request and parsing.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

public class FirmwareUpgrade extends AndroidUpgradeChecker
{
    public FirmwareUpgrade(Context context, Handler messageHandler) {
        super(context, messageHandler);
    }

    @Override
    public String getHost() {
        return "primary-upgrade.example";
    }

    @Override
    public String getBasePath() {
        return "/firmware/ams501/internal/";
    }

    @Override
    public String getVersionPath() {
        return "ver.json";
    }
}
