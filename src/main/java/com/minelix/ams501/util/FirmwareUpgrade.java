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
        String basePath;
        basePath = "/firmware/ams501/internal/";
        return basePath;
    }

    @Override
    public String getVersionPath() {
        String path = "ver.json";
        return path;
    }
}
