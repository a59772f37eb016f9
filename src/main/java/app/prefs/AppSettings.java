/*
 * Keeps the app's saved settings under the store name "setting", through one shared instance.
 * Flags, strings and ints go straight through the inherited typed get and put calls, each with its
 * own key and default. Order lists and EQ presets are saved as Gson JSON strings, and JSON objects
 * as their toString text. init must run before the list accessors: it creates the Gson they use,
 * and without it the setters throw while the getters return empty lists. Readers of saved JSON
 * fall back to an empty list or object when the text is missing or won't parse.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minelix.ams501.data.HifiRenewStatusList;
import com.minelix.ams501.data.HifiUnfinishedRenewList;
import com.minelix.ams501.data.WeixinOrderDetailList;
import com.minelix.ams501.data.WeixinPayStatusList;
import com.minelix.ams501.util.EqSaveValueList;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.dms500.AppContext;
import com.google.gson.Gson;

import java.util.ArrayList;

import com.minelix.library.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends PreferenceStore {

	/**
	 * Shared instance, set by getInstance; init is never called here, so whoever first creates it
	 * must call init before using the list or device-id methods.
	 */
	public static AppSettings instance;
	public Gson gson;

	/**
	 * Creates the instance on first call and returns the same one afterwards; the gson field stays
	 * null until init runs.
	 */
	public static AppSettings getInstance() {
		if(instance==null) {
			instance = new AppSettings();
		}
		return instance;
	}
	
	/**
	 * Each plain accessor maps one preference key to a typed get or put, and the second argument
	 * to get is what comes back when that key has never been written.
	 */
	public boolean isConnectDeviceEver() {
		return getBoolean("IsConnectDeviceEver", false);
	}
	
	public void setConnectDeviceEver(boolean connectDeviceEver) {
		putBoolean("IsConnectDeviceEver", connectDeviceEver);
	}

	public boolean isBoardSupportHifi() {
		return getBoolean("IsBoardSupportHifi", false);
	}
	
	public void setBoardSupportHifi(boolean boardSupportHifi) {
		putBoolean("IsBoardSupportHifi", boardSupportHifi);
	}
	
	public boolean isAutoCheckUpgrade() {
		return getBoolean("IsAutoCheckUpgrade_2", false);
	}
	
	public void setAutoCheckUpgrade(boolean checkUpgrade) {
		putBoolean("IsAutoCheckUpgrade_2", checkUpgrade);
	}
	
	public boolean isNoLongerShowLegal() {
		return getBoolean("NoLongerShowLegal", false);
	}
	
	public void setNoLongerShowLegal(boolean noLongerShowLegal) {
		putBoolean("NoLongerShowLegal", noLongerShowLegal);
	}
	
	public boolean isScreenWakeLock() {
		return getBoolean("IsScreenWakeLock", false);
	}

	public void setScreenWakeLock(boolean screenWakeLock) {
		putBoolean("IsScreenWakeLock", screenWakeLock);
	}
	
	/**
	 * Whether off-car mode first puts the phone back on the Wi-Fi network it used before the
	 * device's. Nothing stores the value yet, so it reads true.
	 */
	public boolean isRecoverNetworkEnabled() {
		return getBoolean("IsRecoverNetwork", true);
	}

	public boolean isNeverRemindHifiInvalid() {
		return getBoolean("IsNeverRemindHifiInvalid", false);
	}

	public void setNeverRemindHifiInvalid(boolean neverRemindHifiInvalid) {
		putBoolean("IsNeverRemindHifiInvalid", neverRemindHifiInvalid);
	}
	
	
	/**
	 * Has no setter in this class, and the key is spelled exactly as shown, so any writer must use
	 * the same spelling for its value to be read here.
	 */
	public String getHifiDefaultQuality() {
		return getString("HifiDefaultQulity", "streamQuality");
	}
		
	public int getConnectDeviceType() {
		return getInt("ConnectDeviceType", 0);
	}
	
	public void setConnectDeviceType(int connectDeviceType) {
		putInt("ConnectDeviceType", connectDeviceType);
	}
	
	/**
	 * A saved value always wins, and the config flags only choose the default: "auto" when
	 * automatic language is on, and "en_EN" in both other branches.
	 */
	public String getLanguage() {
		if (GlobalConfig.isAutoLanguage) {
			return getString("Language", "auto");
		} else if (GlobalConfig.isEnglishLanguage){
			return getString("Language", "en_EN");
		} else {
			return getString("Language", "en_EN");
		}
	}
	
	public void setLanguage(String language) {
		putString("Language", language);
	}
	
	/**
	 * An empty string is the not-yet-saved default for this name and for the last-connection
	 * values below.
	 */
	public String getDeviceWifiName() {
		return getString("DeviceWifiName", "");
	}
	
	public void setDeviceWifiName(String deviceWifiName) {
		putString("DeviceWifiName", deviceWifiName);
	}
	
	public String getScreenOrientation() {
		return getString("ScreenOrientation", "portrait");
	}
	
	public void setScreenOrientation(String screenOrientation) {
		putString("ScreenOrientation", screenOrientation);
	}
	
	public String getLastPhoneConnectWifiType() {
		return getString("LastPhoneConnectWifiType", "");
	}
	
	public void setLastPhoneConnectWifiType(String lastPhoneConnectWifiType) {
		putString("LastPhoneConnectWifiType", lastPhoneConnectWifiType);
	}

	public String getLastPhoneConnectWifiName() {
		return getString("LastPhoneConnectWifiName", "");
	}
	
	public void setLastPhoneConnectWifiName(String lastPhoneConnectWifiName) {
		putString("LastPhoneConnectWifiName", lastPhoneConnectWifiName);
	}
	
	public String getLastPhoneConnectWifiPassword() {
		return getString("LastPhoneConnectWifiPassword", "");
	}
	
	public void setLastPhoneConnectWifiPassword(String lastPhoneConnectWifiPassword) {
		putString("LastPhoneConnectWifiPassword", lastPhoneConnectWifiPassword);
	}
	
	public String getLastConnectDeviceMac() {
		return getString("LastConnectDeviceMac", "");
	}
	
	public void setLastConnectDeviceMac(String lastConnectDeviceMac) {
		putString("LastConnectDeviceMac", lastConnectDeviceMac);
	}
	
	/**
	 * An empty saved string makes Gson's fromJson return null, and a parse error is caught. In
	 * either case a new list with a non-null, empty inner ArrayList is returned, so callers can
	 * add to it without a null check.
	 */
	public WeixinOrderDetailList getWeixinOrderDetailList() {
		WeixinOrderDetailList weixinOrderDetailList = null;
		try {
			String json = getString("WeixinOrderDetailList", "");
			weixinOrderDetailList = gson.fromJson(json, WeixinOrderDetailList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(weixinOrderDetailList==null) {
			weixinOrderDetailList = new WeixinOrderDetailList();
			weixinOrderDetailList.setList(new ArrayList<>());
		}
		return weixinOrderDetailList;
	}
	
	/**
	 * Writes the whole object as one JSON string, replacing the previous value under this key.
	 */
	public void setWeixinOrderDetailList(WeixinOrderDetailList WeixinOrderDetailList) {
		putString("WeixinOrderDetailList", gson.toJson(WeixinOrderDetailList));
	}
	
	
	
	/**
	 * Same parse-or-empty behaviour as getWeixinOrderDetailList, under its own key.
	 */
	public WeixinPayStatusList getWeixinPayStatusList() {
		WeixinPayStatusList weixinPayStatusList = null;
		try {
			String json = getString("WeixinPayStatusList", "");
			weixinPayStatusList = gson.fromJson(json, WeixinPayStatusList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(weixinPayStatusList==null) {
			weixinPayStatusList = new WeixinPayStatusList();
			weixinPayStatusList.setList(new ArrayList<>());
		}
		return weixinPayStatusList;
	}
	
	public void setWeixinPayStatusList(WeixinPayStatusList weixinPayStatusList) {
		putString("WeixinPayStatusList", gson.toJson(weixinPayStatusList));
	}
	
	
	/**
	 * Same fallback pattern: a missing or broken value yields an empty HifiRenewStatusList, not
	 * null.
	 */
	public HifiRenewStatusList getHifiRenewStatusList() {
		HifiRenewStatusList hifiRenewStatusList = null;
		try {
			String json = getString("HifiRenewStatusList", "");
			hifiRenewStatusList = gson.fromJson(json, HifiRenewStatusList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(hifiRenewStatusList==null) {
			hifiRenewStatusList = new HifiRenewStatusList();
			hifiRenewStatusList.setList(new ArrayList<>());
		}
		return hifiRenewStatusList;
	}
	
	public void setHifiRenewStatusList(HifiRenewStatusList hifiRenewStatusList) {
		putString("HifiRenewStatusList", gson.toJson(hifiRenewStatusList));
	}
	
	/**
	 * Same fallback pattern, for the HifiUnfinishedRenewList key.
	 */
	public HifiUnfinishedRenewList getHifiUnfinishedRenewList() {
		HifiUnfinishedRenewList hifiUnfinishedRenewList = null;
		try {
			String json = getString("HifiUnfinishedRenewList", "");
			hifiUnfinishedRenewList = gson.fromJson(json, HifiUnfinishedRenewList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(hifiUnfinishedRenewList==null) {
			hifiUnfinishedRenewList = new HifiUnfinishedRenewList();
			hifiUnfinishedRenewList.setList(new ArrayList<>());
		}
		return hifiUnfinishedRenewList;
	}
	
	public void setHifiUnfinishedRenewList(HifiUnfinishedRenewList hifiUnfinishedRenewList) {
		putString("HifiUnfinishedRenewList", gson.toJson(hifiUnfinishedRenewList));
	}
	
	public String getAfterMarketPhone() {
		return getString("AfterMarketPhone", "4000000000");
	}
	
	public void setAfterMarketPhone(String afterMarketPhone) {
		putString("AfterMarketPhone", afterMarketPhone);
	}
	
	/**
	 * When the saved text is missing or not a JSON object, the JSONException is caught and an
	 * empty object is returned. Each call parses afresh, so changes to the result persist only
	 * once they are passed to setWifiPasswords.
	 */
	public JSONObject getWifiPasswords() {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(getString("WifiPasswords", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}
	
	public void setWifiPasswords(JSONObject wifiPasswords) {
		putString("WifiPasswords", wifiPasswords.toString());
	}
	
	/**
	 * Computes the phone's suffix on first use and keeps it in deviceIdSuffix. A saved name always
	 * wins; otherwise the default is "musician" plus that suffix, but only when AppContext reports
	 * the phone can read AP settings, else it is empty.
	 */
	public String getLocalHotspotName() {
		if(deviceIdSuffix==null) {
			deviceIdSuffix = computeDeviceId();
		}
		return getString("LocalHotspotName", AppContext.isPhoneCanReadApSettings() ? "musician" + deviceIdSuffix :"");
	}
	public void setLocalHotspotName(String localHotspotName){
		putString("LocalHotspotName", localHotspotName);
	}
	
	public String getLocalHotspotPassword() {
		// The default password follows the same AppContext check as the default name, and is empty
		// when that check fails.
		return getString("LocalHotspotPassword", AppContext.isPhoneCanReadApSettings() ? "11111111" : "");
	}
	public void setLocalHotspotPassword(String localHotspotPassword){
		putString("LocalHotspotPassword", localHotspotPassword);
	}
	
	@Override
	public String getPreferenceName() {
		return "setting";
	}
	
	/**
	 * Cache for computeDeviceId, filled lazily by getLocalHotspotName.
	 */
	public String deviceIdSuffix;
	// Six hex digits identifying this phone, used in the default hotspot name
	@SuppressLint("MissingPermission")
	public final String computeDeviceId()
	{
		String imei = "";
		String simSerialNumber = "";
		String androidId = "";
		// Below API 29 the ID is mixed from telephony identifiers and ANDROID_ID; from API 29 on
		// only ANDROID_ID is read.
		if (Build.VERSION.SDK_INT < 29) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// The "" + prefix turns a null return into the text "null", so the hashCode calls
				// below never see null.
				imei = ""+tm.getDeviceId();
				simSerialNumber = ""+tm.getSimSerialNumber();
				androidId = ""+ Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch(Exception e) {
				// If telephony access throws, IMEI and SIM serial reset to empty, and androidId
				// keeps whatever was read before the throw.
				simSerialNumber = "";
				imei = "";
			}
			// Takes the low byte of each hash and packs them into 24 bits, ANDROID_ID in bits
			// 16–23, IMEI in 8–15 and SIM serial in 0–7. For example, low bytes 0x12, 0x34 and
			// 0x56 give 0x123456, which formats as "123456". The masks keep each part
			// non-negative, and %06x zero-pads, so the result is always six hex digits.
			long longId = ((androidId.hashCode() & 0x000000FF) << 16) | ((imei.hashCode() & 0x000000FF) << 8) | (simSerialNumber.hashCode() & 0x000000FF);
			return String.format("%06x", longId);
		} else {
			androidId = Settings.System.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Keeps the last six characters, so "0123456789abcdef" gives "abcdef". An ID of six
			// characters or fewer, or null, is returned unchanged.
			if(androidId!=null&&androidId.length()>6) {
				return androidId.substring(androidId.length()-6);
			} else {
				return androidId;
			}
		}
	}

	@Override
	public void init(Context context) {
		// The store's own init runs first, then the Gson used by every JSON list getter and setter
		// is created.
		super.init(context);
		gson = new Gson();
	}

	/**
	 * Same fallback as the order lists, except the empty object gets its eqs list set instead of
	 * list.
	 */
	public EqSaveValueList getEqOem1() {
		EqSaveValueList eqSaveValueList = null;
		try {
			String json = getString("EqOem1", "");
			eqSaveValueList = gson.fromJson(json, EqSaveValueList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(eqSaveValueList==null) {
			eqSaveValueList = new EqSaveValueList();
			eqSaveValueList.setEqs(new ArrayList<>());
		}
		return eqSaveValueList;
	}

	public void setEqOem1(EqSaveValueList eqSaveValueList) {
		putString("EqOem1", gson.toJson(eqSaveValueList));
	}

	/**
	 * Same as getEqOem1, under the EqOem2 key.
	 */
	public EqSaveValueList getEqOem2() {
		EqSaveValueList eqSaveValueList = null;
		try {
			String json = getString("EqOem2", "");
			eqSaveValueList = gson.fromJson(json, EqSaveValueList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(eqSaveValueList==null) {
			eqSaveValueList = new EqSaveValueList();
			eqSaveValueList.setEqs(new ArrayList<>());
		}
		return eqSaveValueList;
	}

	public void setEqOem2(EqSaveValueList eqSaveValueList) {
		putString("EqOem2", gson.toJson(eqSaveValueList));
	}

	/**
	 * Same as getEqOem1, under the EqSelfDefine key.
	 */
	public EqSaveValueList getEqSelfDefine() {
		EqSaveValueList eqSaveValueList = null;
		try {
			String json = getString("EqSelfDefine", "");
			eqSaveValueList = gson.fromJson(json, EqSaveValueList.class);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		if(eqSaveValueList==null) {
			eqSaveValueList = new EqSaveValueList();
			eqSaveValueList.setEqs(new ArrayList<>());
		}
		return eqSaveValueList;
	}

	public void setEqSelfDefine(EqSaveValueList eqSaveValueList) {
		putString("EqSelfDefine", gson.toJson(eqSaveValueList));
	}

    /**
     * Same as getEqOem1, under the EqSelfDefine2 key.
     */
    public EqSaveValueList getEqSelfDefine2() {
        EqSaveValueList eqSaveValueList = null;
        try {
            String json = getString("EqSelfDefine2", "");
            eqSaveValueList = gson.fromJson(json, EqSaveValueList.class);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        if(eqSaveValueList==null) {
            eqSaveValueList = new EqSaveValueList();
            eqSaveValueList.setEqs(new ArrayList<>());
        }
        return eqSaveValueList;
    }

    public void setEqSelfDefine2(EqSaveValueList eqSaveValueList) {
        putString("EqSelfDefine2", gson.toJson(eqSaveValueList));
    }

	/**
	 * Same parse-or-empty behaviour as getWifiPasswords, under the FirstConfigNetwork key.
	 */
	public JSONObject getFirstConfigNetwork() {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(getString("FirstConfigNetwork", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	public void setFirstConfigNetwork(JSONObject firstConfigNetwork) {
		// A null argument throws NullPointerException on toString before anything is written.
		putString("FirstConfigNetwork", firstConfigNetwork.toString());
	}
	
}
