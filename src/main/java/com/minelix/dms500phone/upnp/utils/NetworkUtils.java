/*
 * Gives the phone's IP address as text, read from the InetAddress kept in AppContext.
 */
package com.minelix.dms500phone.upnp.utils;

import com.minelix.dms500.AppContext;

import java.net.InetAddress;

public class NetworkUtils {
    /**
     * 获取当前ip地址
     */
    public static String getIp() {

        InetAddress inetAddress;
        inetAddress = AppContext.getInstance().mAddrPhone;
        String ipaddress = null;
        // Returns null while AppContext has no address stored.
        if (inetAddress == null) {
            return ipaddress;
        } else {
            ipaddress = inetAddress.getHostAddress();
        }

        return ipaddress;
    }

}
