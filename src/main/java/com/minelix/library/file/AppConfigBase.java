/*
 * Typed key/value settings backed by Android SharedPreferences. The constructor opens the
 * preferences named by getSaveFileName in the mode from getSaveMode; subclasses may override both,
 * and those overrides run from this constructor before the subclass's own fields are set. The
 * editor is made once and shared. Each setter puts one value and calls apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.minelix.library.file;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfigBase {
    private static final String TAG ="AppConfigBase";
    protected SharedPreferences mSharedPreferences;
    protected Context mContext;
    protected SharedPreferences.Editor mEditor;

    public AppConfigBase(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(getSaveFileName(), getSaveMode());
        mEditor = mSharedPreferences.edit();
    }

    protected String getSaveFileName() {
        return "setting";
    }

    protected int getSaveMode(){
        return Context.MODE_PRIVATE;
    }

    /**
     * Each getter must match the type its key was stored with: SharedPreferences throws
     * ClassCastException when, for example, getValue(key, 0) reads a key saved as a String.
     */
    public int getValue(String key, int defValue) {
        return mSharedPreferences.getInt(key, defValue);
    }

    public void setValue(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.apply();
    }

    public long getValue(String key, long defValue) {
        return mSharedPreferences.getLong(key, defValue);
    }

    public void setValue(String key, long value) {
        mEditor.putLong(key, value);
        mEditor.apply();
    }

    public String getValue(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public void setValue(String key, String value) {
        mEditor.putString(key, value);
        mEditor.apply();
    }

    public boolean getValue(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public void setValue(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.apply();
    }
}
