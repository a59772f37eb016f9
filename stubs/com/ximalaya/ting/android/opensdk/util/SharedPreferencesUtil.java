/*
 * Stand-in for the Ximalaya open SDK class
 * com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil (the SDK is not served by Maven
 * Central). Reads the SDK's preference file "opensdk_data"; a map is stored under its key as one
 * JSON object of string values, e.g. {"api.ximalaya.com":"1.2.3.4,5.6.7.8"}.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class SharedPreferencesUtil
{
    static final String PREFERENCE_NAME = "opensdk_data";

    private static SharedPreferencesUtil sInstance;

    private final SharedPreferences mPreferences;

    private SharedPreferencesUtil(Context context)
    {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context)
    {
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtil(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * The map stored under key; empty when nothing is stored or the stored text is not a JSON
     * object.
     */
    public HashMap<String, String> getHashMapByKey(String key)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        String text = mPreferences.getString(key, null);
        if (text == null || text.length() == 0) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, json.getString(k));
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }
}
