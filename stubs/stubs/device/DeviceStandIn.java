/*
 * Stand-in for the car audio device that the app controls over Wi-Fi (the device's firmware is
 * not rebuilt here). One plain Java program, no Android classes: it starts, on 127.0.0.1 only,
 * the device's MPD server (MpdServer), its line-based query service (QueryServer), its FTP server
 * (FtpService, Apache FtpServer) and its discovery answer (DiscoveryResponder), over one media
 * folder of its own (internal/ plus usbN/ disks, seeded with a few small tagged MP3 files when
 * empty) and in-memory state (DeviceState, Player, MusicLibrary).
 *
 * Settings (system properties "device.*", overridden by the map given to start() or by
 * "key=value" / "--key=value" arguments of main):
 *   device.root              media folder (default target/device-standin/media)
 *   device.mpd.port          MPD port, 0 = any free port (default 0)
 *   device.query.port        query port, 0 = any free port (default 0)
 *   device.ftp.port          FTP control port, 0 = any free port (default 0)
 *   device.ftp.passivePorts  FTP passive ports, Apache FtpServer syntax (default 0 = any free)
 *   device.ftp.user / device.ftp.password   (default AppContext.FTP_USER / FTP_PASSWD)
 *   device.discovery.port    UDP discovery port, 0 = any free, -1 = off (default 0)
 *   device.discovery.multicast  true: also answer queries sent to 224.0.0.1 on loopback
 *   device.copy.delayMs      pause per 16 KB copied by "j" (default 20), so progress shows
 *   device.storage.SN.freekb free space reported for storage SN instead of the real disk's
 *   device.upgrade.result    outcome pushed after an upgrade request (default ok)
 *   device.ap                its own hotspot's network name (default music_boxA1B2C); once told
 *                            the phone's network (setPhoneNetwork), it answers only a phone on
 *                            this one or on the network it joined (device.ssid)
 *   device.volume, device.carvol, device.lineindelay, device.dspmodes, device.dspnames,
 *   device.lineincircle, device.language, device.ssid, device.psk, device.id,
 *   device.info.KEY, device.config.KEY, device.set.KEY   initial values
 * It prints the bound ports on one line: "DeviceStandIn ready mpd=P query=P ftp=P discovery=P
 * root=DIR". From the command line it then reads control lines from standard input
 * ("usbinsert N", "usbpop N", "linein 0|1", "push KEY=VALUE", "quit").
 */
