package app.net;

import com.minelix.ams501.util.AppLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {

    /**
     * This returns the first IPv4 broadcast address of the interface that owns address. It returns
     * null when there is none, or on any exception, including when no interface owns address.
     */
    public static InetAddress getBroadcastAddress(InetAddress address) {
        InetAddress iAddr = null;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress interfaceAddress : list) {
                if (interfaceAddress.getBroadcast() != null) {
                    if (interfaceAddress.getBroadcast() instanceof Inet4Address) {
                        iAddr = interfaceAddress.getBroadcast();
                        break;
                    }
                }
            }
            AppLog.info("AddrUtil", "iAddr=" + iAddr);
            return iAddr;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info("AddrUtil", "getBroadcastAddr " + e.getMessage());
            return null;
        }
    }

    /**
     * Interfaces that are down, loopback addresses and IPv6 addresses are skipped.
     */
    public static List<InetAddress> getLocalIpv4Addresses() {
        List<InetAddress> list = new ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface singleInterface = enumeration.nextElement();
                AppLog.debug("AddrUtil", "singleInterface.getDisplayName()=" + singleInterface.getDisplayName());
                AppLog.debug("AddrUtil", "isVirtual=" + singleInterface.isVirtual());
                AppLog.debug("AddrUtil", "isUp=" + singleInterface.isUp());
                if (!singleInterface.isUp())
                    continue;

                Enumeration<InetAddress> allAddress = singleInterface.getInetAddresses();
                while (allAddress.hasMoreElements()) {
                    InetAddress addr = allAddress.nextElement();
                    AppLog.debug("AddrUtil", "addr=" + addr.getHostAddress());
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            list.add(addr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error("AddrUtil", e.toString());
        }
        return list;
    }
}
