/*
 * Holds the device's feature and volume capabilities, starting from built-in defaults that each
 * recognised key overwrites one pair at a time. Keys are matched exactly and case-sensitively.
 * Unmatched keys are skipped and parse still returns true, so only a null or empty key returns
 * false. isValid turns true only once VOLUME_LEVEL_MAX has been parsed, so a reply without that
 * key leaves the object invalid even if other fields changed.
 */
package com.minelix.ams501lib.communicate.data;

import com.minelix.library.util.ValueParser;

import java.io.Serializable;

public class DeviceConfig implements Serializable
{
	private static final String TAG = "DeviceConfig";

	/**
	 * Set solely by the VOLUME_LEVEL_MAX branch of parse.
	 */
	public boolean isValueSetted = false;
	public boolean hasNoSignalTime = false;
	/**
	 * Defaults of 2 and 20 hold until the device sends NoSignalTimeMin or NoSignalTimeMax.
	 */
	public int noSignalTimeMin = 2;
	public int noSignalTimeMax = 20;
	public boolean hasLineinMode = true;
	public boolean hasLineinModeAux = false;// AUX模式默认没有定义
	public boolean hasLineinModeAuto = true;
	public boolean hasEq = true;
	public boolean showEqSwitchButton = false;
	public boolean hasSpdif = false;
	public boolean hasDop = false;
	public boolean hasSystemVolumeRegulate = false;
	public boolean hasMultiSystemVolumeRegulate = false;
	public boolean hasAmplifier = false;
	/**
	 * Defaults of 60 and 50 stay until VOLUME_LEVEL_MAX and VOLUME_LEVEL_DEFAULT arrive. The two
	 * keys are handled independently, so a reply may update one and keep the other's default.
	 */
	public int volumeLevelMax = 60;
	public int volumeLevelDefault = 50;
	public boolean hasCarPresetVolume = true;
	public boolean hasDsp = false;
	public boolean hasBluetooth = true;
	public boolean hasDspModeName = false;
	
	public boolean isValid()
	{
		return isValueSetted;
	}
	
	public boolean parse(String idx, String value)
	{
		if (idx == null || idx.isEmpty()){			
			return false;
		}
		if(idx.compareTo("HasNoSignalTime") == 0) {
			hasNoSignalTime = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("NoSignalTimeMin") == 0) {
			noSignalTimeMin = ValueParser.parseInt(value);
		} else if(idx.compareTo("NoSignalTimeMax") == 0) {
			noSignalTimeMax = ValueParser.parseInt(value);
		} else if(idx.compareTo("HasLineinMode") == 0) {
			hasLineinMode = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasLineinModeAux") == 0) {
			hasLineinModeAux = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasLineinModeAuto") == 0) {
			hasLineinModeAuto = ValueParser.parseBoolean(value);			
		} else if(idx.compareTo("HasEq") == 0) {
			hasEq = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("ShowEqSwitchButton") == 0) {
			showEqSwitchButton = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasSpdif") == 0) {
			hasSpdif = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasDop") == 0) {
			hasDop = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasSystemVolumeRegulate") == 0) {
			hasSystemVolumeRegulate = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasMultiSystemVolumeRegulate") == 0) {
			hasMultiSystemVolumeRegulate = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasAmplifier") == 0) {
			hasAmplifier = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("VOLUME_LEVEL_MAX") == 0) {
			// The flag is raised before the number is parsed, so it stays set even if
			// ValueParser.parseInt throws.
			isValueSetted = true;
			volumeLevelMax = ValueParser.parseInt(value);
		} else if(idx.compareTo("VOLUME_LEVEL_DEFAULT") == 0) {
			volumeLevelDefault = ValueParser.parseInt(value);
		} else if(idx.compareTo("HasCarPresetVolume") == 0) {
			hasCarPresetVolume = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasDsp") == 0) {
			hasDsp = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("HasBluetooth") == 0) {
			hasBluetooth = ValueParser.parseBoolean(value);
		} else if(idx.compareTo("dsp_mode_name_support") == 0) {
			hasDspModeName = ValueParser.parseBoolean(value);
		}
		return true;
	}
	public String toString()
	{
		// Reports only the two volume values.
		return "DeviceConfig[volumeLevelMax"+volumeLevelMax+",volumeLevelDefault"+volumeLevelDefault+",]";
	}
}
