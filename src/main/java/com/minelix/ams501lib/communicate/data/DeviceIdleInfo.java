/*
 * Decodes the device's idle-time event notifications, one key/value pair per parse call. Each
 * recognised key updates its own field and records which event it was in type, so type tells which
 * field the latest call changed. Fields are not reset between calls. An instance therefore holds
 * the latest value of every event it has seen, while type names only the most recent one. The
 * three nested enums turn status words into constants, falling back to none for words they do not
 * know.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueParser;

import java.io.Serializable;

public class DeviceIdleInfo implements Serializable{
	private static final String TAG = "DeviceIdleInfo";
	
	
	/**
	 * Event kinds, one per key handled by parse; none means the last key was not recognised.
	 */
	public enum TYPE{
		none,
		TYPE_LineinPlay,		// 可能是0,1;
		TYPE_LineinMode,
		TYPE_Upgrade,			// 升级 
		TYPE_UpgradeProgress,	// 升级进度;
		TYPE_UsbInsert,
		TYPE_UsbPop,
		TYPE_PowerDown,
		TYPE_PairMode,
		TYPE_FactoryReset,
		TYPE_PhoneCall,
		TYPE_CanbusUpgrade,
		TYPE_CanbusUpgradeProgress,
		TYPE_DispInsert,
		TYPE_DispUpgrade,
		TYPE_DispUpgradeProgress,
		TYPE_DspSwitchMode,
		TYPE_DspInsert,
		TYPE_DspMode,
		TYPE_BtConnected,
		TYPE_MediaConfigChanged,
		TYPE_EnableDspSubwooferVolume,  // DSP是否提供了DSP Subwoofer声道
		TYPE_DspSubwooferVolumeChanged, // DSP Subwoofer声道改变
		TYPE_DspHasSubwooferVolume,     // DSP是否有Subwoofer声道
		TYPE_DspSubwooferVolumeMin,
		TYPE_DspSubwooferVolumeMax
	}
	
	public enum CANBUS_UPGRADE
	{
		normal,
		newest,
		ok,
		busy,
		failed,
		lostapp,
		none;
		
		/**
		 * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		 * null. Both map to none, so "Busy" in the wrong case yields none.
		 */
		public static CANBUS_UPGRADE tocmd(String v)
		{
			try{
				return valueOf(v);
			}
			catch(Exception e)
			{
				return none;
			}
		}
	}
	
	public enum UPGRADE
	{
		normal,
		newest,
		ok,
		busy,
		failed,
		none;
		
		/**
		 * Same fallback as CANBUS_UPGRADE.tocmd, but without the lostapp state.
		 */
		public static UPGRADE tocmd(String v)
		{
			try{
				return valueOf(v);
			}
			catch(Exception e)
			{
				return none;
			}
		}
	}
	public enum LINEIN_MODE
	{
		device,
		car,
		auto,
		aux,
		none;
		
		/**
		 * Unrecognised or null mode words yield none instead of throwing.
		 */
		public static LINEIN_MODE tocmd(String v)
		{
			try{
				return valueOf(v);
			}
			catch(Exception e)
			{
				return none;
			}
		}
	}
	
	public boolean lineinPlay;
	public LINEIN_MODE lineinMode;
	public UPGRADE upgrade;
	public String usbinsert;
	public String usbpop;
	public boolean powerdown;
	public boolean pairmode;
	public boolean factoryreset;
	public boolean phonecall;
	public boolean dspswitchmode;
	public boolean dspinsert;
	/**
	 * -1 until a dspmode pair arrives, and set back to -1 when that pair's value compares equal to
	 * null.
	 */
	public int dspmode = -1; 
	public CANBUS_UPGRADE canbusUpgrade;
	public int canbusUpgradeProgress;
	public boolean dispInsert;
	/**
	 * Display upgrades reuse the CANBUS_UPGRADE states, so they can also report lostapp.
	 */
	public CANBUS_UPGRADE dispUpgrade;
	public int upgradeProgress;
	public int dispUpgradeProgress;
	public boolean btConnected;
	public boolean mediaConfigChanged;
	public boolean enableDspSubwooferVolume; // DSP是否提供了DSP Subwoofer声道
	public boolean hasDspSubwooferVolume = false;
	public int dspSubwooferVolume; // DSP Subwoofer声道音量数值
	/**
	 * Defaults of 0 and 15 hold until dsp_min_sb_vol or dsp_max_sb_vol arrive.
	 */
	public int dspSubwooferVolumeMin = 0;
	public int dspSubwooferVolumeMax = 15;
	public TYPE type = TYPE.none;
	
	public boolean isValid()
	{
		return true;
	}
	
	public boolean parse(String idx, String value) {

		// The local type shadows the field and is copied into it only at the end. A null or empty
		// key therefore returns false and keeps the previous type.
		TYPE type = TYPE.none;
		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("lineinplay") == 0) {
			// Like the other on/off events, this flag is the result of comparing value with "1".
			lineinPlay = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_LineinPlay;
		}
		else if(idx.compareTo("lineinmode") == 0) {
			lineinMode = LINEIN_MODE.tocmd(value);
			type = TYPE.TYPE_LineinMode;
		}
		else if(idx.compareTo("upgrade") == 0){
			upgrade = UPGRADE.tocmd(value);
			type = TYPE.TYPE_Upgrade;
		}
		else if(idx.compareTo("ams_upgrade_progress") == 0) {
			upgradeProgress = ValueParser.parseInt(value);
			type = TYPE.TYPE_UpgradeProgress;
		}
		else if(idx.compareTo("usbinsert") == 0) {
			// usbinsert keeps the raw value string rather than a flag.
			usbinsert = value;
			type = TYPE.TYPE_UsbInsert;
		}
		else if(idx.compareTo("usbpop") == 0) {
			usbpop = value;
			type = TYPE.TYPE_UsbPop;
		}
		else if(idx.compareTo("powerdown") == 0) {
			powerdown = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_PowerDown;
		}
		else if(idx.compareTo("pairmode") == 0) {
			pairmode = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_PairMode;
		}
		else if(idx.compareTo("factoryreset") == 0) {
			factoryreset = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_FactoryReset;
		}
		else if(idx.compareTo("phonecall") == 0) {
			phonecall = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_PhoneCall;
		}
		else if(idx.compareTo("can_upgrade") == 0){
			canbusUpgrade = CANBUS_UPGRADE.tocmd(value);
			type = TYPE.TYPE_CanbusUpgrade;
		}
		else if(idx.compareTo("can_upgrade_progress") == 0) {
			canbusUpgradeProgress = ValueParser.parseInt(value);
			type = TYPE.TYPE_CanbusUpgradeProgress;
		}
		else if(idx.compareTo("displayinsert") == 0) {
			dispInsert = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_DispInsert;
		}
		else if(idx.compareTo("display_upgrade") == 0){
			dispUpgrade = CANBUS_UPGRADE.tocmd(value);
			type = TYPE.TYPE_DispUpgrade;
		}
		else if(idx.compareTo("display_upgrade_progress") == 0) {
			dispUpgradeProgress = ValueParser.parseInt(value);
			type = TYPE.TYPE_DispUpgradeProgress;
		}
		else if(idx.compareTo("dspswitchmode") == 0){
			dspswitchmode = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_DspSwitchMode;
		}
		else if(idx.compareTo("dspinsert") == 0) {
			dspinsert = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_DspInsert;
		}
		else if(idx.compareTo("dspmode") == 0){
			dspmode = StringUtils.isEqual(value, null)?-1:ValueParser.parseInt(value);
			type = TYPE.TYPE_DspMode;
		}
		else if(idx.compareTo("bt_connect") == 0){
			btConnected = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_BtConnected;
		} else if(idx.compareTo("media_config_changed") == 0) {
			mediaConfigChanged = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_MediaConfigChanged;
		} else if(idx.compareTo("use_dsp_sb_vol") == 0) {
			enableDspSubwooferVolume = StringUtils.isEqual(value, "1");
			type = TYPE.TYPE_EnableDspSubwooferVolume;
		} else if(idx.compareTo("dsp_sb_vol") == 0) {
			dspSubwooferVolume = ValueParser.parseInt(value);
			type = TYPE.TYPE_DspSubwooferVolumeChanged;
		} 	 else if(idx.compareTo("exist_dsp_sb_vol") == 0) {
			// Unlike the other flags, this one goes through ValueParser.parseBoolean rather than a
			// comparison with "1".
			hasDspSubwooferVolume = ValueParser.parseBoolean(value);
			type = TYPE.TYPE_DspHasSubwooferVolume;
		} else if(idx.compareTo("dsp_min_sb_vol") == 0) {
			dspSubwooferVolumeMin = ValueParser.parseInt(value);
			type = TYPE.TYPE_DspSubwooferVolumeMin;
		} else if(idx.compareTo("dsp_max_sb_vol") == 0) {
			dspSubwooferVolumeMax = ValueParser.parseInt(value);
			type = TYPE.TYPE_DspSubwooferVolumeMax;
		}
		else 
		{
			// Unknown keys still return true, but type becomes none, so toString then gives an
			// empty string.
			type = TYPE.none;
		}
		this.type = type;
		return true;
	}
	
	/**
	 * Only six event types have a text form. Every other type, including all progress and DSP
	 * events, prints as an empty string.
	 */
	public String toString()
	{
		switch(type)
		{
		case TYPE_LineinPlay:
			return "lineinPlay="+lineinPlay;
		case TYPE_LineinMode:
			return "lineinMode="+lineinMode;
		case TYPE_Upgrade:
			return "upgrade="+upgrade;
		case TYPE_UsbInsert:
			return "usbinsert="+usbinsert;
		case TYPE_UsbPop:
			return "usbpop="+usbpop;		
		case TYPE_PhoneCall:
			return "phonecall="+phonecall;
		default:
			return "";
		}			
	}
}
