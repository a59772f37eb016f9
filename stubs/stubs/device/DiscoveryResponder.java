/*
 * Stand-in for the car audio device's discovery answer (UDP port 8888 on the device; not rebuilt
 * here). The app (WaitForDeviceConnectInFragment, MediaBaseActivity) sends the query text
 * ("soundbox", AppContext.getBroascastQueryString()) to the broadcast address and to 224.0.0.1,
 * port 8888, and waits for the device to answer with its "key=value:" info line (the same pairs
 * as "9 read=all:"). The device never announces itself unasked, so this only answers.
 * It answers on a UDP socket bound to 127.0.0.1. With multicast on, it also receives the query
 * sent to 224.0.0.1 on the loopback interface only, and answers only senders that are addresses
 * of this host; for the app's 224.0.0.1:8888 query to reach it, its port must then be 8888.
 */
package stubs.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class DiscoveryResponder {

    static final String GROUP = "224.0.0.1";

    private final DeviceState device;
    private final String query;
    private final DatagramSocket socket;
    private MulticastSocket multicast;
    private volatile boolean running = true;

    DiscoveryResponder(DeviceState device, int port, boolean withMulticast) throws IOException {
        this.device = device;
        this.query = device.setting("device.discovery.query", "soundbox");
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(DeviceStandIn.HOST), port));
        start(socket, "device-standin-discovery");
        if (withMulticast) {
            InetAddress group = InetAddress.getByName(GROUP);
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName(DeviceStandIn.HOST));
            multicast = new MulticastSocket(new InetSocketAddress(group, socket.getLocalPort()));
            multicast.setNetworkInterface(lo);
            multicast.joinGroup(new InetSocketAddress(group, socket.getLocalPort()), lo);
            start(multicast, "device-standin-discovery-multicast");
        }
    }

    int port() {
        return socket.getLocalPort();
    }

    private void start(DatagramSocket s, String name) {
        Thread t = new Thread(() -> loop(s), name);
        t.setDaemon(true);
        t.start();
    }

    private void loop(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8).trim();
                if (!text.equals(query) || !fromThisHost(p.getAddress()) || !device.reachable()) {
                    continue;
                }
                byte[] reply = (infoLine() + "\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private static boolean fromThisHost(InetAddress a) {
        if (a.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(a) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private String infoLine() {
        StringBuilder sb = new StringBuilder();
        synchronized (device) {
            for (Map.Entry<String, String> e : device.info.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(':');
            }
        }
        return sb.toString();
    }

    void stop() {
        running = false;
        socket.close();
        if (multicast != null) {
            multicast.close();
        }
    }
}
