/*
 * Supplies the upgrade base class with a fixed host, base path and version file name, then turns
 * the version JSON it fetches into public fields describing the newest phone APK. parseVersionInfo
 * reads the "androidPhone" object and returns true only when all four fields were read.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;

import com.quaronia.library.network.UpgradeBase;

import com.minelix.ams501.util.AppLog;

import org.json.JSONObject;

/**
 * 
 * 版本升级:检查ams501安卓手机apk版本升级
 *
 */
public class AndroidUpgradeChecker extends UpgradeBase {
	/* 安卓手机APP版本信息 */
	public int androidVerCode=0;
	public String androidVerName;
	public String androidDescription;
	
	public String androidFileName;

	public AndroidUpgradeChecker(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	public String getHost() {
		return "updates.example";
	}

	@Override
	public boolean parseVersionInfo(JSONObject json) {
		// Any missing key or wrong type throws and yields false. Fields assigned before the
		// failing key keep their new values, so a false result can leave them partly updated.
		try {
			JSONObject androidObj = json.getJSONObject("androidPhone");
			androidVerCode = androidObj.getInt("verCode");
			androidVerName = androidObj.getString("verName");
			androidFileName=androidObj.getString("file");
			androidDescription=androidObj.getString("description");
			AppLog.log("Upgrade", String.format("mAndroidPhoneVerCode =%d"
								+",mAndroidPhoneVerName=%s ",
								androidVerCode,androidVerName));
			AppLog.log("Upgrade", String.format("mAndroidPhoneFileName=%s ",
								androidFileName));
			AppLog.log("Upgrade", String.format("mAndroidPhoneDescription=%s ",
								androidDescription));
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	@Override
	public String getBasePath() {
		return "/firmware/ams501/stable/";
	}

	@Override
	public String getVersionPath() {
		return "ver.json";
	}
}
