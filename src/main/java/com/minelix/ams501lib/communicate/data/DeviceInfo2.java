/*
 * Collects device identity and version details from key/value pairs, one parse call per pair. Each
 * known key stores its raw string or a ValueParser integer. softwareversion is split into numbers
 * by hand, while the CAN and display versions go through Version. The class does not extend
 * DeviceResultInfo, so a result key is ignored like any unknown key.
 */
package com.minelix.ams501lib.communicate.data;

import com.quaronia.library.util.Version;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueParser;

import java.io.Serializable;

public class DeviceInfo2 implements Serializable {
	private static final String TAG = "DeviceInfo2";

	/**
	 * Set only by the softwareversion key, so isValid reports that this key arrived even when its
	 * value could not be split into numbers.
	 */
	public boolean isValueSetted = false;

	public String productname;
	public String airplay;
	public String hardwareversion;
	public String kernelversion;
	public int hardwaretype;
	public String softwareversion;
	/**
	 * Filled from softwareversion by parse; a failed split resets all three to 0 together, so they
	 * never mix parts from different strings.
	 */
	public int softwareVersionH;
	public int softwareVersionM;
	public int softwareVersionL;
	/**
	 * Starts at 0.0.0, and the minAndroid key updates this same instance in place through
	 * fromString.
	 */
	public Version minAndroidVersion = new Version(0, 0, 0);

	/**
	 * True when the middle part is even, so "2.4.1" gives true and "2.3" false; it is also true
	 * before softwareversion arrives or after a failed split, since the part is then 0.
	 */
	public boolean isTestInternal() {
		return ((softwareVersionM % 2) == 0);
	}

	public String serialnumber;
	public String macaddr;
	public String hostname;
	public String hotspot;
	public String wlan0ip;
	public String devicename;
	public String upnp;
	public String companyname;
	public String strErrorMessage = "";

	public boolean hasBluetooth = false;
	public String bluetoothSoftwareVersion = null;

	public int canCartype;
	public int canSubCartype;
	public String canSoftwareVersion;
	public int canSoftwareVersionH;
	public int canSoftwareVersionL;
	public String canHardwareVersion;
	public int canHardwareVersionH;
	public int canHardwareVersionL;
	public String canCompileDate;

	public int dispCartype;
	public int dispSubCartype;
	public String dispSoftwareVersion;
	public int dispSoftwareVersionH;
	public int dispSoftwareVersionL;
	public String dispHardwareVersion;
	public int dispHardwareVersionH;
	public int dispHardwareVersionL;
	public String dispCompileDate;

	public String getErrorMessage() {
		return strErrorMessage;
	}

	public boolean isValid() {
		return isValueSetted;
	}
	
