package com.minelix.library.util;

import android.content.Context;

import com.minelix.library.file.XmlDomConfigBase;

import java.io.File;

/**
 * Base for settings kept in one XML file (XmlDomConfigBase's format: one element per key under
 * the root). The file is getConfigFilePath(), by default "getConfigName().xml" in the app's files
 * folder, which needs init(context) first; a subclass that gives its own path needs no init.
 * The file is read on the first get or put, and every put rewrites it.
 */
public abstract class ConfigStore {
    public Context context;
    public XmlDomConfigBase config;

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Defaults to the class's simple name, e.g. "TestConfig".
     */
    public String getConfigName() {
        return getClass().getSimpleName();
    }

    public String getConfigFilePath() {
        return new File(context.getFilesDir(), getConfigName() + ".xml").getPath();
    }

    protected XmlDomConfigBase getConfig() {
        if (config == null) {
            final String filePath = getConfigFilePath();
            config = new XmlDomConfigBase() {
                @Override
                protected String getSaveFileName() {
                    return filePath;
                }
            };
        }
        return config;
    }

    /**
     * A missing key gives defValue; a present but empty one gives "".
     */
    public String getString(String key, String defValue) {
        return getConfig().getValue(key, defValue);
    }

    public void putString(String key, String value) {
        getConfig().setValue(key, value);
    }

    /**
     * "1" and any case of "true" give true, other text false; a missing or empty value gives
     * defValue.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return getConfig().getValue(key, defValue);
    }
}
