/*
 * Reuses DeviceUpgrade but fetches a fixed version file, ver_board.json, from the internal
 * firmware path on the primary host, instead of building a query from device fields.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

public class BoardFirmwareUpgrade extends DeviceUpgrade
{
    public BoardFirmwareUpgrade(Context context, Handler messageHandler) {
        super(context, messageHandler);
    }

    @Override
    public String getCharset() {
        return "utf-8";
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
        return "ver_board.json";
    }
}
