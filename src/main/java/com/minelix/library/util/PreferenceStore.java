/*
 * Subclasses supply the file name; init opens it, and then every typed getter and putter works on
 * that one SharedPreferences object, each put committing its single key in its own edit.
 */
package com.minelix.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base for settings kept in one SharedPreferences file, named by getPreferenceName(). init must
 * run before any getter or setter. Setters apply at once; the disk write is asynchronous.
 */
public abstract class PreferenceStore {
    public Context context;
    public SharedPreferences preferences;

    public abstract String getPreferenceName();

    public void init(Context context) {
        this.context = context;
        // getPreferenceName() is called only here, so a subclass must be able to answer it before
        // init runs; MODE_PRIVATE keeps the file to this app.
        this.preferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Reading a key under a different type than it was stored with throws ClassCastException
     * rather than returning defValue.
     */
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
