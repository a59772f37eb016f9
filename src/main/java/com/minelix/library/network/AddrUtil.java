/*
 * Finds local IPv4 addresses by walking every network interface and its addresses. getIpAddress
 * picks a single address by text prefix, and getLocalIpAddress turns that pick into a string.
 * getIpAddressList gathers every non-loopback IPv4 address on interfaces that are up.
 * getBroadcastAddr looks up the broadcast address of the interface that owns a given address.
 * Every method catches exceptions and logs them, returning null or whatever was collected so far.
 */
package com.minelix.library.network;

import com.minelix.ams501.util.AppLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class AddrUtil {
	private static final String TAG = "AddrUtil";
	
	// 获取以192.或172.开头的非回环IPv4地址
	public static InetAddress getIpAddress() {
		InetAddress myAddr = null;
		try {
			Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
			while (networkInterface.hasMoreElements()) {
				NetworkInterface singleInterface = networkInterface.nextElement();
				AppLog.d(TAG, "singleInterface.getDisplayName()="+singleInterface.getDisplayName());
				AppLog.d(TAG, "isVirtual="+singleInterface.isVirtual());
				AppLog.d(TAG, "isUp="+singleInterface.isUp());
				Enumeration<InetAddress> IpAddresses = singleInterface.getInetAddresses();
				while (IpAddresses.hasMoreElements()) {
					InetAddress ip = IpAddresses.nextElement();
					AppLog.d(TAG, "addr="+ip.getHostAddress());
					// The up state of the interface is not checked here, unlike in
					// getIpAddressList.
					if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address)) {
						if ((ip.getHostAddress().indexOf("192.")==0) || (ip.getHostAddress().indexOf("172.")==0)) {
							// Later matches overwrite earlier ones, so the last qualifying address
							// in enumeration order is returned.
							myAddr = ip;
						}
					}
				}
			}
		} catch (Exception e) {
			// If enumeration fails partway, the method returns the last match found before the
			// failure, or null.
			AppLog.e(TAG, e.toString());
		}

		return myAddr;
	  }
	
	/**
	 * getIpAddress as text, e.g. "192.168.8.100"; null when there is none.
	 */
	public static String getLocalIpAddress() {
		InetAddress addr = getIpAddress();
		return addr == null ? null : addr.getHostAddress();
	}

	// 获取所有已启用接口上的非回环IPv4地址
		public static List<InetAddress> getIpAddressList() {
			List<InetAddress> myAddr = new ArrayList<InetAddress>();
			try {
				Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
				while (networkInterface.hasMoreElements()) {
					NetworkInterface singleInterface = networkInterface.nextElement();
					AppLog.d(TAG, "singleInterface.getDisplayName()="+singleInterface.getDisplayName());
					AppLog.d(TAG, "isVirtual="+singleInterface.isVirtual());
					AppLog.d(TAG, "isUp="+singleInterface.isUp());
					// Interfaces that are down are skipped, so the list only reflects active
					// links.
					if(!singleInterface.isUp()) {
						continue;
					}
					Enumeration<InetAddress> IpAddresses = singleInterface.getInetAddresses();
					while (IpAddresses.hasMoreElements()) {
						InetAddress ip = IpAddresses.nextElement();
						AppLog.d(TAG, "addr="+ip.getHostAddress());
						if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address)) {
							myAddr.add(ip);
						}
					}
				}
			} catch (Exception e) {
				// The method never returns null; on failure the caller gets the addresses gathered
				// so far, possibly an empty list.
				AppLog.e(TAG, e.toString());
			}

			return myAddr;
		  }
	 
		public static InetAddress getBroadcastAddr(InetAddress inetAddr) {
			InetAddress iAddr = null;
			try {
				// When no interface has this address, getByInetAddress returns null; the next line
				// then throws, and the catch below makes the result null.
				NetworkInterface temp = NetworkInterface.getByInetAddress(inetAddr);
				List<InterfaceAddress> addresses = temp.getInterfaceAddresses();
                 
                // The last entry with a broadcast wins. IPv6 entries have no broadcast and
                // are skipped.
                for (InterfaceAddress inetAddress : addresses) {
					InetAddress broadcast = inetAddress.getBroadcast();
					if (broadcast != null) {
						iAddr = broadcast;
					}
				}
				AppLog.i(TAG, "iAddr=" + iAddr);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.i(TAG, "getBroadcastAddr " + e.getMessage());
				iAddr = null;
			}
			return iAddr;
		}
}
