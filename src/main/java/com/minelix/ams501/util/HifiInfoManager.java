/*
 * Keeps per-device account data in the HifiInfo preference store. The device name is stored under
 * DeviceName and read lazily. Every other value sits under a key made of the device name plus a
 * fixed suffix, so a new name selects another set of values. Each getter and setter first calls
 * checkDeviceName; without a name, getters return false, 0 or null and setters store nothing.
 */
package com.minelix.ams501.util;

import android.content.Context;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.PreferenceStore;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class HifiInfoManager extends PreferenceStore {

    public HifiInfoManager(Context context) {
        init(context);
    }

    @Override
    public String getPreferenceName() {
        return "HifiInfo";
    }

    /**
     * Set after the first read, so a missing stored name is not read from preferences again.
     */
    public boolean deviceNameLoaded = false;
    public String deviceName;

    public boolean hasDeviceName() {
        // Whether a name counts as set follows StringUtils.isEmpty.
        return !StringUtils.isEmpty(deviceName);
    }

    /**
     * Loads the stored name on first use, then checks that it is non-empty, logging a warning when
     * it is not.
     */
    public boolean checkDeviceName() {
        if (deviceName == null && !deviceNameLoaded) {
            getDeviceName();
        }

        if (!hasDeviceName()) {
            AppLog.warn("HifiInfoManager", "mStrDeviceName not set yet");
            return false;
        }
        return true;
    }

    public boolean isOffcarPasswordSet(){
        if(!checkDeviceName()){
            return false;
        }
        // For device name X the key is XIsOffcarPasswordSetted; the other values use the suffixes
        // Activate, AccountNo, Password and LocalOffcardPassword in the same way.
        return getBoolean(deviceName + "IsOffcarPasswordSetted", false);
    }

    public String getDeviceName() {
        if (deviceName != null) {
            return deviceName;
        }

        // Only the first call with no name in memory reads preferences; later calls return null
        // until setDeviceName supplies a name.
        if (!deviceNameLoaded) {
            String fileName = getString("DeviceName", null);
            deviceNameLoaded = true;
            deviceName = fileName;
            return deviceName;
        } else {
            return null;
        }

    }

    public boolean isActivated() {
        if (!checkDeviceName()) {
            return false;
        }

        return getBoolean(deviceName + "Activate", false);
    }

    public long getAccountNo() {
        if (!checkDeviceName()) {
            return 0;
        }

        return getLong(deviceName + "AccountNo", 0);
    }

    public String getPassword() {
        if (!checkDeviceName()) {
            return null;
        }

        return getString(deviceName + "Password", null);
    }

    public String getLocalOffcardPassword() {
        if (!checkDeviceName()) {
            return null;
        }

        return getString(deviceName + "LocalOffcardPassword", null);
    }

    public void setActivated(boolean isActivated) {
        if (!checkDeviceName()) {
            return;
        }

        putBoolean(deviceName + "Activate", isActivated);
    }

    public void setOffcarPasswordSet(boolean isSetted){
        if(!checkDeviceName()){
            return;
        }

        putBoolean(deviceName + "IsOffcarPasswordSetted",isSetted);
    }

    public void setAccountNo(long accountNo) {
        if (!checkDeviceName()) {
            return;
        }

        putLong(deviceName + "AccountNo", accountNo);
    }

    public void setPassword(String password) {
        if (!checkDeviceName()) {
            return;
        }

        putString(deviceName + "Password", password);
    }

    public void setLocalOffcardPassword(String password) {
        if (!checkDeviceName()) {
            return;
        }

        putString(deviceName + "LocalOffcardPassword", password);
    }

    /**
     * Updates memory and storage together, so the prefixed keys follow the new name at once.
     */
    public void setDeviceName(String strDeviceName) {
        deviceName = strDeviceName;
        putString("DeviceName", strDeviceName);
    }

}