	/**
	 * Returns false only for a null or empty key, and true for every other key whether known or
	 * not. Matching is exact and case-sensitive.
	 */
	public boolean parse(String key, String value) {
		if (null==key || key.isEmpty()) {
			return false;
		}

		if (key.compareTo("companyname") == 0) {
			companyname = value;
		} else if (key.compareTo("productname") == 0) {
			productname = value;
		} else if (key.compareTo("hardwareversion") == 0) {
			hardwareversion = value;
		} else if (key.compareTo("kernelversion") == 0) {
			kernelversion = value;
		} else if (key.compareTo("hardwaretype") == 0) {
			hardwaretype = ValueParser.parseInt(value);
		} else if (key.compareTo("softwareversion") == 0) {
			softwareversion = value;
			isValueSetted = true;

			// Accepts "H.M.L", "H.M" or "H"; missing parts become 0
			try {
				// For "3.12.5" the dots are at 1 and 4, giving H=3, M=12 and L=5; "3.12" takes the
				// inner else branch, giving M=12 and L=0.
				int firstDot = softwareversion.indexOf(".");
				if (firstDot != -1) {
					softwareVersionH = Integer.parseInt(softwareversion.substring(0, firstDot));
					int seconDot = softwareversion.indexOf(".", firstDot + 1);
					if (seconDot != -1) {
						softwareVersionM = Integer.parseInt(softwareversion.substring(firstDot + 1, seconDot));
						softwareVersionL = Integer.parseInt(softwareversion.substring(seconDot + 1, softwareversion.length()));
					} else {
						softwareVersionM = Integer.parseInt(softwareversion.substring(firstDot + 1, softwareversion.length()));
						softwareVersionL = 0;
					}
				} else {
					softwareVersionH = Integer.parseInt(softwareversion);
					softwareVersionM =0;
					softwareVersionL = 0;
				}
			} catch (Exception e) {
				softwareVersionH = 0;
				softwareVersionM = 0;
				softwareVersionL = 0;
			}

			return true;
		} else if (key.compareTo("minAndroid") == 0) {
			minAndroidVersion.fromString(value);
		} else if (key.compareTo("serialnumber") == 0) {
			serialnumber = value;
		} else if (key.compareTo("macaddr") == 0) {
			macaddr = value;
		} else if (key.compareTo("hostname") == 0) {
			hostname = value;
		} else if (key.compareTo("hotspot") == 0) {
			hotspot = value;
		} else if (key.compareTo("wlan0ip") == 0) {
			wlan0ip = value;
		} else if (key.compareTo("devicename") == 0) {
			devicename = value;
		} else if (key.compareTo("upnp") == 0) {
			upnp = value;
		} else if (key.compareTo("airplay") == 0) {
			airplay = value;
		} else if (key.compareTo("can_car") == 0) {
			canCartype = ValueParser.parseInt(value);
		} else if (key.compareTo("can_subtype") == 0) {
			canSubCartype = ValueParser.parseInt(value);
		} else if (key.compareTo("can_softwareversion") == 0) {
			canSoftwareVersion = value;

			Version version;
			version = new Version(canSoftwareVersion);
			canSoftwareVersionH = version.mVersionH;
			// The low field takes mVersionM, the Version's middle component, and the display
			// versions below do the same.
			canSoftwareVersionL = version.mVersionM;
		} else if (key.compareTo("can_hardwareversion") == 0) {
			canHardwareVersion = value;

			Version version;
			version = new Version(canHardwareVersion);
			canHardwareVersionH = version.mVersionH;
			canHardwareVersionL = version.mVersionM;
		} else if (key.compareTo("can_compiledate") == 0) {
			canCompileDate = value;
		} else if (key.compareTo("display_car_type") == 0) {
			dispCartype = ValueParser.parseInt(value);
		} else if (key.compareTo("display_car_subtype") == 0) {
			dispSubCartype = ValueParser.parseInt(value);
		} else if (key.compareTo("display_softwareversion") == 0) {
			dispSoftwareVersion = value;

			Version version;
			version = new Version(dispSoftwareVersion);
			dispSoftwareVersionH = version.mVersionH;
			dispSoftwareVersionL = version.mVersionM;
		} else if (key.compareTo("display_hardwareversion") == 0) {
			dispHardwareVersion = value;

			Version version;
			version = new Version(dispHardwareVersion);
			dispHardwareVersionH = version.mVersionH;
			dispHardwareVersionL = version.mVersionM;
		} else if (key.compareTo("display_compiledate") == 0) {
			dispCompileDate = value;
		} else if (key.compareTo("has_bluetooth") == 0) {
			hasBluetooth = StringUtils.isEqual(value, "1");
		} else if (key.compareTo("bt_softwareversion") == 0) {
			bluetoothSoftwareVersion = value;
		}

		return true;
	}

	@Override
	public String toString() {
		// Covers only the company, product, hardware version and software version strings.
		return "DeviceInfo2[" + "companyname" + companyname + ",productname" + productname + ",hardwareversion" + hardwareversion + ",softwareversion" + softwareversion + ",]";
	}
}
