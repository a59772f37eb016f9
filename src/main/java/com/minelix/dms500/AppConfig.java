/*
 * Keeps the app's settings as one shared object, where most values are read and written by key
 * through the inherited getValue and setValue, and each read names the default to return when the
 * key has no value. The connect address, port and play state are held only in fields and never
 * passed to setValue, so they reset whenever a new instance is built. Structured settings are
 * stored as text: JSON objects through toString and a fresh parse, and equalizer lists through
 * Gson. Each of those readers falls back to an empty object or an empty list when the text is
 * missing or cannot be parsed. A six-digit hex device code, made once in the constructor, is the
 * suffix of the default hotspot name.
 */
package com.minelix.dms500;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minelix.ams501.util.EqSaveValueList;
import com.minelix.dms500.mpc.Startup;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.file.AppConfigBase;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig extends AppConfigBase{
	private static final String TAG = "AppConfig";
	
	/**
	 * The single shared instance, created by the first getInstance call and held in this static
	 * field until release sets it back to null.
	 */
	protected static AppConfig	mAppConfig = null;
	/**
	 * Kept in memory only, so each new instance starts at the loopback address until
	 * setConnectToIp changes it.
	 */
	String mConnectToIp = "127.0.0.1";
	/**
	 * Copied from AppContext.mMpdPort when the instance is built, so a later change to that field
	 * does not reach an instance that already exists.
	 */
	int    mConnectToPort = AppContext.mMpdPort;
	/**
	 * Starts as MPD_STATE_UNKNOWN and, like the address and port, is never written through
	 * setValue.
	 */
	Status.PlayState mPlayState = Status.PlayState.MPD_STATE_UNKNOWN;
	/**
	 * Six hex digits from getMyIMEI, computed once in the constructor and read by
	 * getLocalHotspotName on every call.
	 */
	private String mStrUUID;
	/**
	 * One Gson instance, reused by every equalizer list reader and writer below.
	 */
	private Gson mGson = new Gson();
	
	public AppConfig(Context context) {
		super(context);
		mStrUUID = getMyIMEI();
	}
	
	/**
	 * The context is used only when no instance exists yet; while one exists, later calls return
	 * it and ignore their argument.
	 */
	public static AppConfig getInstance(Context context) {
		if(null == mAppConfig)
		{
			mAppConfig = new AppConfig(context);
		}
		return mAppConfig;
	}
	
	/**
	 * After this the next getInstance builds a new instance, which reads its keyed values again
	 * but starts the address, port and play state from their defaults.
	 */
	public static void release() {
		mAppConfig = null;
	}
	
	
	
	/**
	 * Gives the same result as getInstance with the same argument.
	 */
	public static AppConfig getAppConfig(Context context) {
		return getInstance(context);
	}
	
	@Override
	protected String getSaveFileName() {
		return "setting";
	}
	
	public String getConnectToIp(){
		return mConnectToIp;
	}
	public void setConnectToIp(String ip){
		mConnectToIp = ip;
	}
	
	public int getConnectToPort() {
		return mConnectToPort;
	}
	public void setConnectToPort(int port) {
		mConnectToPort  = port;
	}
	public int getConnectToTimeout() {
		// Falls back to 30 when no timeout has been saved.
		return getValue("ConnectToTimeout",30);
	}
	public void setConnectToTimeout(int timeout){
		setValue("ConnectToTimeout",timeout);
	}
	
	public int getVolume() {
		return getValue("Volume",0);
	}
	
	public void setVolume(int volume) {
		setValue("Volume",volume);
	}
	
	/**
	 * 	修改音频来源
	 */
	public void setInputSource(String src) {
		setValue("InputSource",src);
	}
	
	/**
	 * 	获取当前的音频来源.
	 */
	public String getInputSource() {
		// Returns the text "none", not an empty string, when no source has ever been set.
		return getValue("InputSource","none");
	}
		
	public void setSourceName(String name) {
		setValue("Sourcename",name);
	}
	
	public String getSourceName() {
		return getValue("Sourcename","");
	}
	
	
	/**
	 * The int and String overloads write different keys, Sourceimage and SourceimageUri, so
	 * setting one leaves the other's saved value in place.
	 */
	public void setSourceImage(int id) {
		setValue("Sourceimage",id);
	}
	
	public int getSourceImageID() {
		return getValue("Sourceimage",0);
	}
	
	public void setSourceImage(String uri) {
		setValue("SourceimageUri",uri);
	}
	
	public String getSourceImageUri() {
		return getValue("SourceimageUri","");
	}
	
	public void setTitleName(String name) {
		setValue("Titlename",name);
	}
	
	public String getTitleName() {
		return getValue("Titlename","");
	}
	
	public void setStartup(Startup.STARTUP startup)
	{
		// A null argument is ignored and the saved value stays as it was; otherwise the enum's
		// toString text is stored.
		if(startup!=null)
			setValue("Startup",startup.toString());
	}
	
	public Startup.STARTUP getStartup()
	{
		// Passes the saved text, or an empty string when none was saved, to STARTUP.tocmd, which
		// decides what an unsaved or unknown value becomes.
		return Startup.STARTUP.tocmd(getValue("Startup",""));
	}
	
	
	public void setTip(int onoff) {
		setValue("Tip",onoff);
	}

	public int getTip() {
		return getValue("Tip",0);
	}
	
	public Status.PlayState getPlayState() {
		return mPlayState;
	}
	public void setPlayState(Status.PlayState state) {
		mPlayState = state;
	}
	
	
	public void setPoweron(Status.Poweron poweron)
	{
		// As with setStartup, null leaves the saved value unchanged.
		if(poweron!=null)
			setValue("Poweron",poweron.toString());
	}
	
	public Status.Poweron getPoweron()
	{
		// An unsaved value reaches Poweron.toCMD as an empty string, and toCMD decides the result.
		return Status.Poweron.toCMD(getValue("Poweron",""));
	}
	
	
	public void setNetwork_Last(String path) {
		setValue("network_last",path);
	}
	public String getNetwork_Last() {
		return getValue("network_last","");
	}
	
	public void setWifiPasswords(JSONObject json)
	{
		// The object is saved as its JSON text at this moment, so later changes to it are not
		// saved until this is called again.
		setValue("WifiPasswords", json.toString());
	}
	
	public JSONObject getWifiPasswords() {
		JSONObject json;
		try {
			// With nothing saved this is the empty string, which org.json rejects with a
			// JSONException, so the first read prints a stack trace and returns an empty object;
			// text that is not a JSON object ends the same way.
			String str = getValue("WifiPasswords", "");
			// A new object is parsed on each call, so edits to the result reach storage only
			// through setWifiPasswords.
			json = new JSONObject(str);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
	
	public void setIsUseWifi(boolean isUseWifi) {
		setValue("IsUseWifi", isUseWifi);
	}

	public boolean getIsUseWifi() {
		return getValue("IsUseWifi", false);
	}
	
	public String getConnectSN()
	{
		return getValue("ConnectSN", "");
	}
	
	public void setConnectSN(String sn)
	{
		setValue("ConnectSN", sn);
	}
	
	public String getConnectName()
	{
		return getValue("NAME", "");
	}
	
	public void setConnectName(String name)
	{
		setValue("NAME", name);
	}
	
	
	/**
	 	设定时间显示模式
	 */
	public  void setTimeShowType(boolean type){
		setValue("Timeshowtype",type);
	}
	
	/**
	 	获取时间显示模式
	 */
	public boolean getTimeShowType(){
		return getValue("Timeshowtype",false);
	}
	
	
	public void setCurrentSongPos(int Pos)
	{
		setValue("CurrentSongPos",Pos);
	}
	
	public int getCurrentSongPos()
	{
		return getValue("CurrentSongPos", 0);
	}
	
	/**
	 * 	本机为热点时创建的热点名称.
	 */
	public String getLocalHotspotName(){
		// The default is built on each call and not saved; for example, a device code of 1a2b3c
		// gives "musician1a2b3c", and any name stored through setLocalHotspotName replaces it.
		return getValue("LocalHotspotName","musician"+mStrUUID);		
	}
	
	public void setLocalHotspotName(String name){
		setValue("LocalHotspotName", name);
	}
	
	/**
	 * 	本机为热点时创建的密码.
	 */
	public String getLocalHotspotPassword(){
		// When no password is saved yet, a random one is made for this device and saved, so it
		// stays the same on later calls. It is longer than the minimum WPA2 passphrase length.
		String password = getValue("LocalHotspotPassword","");
		// An empty saved value counts as unset, so storing "" through setLocalHotspotPassword
		// makes the next read create and save a new password.
		if (password.isEmpty()) {
			password = newHotspotPassword();
			setValue("LocalHotspotPassword", password);
		}
		return password;
	}
	
	/**
	 * Draws each of the 12 characters on its own from the alphabet with SecureRandom, and nextInt
	 * gives every one of the 56 characters the same chance at each place.
	 */
	private static String newHotspotPassword() {
		final String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
	
	public void setLocalHotspotPassword(String name){
		setValue("LocalHotspotPassword", name);
	}
		
	/**
	 *	 由设备号、SIM卡序列号和 ANDROID_ID 生成的 6 位十六进制标识.
	 */
	private String getMyIMEI() {
		// Each of the three texts adds only the low byte of its hashCode, so there are just
		// 16,777,216 possible codes and two devices can end up with the same one.
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    String tmDevice, tmSIM, ANDROID_ID;
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never see null.
        tmDevice = "" + telephonyManager.getDeviceId();
        tmSIM = "" + telephonyManager.getSimSerialNumber();
        ANDROID_ID = "" + Settings.Secure.getString(mContext.getContentResolver(),  Settings.Secure.ANDROID_ID);
        // The mask is applied after widening to long, so a negative hash still gives 0 to 255.
        // ANDROID_ID fills bits 16 to 23, the device id bits 8 to 15, and the SIM serial bits 0 to
        // 7; for example, low bytes 0x12, 0x34 and 0x56 give 0x123456.
        long deviceid = ((long)ANDROID_ID.hashCode()&0xFF) << 16 | ((long)tmDevice.hashCode()&0xFF) << 8 | ((long)tmSIM.hashCode()&0xFF);
        // %06x pads with leading zeros, and the value cannot go above 0xffffff, so the result is
        // always six lower-case hex digits; for example, 0xab12 becomes "00ab12".
        return String.format("%06x",deviceid);
	}
	
	public boolean getNoLongerShowLegal(){
		return getValue("NoLongerShowLegal", false);
	}
	
	public void setNoLongerShowLegal(boolean show){
		setValue("NoLongerShowLegal", show);
	}
	
	public void setPairedDevices(JSONObject json)
	{
		setValue("PairedDevices", json.toString());
	}
	
	public JSONObject getPairedDevices() {
		JSONObject json;
		try {
			String str = getValue("PairedDevices", "");
			// Handled like getWifiPasswords: an empty or unparsable saved text gives a new empty
			// object after a printed stack trace.
			json = new JSONObject(str);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
	
	public void setFirstConfigNetwork(JSONObject json)
	{
		setValue("FirstConfigNetwork", json.toString());
	}
	
	public JSONObject getFirstConfigNetwork() {
		JSONObject json;
		try {
			String str = getValue("FirstConfigNetwork", "");
			// Handled the same way, so callers always get an object, never null.
			json = new JSONObject(str);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
	
	public boolean getAudioSwitchButton(){
		// Unlike the other flags here, this one reads as true when nothing has been saved.
		return getValue("AudioSwitchButton", true);
	}
	
	public void setAudioSwitchButton(boolean show){
		setValue("AudioSwitchButton", show);
	}
	
	public String getLastConnectDeviceMac()
	{
		return getValue("LastConnectDeviceMac", "");
	}
	
	public void setLastConnectDeviceMac(String mac)
	{
		setValue("LastConnectDeviceMac", mac);
	}
	
	public boolean getIsLastPhoneAsAp()
	{
		return getValue("IsLastPhoneAsAp", false);
	}
	
	public void setIsLastPhoneAsAp(boolean isAp)
	{
		setValue("IsLastPhoneAsAp", isAp);
	}
	

	public boolean getIsLastPhoneConnectWifi()
	{
		return getValue("IsLastPhoneConnectWifi", false);
	}
	
	public void setIsLastPhoneConnectWifi(boolean isConnectWifi)
	{
		setValue("IsLastPhoneConnectWifi", isConnectWifi);
	}
	
	public String getLastPhoneConnectWifiName()
	{
		return getValue("LastPhoneConnectWifiName", "");
	}
	
	public void setLastPhoneConnectWifiName(String name)
	{
		setValue("LastPhoneConnectWifiName", name);
	}
	
	public String getLastPhoneConnectWifiPassword()
	{
		return getValue("LastPhoneConnectWifiPassword", "");
	}
	
	public void setLastPhoneConnectWifiPassword(String name)
	{
		setValue("LastPhoneConnectWifiPassword", name);
	}
	
	public int getLocalProvinceCode()
	{
		return getValue("LocalProvinceCode", 0);
	}
	
	public void setLocalProvinceCode(int code)
	{
		setValue("LocalProvinceCode", code);
	}
	
	public long getLocalProvinceCodeUpdateTime()
	{
		// The cast passes the default as a long, matching the long that
		// setLocalProvinceCodeUpdateTime stores; an unsaved time reads as 0.
		return getValue("LocalProvinceCodeUpdateTime", (long) 0);
	}
	
	public void setLocalProvinceCodeUpdateTime(long time)
	{
		setValue("LocalProvinceCodeUpdateTime", time);
	}

	public long getXiamiArtistUpdateTime()
	{
		// Reads 0 until a time has been saved, the same as the province code time.
		return getValue("XiamiArtistUpdateTime", (long) 0);
	}
	
	public void setXiamiArtistUpdateTime(long time)
	{
		setValue("XiamiArtistUpdateTime", time);
	}
	
	public int getXiamiTotalChineseM()
	{
		// Each language and letter pair from here on keeps a total that defaults to 0 and a page
		// that defaults to 1, each under its own key, so no counter changes another.
		return getValue("XiamiTotalChineseM", 0);
	}
	
	public void setXiamiTotalChineseM(int total)
	{
		setValue("XiamiTotalChineseM", total);
	}
	
	public int getXiamiPageChineseM()
	{
		// Pages start at 1, not 0, when nothing has been saved.
		return getValue("XiamiPageChineseM", 1);
	}
	
	public void setXiamiPageChineseM(int total)
	{
		setValue("XiamiPageChineseM", total);
	}
	
	public int getXiamiTotalChineseF()
	{
		return getValue("XiamiTotalChineseF", 0);
	}
	
	public void setXiamiTotalChineseF(int total)
	{
		setValue("XiamiTotalChineseF", total);
	}
	
	public int getXiamiPageChineseF()
	{
		return getValue("XiamiPageChineseF", 1);
	}
	
	public void setXiamiPageChineseF(int total)
	{
		setValue("XiamiPageChineseF", total);
	}
	

	public int getXiamiTotalChineseB()
	{
		return getValue("XiamiTotalChineseB", 0);
	}
	
	public void setXiamiTotalChineseB(int total)
	{
		setValue("XiamiTotalChineseB", total);
	}
	
	public int getXiamiPageChineseB()
	{
		return getValue("XiamiPageChineseB", 1);
	}
	
	public void setXiamiPageChineseB(int total)
	{
		setValue("XiamiPageChineseB", total);
	}
	
	public int getXiamiTotalEnglishM()
	{
		return getValue("XiamiTotalEnglishM", 0);
	}
	
	public void setXiamiTotalEnglishM(int total)
	{
		setValue("XiamiTotalEnglishM", total);
	}
	
	public int getXiamiPageEnglishM()
	{
		return getValue("XiamiPageEnglishM", 1);
	}
	
	public void setXiamiPageEnglishM(int total)
	{
		setValue("XiamiPageEnglishM", total);
	}
	
	public int getXiamiTotalEnglishF()
	{
		return getValue("XiamiTotalEnglishF", 0);
	}
	
	public void setXiamiTotalEnglishF(int total)
	{
		setValue("XiamiTotalEnglishF", total);
	}
	
	public int getXiamiPageEnglishF()
	{
		return getValue("XiamiPageEnglishF", 1);
	}
	
	public void setXiamiPageEnglishF(int total)
	{
		setValue("XiamiPageEnglishF", total);
	}
	
	public int getXiamiTotalEnglishB()
	{
		return getValue("XiamiTotalEnglishB", 0);
	}
	
	public void setXiamiTotalEnglishB(int total)
	{
		setValue("XiamiTotalEnglishB", total);
	}
	
	public int getXiamiPageEnglishB()
	{
		return getValue("XiamiPageEnglishB", 1);
	}
	
	public void setXiamiPageEnglishB(int total)
	{
		setValue("XiamiPageEnglishB", total);
	}
	
	public int getXiamiTotalJapaneseM()
	{
		return getValue("XiamiTotalJapaneseM", 0);
	}
	
	public void setXiamiTotalJapaneseM(int total)
	{
		setValue("XiamiTotalJapaneseM", total);
	}
	
	public int getXiamiPageJapaneseM()
	{
		return getValue("XiamiPageJapaneseM", 1);
	}
	
	public void setXiamiPageJapaneseM(int total)
	{
		setValue("XiamiPageJapaneseM", total);
	}
	
	public int getXiamiTotalJapaneseF()
	{
		return getValue("XiamiTotalJapaneseF", 0);
	}
	
	public void setXiamiTotalJapaneseF(int total)
	{
		setValue("XiamiTotalJapaneseF", total);
	}
	
	public int getXiamiPageJapaneseF()
	{
		return getValue("XiamiPageJapaneseF", 1);
	}
	
	public void setXiamiPageJapaneseF(int total)
	{
		setValue("XiamiPageJapaneseF", total);
	}
	
	public int getXiamiTotalJapaneseB()
	{
		return getValue("XiamiTotalJapaneseB", 0);
	}
	
	public void setXiamiTotalJapaneseB(int total)
	{
		setValue("XiamiTotalJapaneseB", total);
	}
	
	public int getXiamiPageJapaneseB()
	{
		return getValue("XiamiPageJapaneseB", 1);
	}
	
	public void setXiamiPageJapaneseB(int total)
	{
		setValue("XiamiPageJapaneseB", total);
	}
	
	public int getXiamiTotalKoreaM()
	{
		return getValue("XiamiTotalKoreaM", 0);
	}
	
	public void setXiamiTotalKoreaM(int total)
	{
		setValue("XiamiTotalKoreaM", total);
	}
	
	public int getXiamiPageKoreaM()
	{
		return getValue("XiamiPageKoreaM", 1);
	}
	
	public void setXiamiPageKoreaM(int total)
	{
		setValue("XiamiPageKoreaM", total);
	}
	
	public int getXiamiTotalKoreaF()
	{
		return getValue("XiamiTotalKoreaF", 0);
	}
	
	public void setXiamiTotalKoreaF(int total)
	{
		setValue("XiamiTotalKoreaF", total);
	}
	
	public int getXiamiPageKoreaF()
	{
		return getValue("XiamiPageKoreaF", 1);
	}
	
	public void setXiamiPageKoreaF(int total)
	{
		setValue("XiamiPageKoreaF", total);
	}
	
	public int getXiamiTotalKoreaB()
	{
		return getValue("XiamiTotalKoreaB", 0);
	}
	
	public void setXiamiTotalKoreaB(int total)
	{
		setValue("XiamiTotalKoreaB", total);
	}
	
	public int getXiamiPageKoreaB()
	{
		return getValue("XiamiPageKoreaB", 1);
	}
	
	public void setXiamiPageKoreaB(int total)
	{
		setValue("XiamiPageKoreaB", total);
	}
	
	public void setEqSelfDefine(EqSaveValueList list)
	{
		// The whole list is written as one Gson JSON text under the EqSelfDefine key.
		setValue("EqSelfDefine", mGson.toJson(list));
	}
	
	public EqSaveValueList getEqSelfDefine()
	{
		EqSaveValueList list = null;
		try {
			String str = getValue("EqSelfDefine", "");
			// Gson returns null for the empty text read when nothing is saved, and it throws for
			// malformed text, which is caught and printed; both cases reach the null check below.
			list = mGson.fromJson(str, EqSaveValueList.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Ensures callers get a non-null list whose eqs is set to a new empty ArrayList, so they
		// need no null checks of their own.
		if (null == list)
		{
			list = new EqSaveValueList();
			list.setEqs(new ArrayList<>());
		}
		return list;
	}
	
	public void setEqSelfDefine2(EqSaveValueList list)
	{
		setValue("EqSelfDefine2", mGson.toJson(list));
	}
	
	public EqSaveValueList getEqSelfDefine2()
	{
		EqSaveValueList list = null;
		try {
			String str = getValue("EqSelfDefine2", "");
			// Same parse and fallback as getEqSelfDefine, but under the EqSelfDefine2 key.
			list = mGson.fromJson(str, EqSaveValueList.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (null == list)
		{
			list = new EqSaveValueList();
			list.setEqs(new ArrayList<>());
		}
		return list;
	}
	
	public void setEqOem1(EqSaveValueList list)
	{
		setValue("EqOem1", mGson.toJson(list));
	}
	
	public EqSaveValueList getEqOem1()
	{
		EqSaveValueList list = null;
		try {
			String str = getValue("EqOem1", "");
			// Same parse and fallback, under the EqOem1 key.
			list = mGson.fromJson(str, EqSaveValueList.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (null == list)
		{
			list = new EqSaveValueList();
			list.setEqs(new ArrayList<>());
		}
		return list;
	}
	
	public void setEqOem2(EqSaveValueList list)
	{
		setValue("EqOem2", mGson.toJson(list));
	}
	
	public EqSaveValueList getEqOem2()
	{
		EqSaveValueList list = null;
		try {
			String str = getValue("EqOem2", "");
			// Same parse and fallback, under the EqOem2 key.
			list = mGson.fromJson(str, EqSaveValueList.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (null == list)
		{
			list = new EqSaveValueList();
			list.setEqs(new ArrayList<>());
		}
		return list;
	}
	

	public String getLineinMode(){
		return getValue("LineinMode", "");
	}
	
	public void setLineinMode(String name){
		setValue("LineinMode", name);
	}
	
	public boolean getIsScreenWakeLock(){
		return getValue("IsScreenWakeLock", false);
	}
	
	public void setIsScreenWakeLock(boolean lock){
		setValue("IsScreenWakeLock", lock);
	}
	
	public boolean getIsConnectDeviceEver()
	{
		return getValue("IsConnectDeviceEver", false);
	}
	
	public void setIsConnectDeviceEver(boolean isConnectDeviceEver)
	{
		setValue("IsConnectDeviceEver", isConnectDeviceEver);
	}
	

}
