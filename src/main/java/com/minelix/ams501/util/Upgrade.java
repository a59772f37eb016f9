/*
 * Gives UpgradeBase the update server host, path and version file name. It parses the
 * "androidPhone" object of the version JSON into public fields that callers read after a
 * successful parse.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

import com.minelix.library.util.UpgradeBase;

import org.json.JSONObject;

public class Upgrade extends UpgradeBase {
    private static final String TAG = "Upgrade";


    /**
     * Stays 0 until a parse succeeds in reading "verCode".
     */
    public int mAndroidPhoneVerCode = 0;
    public String mAndroidPhoneVerName;
    public String mAndroidPhoneFileName;
    public String mAndroidPhoneDescription;
    
    public Upgrade(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Update server host, with port, that is used for the phone version file.
     */
    @Override
    protected String getServerHost() {
        return "203.0.113.1:8080";
    }

    @Override
    protected String getServerPath() {
        return "/";
    }

    @Override
    protected String getVersionFileName() {
        return "ver.json";
    }

    @Override
    protected boolean parseVersionInfo(JSONObject jsonObject) {
        boolean ret = true;
        // Any missing key or wrong type throws and makes the method return false. Fields assigned
        // before the failing key keep their new values.
        try {
            JSONObject jsonAndroidPhone;
            jsonAndroidPhone = jsonObject.getJSONObject("androidPhone");

            mAndroidPhoneVerCode = jsonAndroidPhone.getInt("verCode");
            mAndroidPhoneVerName = jsonAndroidPhone.getString("verName");
            mAndroidPhoneFileName = jsonAndroidPhone.getString("file");
            mAndroidPhoneDescription = jsonAndroidPhone.getString("description");
            
            AppLog.d(TAG, String.format("mAndroidPhoneVerCode =%d,mAndroidPhoneVerName=%s ",
                    mAndroidPhoneVerCode,
                    mAndroidPhoneVerName));
            AppLog.d(TAG, String.format("mAndroidPhoneFileName=%s ",
                    mAndroidPhoneFileName));
            AppLog.d(TAG, String.format("mAndroidPhoneDescription=%s ",
            		mAndroidPhoneDescription));

        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }


}