package stubs.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DeviceStandIn {

    public static final String HOST = "127.0.0.1";
    /** Folder name of the internal disk, as the app's R.string.device_internal. */
    public static final String INTERNAL = "InternalStorage";
    /** AppContext.FTP_USER and AppContext.FTP_PASSWD. */
    public static final String DEFAULT_FTP_USER = "soundbox";
    public static final String DEFAULT_FTP_PASSWORD = "<FTP_PASSWORD>";

    private final File root;
    private final DeviceState state;
    private final MusicLibrary library;
    private final Player player;
    private final MpdServer mpd;
    private final QueryServer query;
    private final FtpService ftp;
    private final DiscoveryResponder discovery;

    private DeviceStandIn(Map<String, String> settings) throws IOException {
        root = new File(settings.getOrDefault("device.root", "target/device-standin/media")).getAbsoluteFile();
        File internal = new File(root, INTERNAL);
        if (!internal.isDirectory() && !internal.mkdirs()) {
            throw new IOException("cannot create " + internal);
        }
        MusicLibrary.seedInternal(internal);
        state = new DeviceState(settings);
        library = new MusicLibrary(root);
        library.scan();
        player = new Player(state, library);
        MpdServer m = null;
        QueryServer q = null;
        FtpService f = null;
        DiscoveryResponder d = null;
        try {
            m = new MpdServer(state, player, library, Integer.parseInt(settings.getOrDefault("device.mpd.port", "0")));
            q = new QueryServer(state, m, root, Integer.parseInt(settings.getOrDefault("device.query.port", "0")));
            f = new FtpService(root, Integer.parseInt(settings.getOrDefault("device.ftp.port", "0")),
                    settings.getOrDefault("device.ftp.passivePorts", "0"),
                    settings.getOrDefault("device.ftp.user", DEFAULT_FTP_USER),
                    settings.getOrDefault("device.ftp.password", DEFAULT_FTP_PASSWORD));
            int dp = Integer.parseInt(settings.getOrDefault("device.discovery.port", "0"));
            if (dp >= 0) {
                d = new DiscoveryResponder(state, dp,
                        Boolean.parseBoolean(settings.getOrDefault("device.discovery.multicast", "false")));
            }
        } catch (IOException | RuntimeException e) {
            if (m != null) {
                m.stop();
            }
            if (q != null) {
                q.stop();
            }
            if (f != null) {
                f.stop();
            }
            state.shutdown();
            throw e;
        }
        mpd = m;
        query = q;
        ftp = f;
        discovery = d;
    }

    /** Starts everything with the "device.*" system properties overridden by settings. */
    public static DeviceStandIn start(Map<String, String> settings) throws IOException {
        Map<String, String> all = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("device.")) {
                all.put(name, System.getProperty(name));
            }
        }
        if (settings != null) {
            all.putAll(settings);
        }
        return new DeviceStandIn(all);
    }

    /** Starts with "key=value" or "--key=value" arguments ("device." may be left out). */
    public static DeviceStandIn start(String... args) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String a : args) {
            String s = a.startsWith("--") ? a.substring(2) : a;
            int eq = s.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("expected key=value: " + a);
            }
            String key = s.substring(0, eq);
            m.put(key.startsWith("device.") ? key : "device." + key, s.substring(eq + 1));
        }
        return start(m);
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn d = start(args);
        System.out.println(d.describe());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].isEmpty()) {
                continue;
            }
            try {
                switch (w[0]) {
                    case "quit":
                        d.stop();
                        return;
                    case "usbinsert":
                        d.insertUsb(Integer.parseInt(w[1]));
                        break;
                    case "usbpop":
                        d.removeUsb(Integer.parseInt(w[1]));
                        break;
                    case "linein":
                        d.setLineinPlay("1".equals(w[1]));
                        break;
                    case "push": {
                        int eq = w[1].indexOf('=');
                        d.pushIdle(w[1].substring(0, eq), w[1].substring(eq + 1));
                        break;
                    }
                    default:
                        System.out.println("unknown: " + line);
                        continue;
                }
                System.out.println("ok " + line.trim());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            System.out.flush();
        }
        // Standard input closed (e.g. started in the background): keep serving until killed.
        Thread.currentThread().join();
    }

    public String describe() {
        return "DeviceStandIn ready mpd=" + getMpdPort() + " query=" + getQueryPort() + " ftp=" + getFtpPort()
                + " discovery=" + getDiscoveryPort() + " root=" + root;
    }

    public String getHost() {
        return HOST;
    }

    public int getMpdPort() {
        return mpd.port();
    }

    public int getQueryPort() {
        return query.port();
    }

    public int getFtpPort() {
        return ftp.port();
    }

    /** -1 when discovery is off. */
    public int getDiscoveryPort() {
        return discovery == null ? -1 : discovery.port();
    }

    public File getRoot() {
        return root;
    }

    /**
     * Inserts USB disk N: its folder usbN appears in the media folder (brought back if it was
     * removed, seeded with one song if empty), the database is rescanned (MPD "database"), and
     * query idle connections get "usbinsert=usbN:".
     */
    public void insertUsb(int n) throws IOException {
        String name = "usb" + n;
        File dir = new File(root, name);
        File away = new File(ejected(), name);
        if (!dir.isDirectory() && away.isDirectory() && !away.renameTo(dir)) {
            throw new IOException("cannot bring back " + away);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        MusicLibrary.seedUsb(dir, n);
        library.scan();
        state.fireMpd("database");
        state.pushQuery("usbinsert", name);
    }

    /**
     * Removes USB disk N: its folder moves out of the media folder (kept beside it for a later
     * insert), the database is rescanned, and query idle connections get "usbpop=usbN:".
     */
    public void removeUsb(int n) throws IOException {
        String name = "usb" + n;
        File dir = new File(root, name);
        if (dir.isDirectory()) {
            File away = new File(ejected(), name);
            if (!away.getParentFile().isDirectory() && !away.getParentFile().mkdirs()) {
                throw new IOException("cannot create " + away.getParentFile());
            }
            if (away.exists()) {
                deleteTree(away);
            }
            if (!dir.renameTo(away)) {
                throw new IOException("cannot remove " + dir);
            }
        }
        library.scan();
        state.fireMpd("database");
        state.pushQuery("usbpop", name);
    }

    private File ejected() {
        return new File(root.getParentFile(), root.getName() + "-ejected");
    }

    private static void deleteTree(File f) {
        File[] c = f.listFiles();
        if (c != null) {
            for (File x : c) {
                deleteTree(x);
            }
        }
        f.delete();
    }

    /** Line-in starts or stops playing: query idle connections get "lineinplay=1|0:". */
    public void setLineinPlay(boolean on) {
        synchronized (state) {
            state.lineinPlay = on;
        }
        state.pushQuery("lineinplay", on ? "1" : "0");
    }

    /** Pushes any "key=value:" line to the query idle connections (device events not caused by the app). */
    /**
     * The Wi-Fi network the phone is on ("" for none): the device then answers only a phone on
     * its hotspot or on the network it joined.
     */
    public void setPhoneNetwork(String ssid) {
        state.phoneNetwork = ssid;
    }

    public void pushIdle(String key, String value) {
        state.pushQuery(key, value);
    }

    /** Reports freeKb as the free space of storage id ("S0", "S1", ...); null gives the real disk's again. */
    public void setFreeKb(String storageId, Long freeKb) {
        if (freeKb == null) {
            query.freeKbOverride.remove(storageId);
        } else {
            query.freeKbOverride.put(storageId, freeKb);
        }
    }

    public void stop() {
        if (discovery != null) {
            discovery.stop();
        }
        ftp.stop();
        query.stop();
        mpd.stop();
        state.shutdown();
    }
}
