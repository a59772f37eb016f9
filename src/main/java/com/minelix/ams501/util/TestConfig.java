/*
 * Reads debug switches from test_config.xml in the app storage directory, each defaulting to false
 * when absent.
 */
package com.minelix.ams501.util;

import com.minelix.dms500.AppContext;

import com.minelix.library.util.ConfigStore;

public class TestConfig extends ConfigStore {
    @Override
    public String getConfigFilePath() {
        // The directory is looked up on each call, so the path follows the current storage
        // location.
        String storageDir = AppContext.getInstance().getStorageDirectory();
        return storageDir + "/test_config.xml";
    }

    public boolean isEnabled(){
        return getBoolean("enable",false);
    }


    public boolean isShowIp(){
        return getBoolean("ShowIp",false);
    }

    public boolean isShowPlayMsg(){
        return getBoolean("ShowPlayMsg",false);
    }

    public boolean isHifiUseTestAccount(){
        return getBoolean("HifiUseTestAccount",false);
    }
}
