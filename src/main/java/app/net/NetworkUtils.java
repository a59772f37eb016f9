package app.net;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500.AppContext;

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
     * Loopback has no broadcast: there the set device address (ams501.device.host) is returned.
     */
    public static InetAddress getBroadcastAddress(InetAddress address) {
        InetAddress iAddr = null;
        try {
            if (address.isLoopbackAddress()) return InetAddress.getByName(AppContext.DEFAULT_QueryIpAddr);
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
     * Interfaces that are down and IPv6 addresses are skipped; loopback addresses are kept only,
     * and only they, when the set device address (ams501.device.host) is a loopback one.
     */
    public static List<InetAddress> getLocalIpv4Addresses() {
        List<InetAddress> list = new ArrayList<InetAddress>();
        try {
            boolean deviceOnLoopback = InetAddress.getByName(AppContext.DEFAULT_QueryIpAddr).isLoopbackAddress();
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
                    if (addr.isLoopbackAddress() == deviceOnLoopback) {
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
