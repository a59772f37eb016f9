/*
 * Stand-in for the car audio device's line-based "query" service (port 3331 on the device; not
 * rebuilt here), as the app's BcsRequestThread, BcsCommonRequest, DeviceClient and the file
 * transfer tasks (BaseFtpTask, CopyMediaTask) use it: one request per line,
 * "<tag> key=value:key=value:", answered by one line of "key=value:" pairs. Every read answers
 * from the device state, every set changes it; "g read=idle:" keeps the connection and gets
 * "key=value:" lines pushed when the state changes; "m read=storage:" reports the disks' space;
 * "j srcpath=/media/...:despath=/media/...:" copies a file for real inside the stand-in's media
 * folder, with progress on "l copy=status:" and cancel on "k copy=abort:". Listens on 127.0.0.1
 * only.
 */
package stubs.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class QueryServer {

    private final DeviceState device;
    private final MpdServer mpd;
    private final File root;
    private final ServerSocket server;
    private final Set<Conn> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private volatile CopyJob copyJob;
    /** Free space to report per storage id ("S0", "S1", ...) in KB, instead of the real disk's. */
    final Map<String, Long> freeKbOverride = new ConcurrentHashMap<>();
    private final long copyDelayMs;

    QueryServer(DeviceState device, MpdServer mpd, File root, int port) throws IOException {
        this.device = device;
        this.mpd = mpd;
        this.root = root;
        this.copyDelayMs = Long.parseLong(device.setting("device.copy.delayMs", "20"));
        for (int i = 0; i < 10; i++) {
            String v = device.setting("device.storage.S" + i + ".freekb", null);
            if (v != null) {
                freeKbOverride.put("S" + i, Long.parseLong(v));
            }
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(DeviceStandIn.HOST), port));
        Thread t = new Thread(this::acceptLoop, "device-standin-query");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // closing
        }
        for (Conn c : connections) {
            c.close();
        }
        CopyJob j = copyJob;
        if (j != null) {
            j.abort = true;
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                if (!device.reachable()) {
                    s.close();
                    continue;
                }
                Conn c = new Conn(s);
                connections.add(c);
                c.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private final class Conn extends Thread implements DeviceState.QuerySink {
        final Socket socket;
        OutputStream os;

        Conn(Socket socket) {
            super("device-standin-query-conn");
            setDaemon(true);
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing
            }
        }

        @Override
        public void push(String line) {
            try {
                send(line);
            } catch (IOException e) {
                device.removeQuerySink(this);
            }
        }

        void send(String line) throws IOException {
            synchronized (this) {
                os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        }

        @Override
        public void run() {
            try {
                os = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8));
                String line;
                while (running && (line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String reply;
                    try {
                        reply = handle(line, this);
                    } catch (RuntimeException e) {
                        reply = "result=failed:";
                    }
                    if (reply != null) {
                        send(reply);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                device.removeQuerySink(this);
                connections.remove(this);
                close();
            }
        }
    }

    // ================================================================ requests

    /** One "key=value" of a request, in order (a key may repeat, as nextmode does). */
    private static final class Pair {
        final String key;
        final String value;

        Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private static List<Pair> pairs(String rest) {
        List<Pair> out = new ArrayList<>();
        for (String seg : rest.split(":")) {
            if (seg.isEmpty()) {
                continue;
            }
            int eq = seg.indexOf('=');
            if (eq < 0) {
                out.add(new Pair(seg.trim(), ""));
            } else {
                out.add(new Pair(seg.substring(0, eq).trim(), seg.substring(eq + 1)));
            }
        }
        return out;
    }

    private static String get(List<Pair> ps, String key) {
        for (Pair p : ps) {
            if (p.key.equals(key)) {
                return p.value;
            }
        }
        return null;
    }

    private static String ok(boolean ok) {
        return ok ? "result=ok:" : "result=failed:";
    }

    private static Integer intOf(String v) {
        try {
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The reply line for one request, or null for none (read=idle). */
    String handle(String line, Conn conn) {
        String l = line.trim();
        int sp = l.indexOf(' ');
        String tag = sp < 0 ? l : l.substring(0, sp);
        String rest = sp < 0 ? "" : l.substring(sp + 1).trim();
        if (tag.equals("j")) {
            return copy(rest);
        }
        List<Pair> ps = pairs(rest);
        String read = get(ps, "read");
        switch (tag) {
            case "9":
                return joined(device.info);
            case "o":
                return "result=ok:";
            case "g":
                if ("idle".equals(read)) {
                    device.addQuerySink(conn);
                    return null;
                }
                break;
            case "SET":
                return set(ps, read);
            case "s":
                if ("carvol".equals(read)) {
                    synchronized (device) {
                        return "carvol=" + device.carVolume + ":";
                    }
                }
                break;
            case "r": {
                Integer v = intOf(get(ps, "setcarvol"));
                if (v == null) {
                    return ok(false);
                }
                synchronized (device) {
                    device.carVolume = v;
                }
                return ok(true);
            }
            case "GETLINEINMODE":
                synchronized (device) {
                    StringBuilder sb = new StringBuilder("curremode=" + device.lineinMode + ":");
                    for (int i = 0; i < device.lineinCircle.size(); i++) {
                        sb.append(i == 0 ? "firstmode=" : "nextmode=").append(device.lineinCircle.get(i)).append(':');
                    }
                    return sb.toString();
                }
            case "SETLINEINMODE": {
                List<String> modes = new ArrayList<>();
                for (Pair p : ps) {
                    if (p.key.equals("setmode") || p.key.equals("nextmode")) {
                        if (!validMode(p.value)) {
                            return ok(false);
                        }
                        modes.add(p.value);
                    }
                }
                if (modes.isEmpty()) {
                    return ok(false);
                }
                String push = null;
                synchronized (device) {
                    device.lineinCircle.clear();
                    device.lineinCircle.addAll(modes);
                    if (!modes.contains(device.lineinMode)) {
                        device.lineinMode = modes.get(0);
                        push = device.lineinMode;
                    }
                }
                if (push != null) {
                    device.pushQuery("lineinmode", push);
                }
                return ok(true);
            }
            case "e": {
                String mode = get(ps, "setlineinmode");
                if (mode == null) {
                    mode = get(ps, "setlinein");
                }
                if (mode == null) {
                    return ok(false);
                }
                String now;
                synchronized (device) {
                    if (mode.equals("toggle")) {
                        int i = device.lineinCircle.indexOf(device.lineinMode);
                        mode = device.lineinCircle.get((i + 1) % device.lineinCircle.size());
                    } else if (!validMode(mode)) {
                        return ok(false);
                    }
                    device.lineinMode = mode;
                    now = mode;
                }
                device.pushQuery("lineinmode", now);
                return ok(true);
            }
            case "H":
                if ("DSPmode".equals(read)) {
                    return "DSPmode=" + device.dspModeString() + ":";
                }
                break;
            case "G": {
                Integer m = intOf(get(ps, "setDSPmode"));
                synchronized (device) {
                    if (m == null || m < 0 || m >= device.dspModes.length() || device.dspModes.charAt(m) == '0') {
                        return ok(false);
                    }
                    device.dspSelected = m;
                }
                device.pushQuery("dspmode", String.valueOf(m));
                return ok(true);
            }
            case "v":
                if ("lineindelay".equals(read)) {
                    synchronized (device) {
                        return "lineindelay=" + device.lineinDelay + ":";
                    }
                }
                break;
            case "u": {
                Integer v = intOf(get(ps, "setlineindelay"));
                if (v == null) {
                    return ok(false);
                }
                synchronized (device) {
                    device.lineinDelay = v;
                }
                return "lineindelay=" + v + ":result=ok:";
            }
            case "a":
                if ("connection".equals(read)) {
                    synchronized (device) {
                        StringBuilder sb = new StringBuilder("status=" + device.connectionStatus + ":");
                        if (device.ssid != null) {
                            sb.append("ssid=").append(device.ssid).append(":psk=")
                                    .append(device.psk == null ? "" : device.psk).append(':');
                        }
                        return sb.toString();
                    }
                }
                break;
            case "3": {
                String ssid = get(ps, "ssid");
                if (ssid == null || ssid.isEmpty()) {
                    return ok(false);
                }
                synchronized (device) {
                    device.ssid = ssid;
                    device.psk = get(ps, "psk");
                    device.security = get(ps, "scy");
                    device.connectionStatus = "connected";
                }
                return ok(true);
            }
            case "d":
                if ("settingwifi".equals(read)) {
                    synchronized (device) {
                        return "result=ok:" + (device.ssid == null ? ""
                                : "ssid=" + device.ssid + ":psk=" + (device.psk == null ? "" : device.psk) + ":");
                    }
                }
                break;
            case "c":
                synchronized (device) {
                    device.ssid = null;
                    device.psk = null;
                    device.security = null;
                    device.connectionStatus = "disconnected";
                }
                return ok(true);
            case "1":
            case "q": {
                String call = get(ps, "phonecall");
                if (call != null) {
                    synchronized (device) {
                        device.phonecall = "1".equals(call);
                    }
                    device.pushQuery("phonecall", "1".equals(call) ? "1" : "0");
                    return ok(true);
                }
                if (tag.equals("1") && ps.isEmpty()) {
                    device.resetDefaults();
                    device.pushQuery("factoryreset", "1");
                    return ok(true);
                }
                break;
            }
            case "Z":
                if ("id".equals(read)) {
                    synchronized (device) {
                        return "id=" + device.deviceId + ":";
                    }
                }
                break;
            case "DL": {
                String lang = get(ps, "setlanguage");
                if (lang == null) {
                    return ok(false);
                }
                synchronized (device) {
                    device.language = lang;
                }
                return ok(true);
            }
            case "K": {
                String cmd = get(ps, "mpdcmd");
                if (cmd == null) {
                    return ok(false);
                }
                try {
                    List<String> words = MpdServer.tokenize(cmd);
                    if (words.isEmpty() || mpd == null) {
                        return ok(false);
                    }
                    mpd.exec(words.get(0), words.subList(1, words.size()), new MpdServer.Out());
                    return ok(true);
                } catch (MpdServer.Ack e) {
                    return ok(false);
                }
            }
            case "UPGRADEIP": {
                String ip = get(ps, "IP");
                synchronized (device) {
                    device.upgradeIp = ip;
                }
                return ok(ip != null);
            }
            case "A": {
                String addr = get(ps, "addr");
                if (addr == null) {
                    return ok(false);
                }
                synchronized (device) {
                    device.canbusAddress = addr;
                }
                upgrade("can_upgrade_progress", "can_upgrade");
                return ok(true);
            }
            case "F": {
                String addr = get(ps, "addr");
                if (addr == null) {
                    return ok(false);
                }
                synchronized (device) {
                    device.displayAddress = addr;
                }
                upgrade("display_upgrade_progress", "display_upgrade");
                return ok(true);
            }
            case "h":
                if ("1".equals(get(ps, "upgrade"))) {
                    upgrade("ams_upgrade_progress", "upgrade");
                    return ok(true);
                }
                break;
            case "i":
                return ok(intOf(get(ps, "restartmpd")) != null);
            case "n": {
                Integer t = intOf(get(ps, "hardwaretype"));
                if (t == null) {
                    return ok(false);
                }
                synchronized (device) {
                    device.info.put("hardwaretype", String.valueOf(t));
                }
                return ok(true);
            }
            case "m":
                if ("storage".equals(read)) {
                    return storage();
                }
                break;
            case "l":
                if ("status".equals(get(ps, "copy"))) {
                    CopyJob j = copyJob;
                    if (j == null) {
                        return "totalsize=0:currentsize=0:";
                    }
                    return "totalsize=" + j.total + ":currentsize=" + (j.failed ? -1 : j.current) + ":";
                }
                break;
            case "k":
                if ("abort".equals(get(ps, "copy"))) {
                    CopyJob j = copyJob;
                    if (j != null) {
                        j.abort = true;
                    }
                    return ok(true);
                }
                break;
            default:
                break;
        }
        return ok(false);
    }

    private static boolean validMode(String m) {
        return m.equals("device") || m.equals("car") || m.equals("auto") || m.equals("aux");
    }

    private static String joined(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        synchronized (map) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(':');
            }
        }
        return sb.toString();
    }

    private String set(List<Pair> ps, String read) {
        if (read != null) {
            synchronized (device) {
                if (read.equals("ConfigValue")) {
                    return joined(device.config);
                }
                if (read.equals("DSP_MODE_NAME_LIST")) {
                    return "DSP_MODE_NAME_LIST=" + device.dspNameList() + ":";
                }
                String v = device.setValues.get(read);
                return v == null ? ok(false) : read + "=" + v + ":";
            }
        }
        if (ps.isEmpty()) {
            return ok(false);
        }
        List<String[]> pushes = new ArrayList<>();
        synchronized (device) {
            for (Pair p : ps) {
                if (p.key.equals("CLEAR_BT")) {
                    device.btConnected = false;
                    pushes.add(new String[] {"bt_connect", "0"});
                    continue;
                }
                device.setValues.put(p.key, p.value);
                if (p.key.equals("DSP_SB_VOLUME")) {
                    pushes.add(new String[] {"dsp_sb_vol", p.value});
                }
            }
        }
        for (String[] p : pushes) {
            device.pushQuery(p[0], p[1]);
        }
        return ok(true);
    }

    /** Pushes progress 0..100 then the outcome (setting device.upgrade.result, default ok). */
    private void upgrade(String progressKey, String resultKey) {
        final String result = device.setting("device.upgrade.result", "ok");
        long t = 100;
        if (result.equals("ok")) {
            for (int p = 0; p <= 100; p += 25) {
                final String v = String.valueOf(p);
                device.timer.schedule(() -> device.pushQuery(progressKey, v), t, TimeUnit.MILLISECONDS);
                t += 100;
            }
        }
        device.timer.schedule(() -> device.pushQuery(resultKey, result), t, TimeUnit.MILLISECONDS);
    }

    // ================================================================ storage and copy

    /** "InternalStorage" is S0, "usbN" is SN; other names have no storage id. */
    static String storageId(String diskName) {
        if (diskName.equals(DeviceStandIn.INTERNAL)) {
            return "S0";
        }
        if (diskName.matches("usb[0-9]+")) {
            return "S" + diskName.substring(3);
        }
        return null;
    }

    long freeKb(String id, File disk) {
        Long o = freeKbOverride.get(id);
        return o != null ? o : disk.getUsableSpace() / 1024L;
    }

    private String storage() {
        StringBuilder sb = new StringBuilder();
        File[] disks = root.listFiles(File::isDirectory);
        if (disks != null) {
            java.util.Arrays.sort(disks);
            for (File d : disks) {
                String id = storageId(d.getName());
                if (id != null) {
                    sb.append(id).append('=').append(d.getTotalSpace() / 1024L).append(' ')
                            .append(freeKb(id, d)).append(':');
                }
            }
        }
        return sb.toString();
    }

    /** /media/REST as a file inside the media folder, or null when outside it. */
    File media(String path) {
        if (path == null || !path.startsWith("/media/")) {
            return null;
        }
        try {
            File base = root.getCanonicalFile();
            File f = new File(base, path.substring("/media/".length())).getCanonicalFile();
            return f.toPath().startsWith(base.toPath()) && !f.equals(base) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String copy(String rest) {
        int s = rest.indexOf("srcpath=");
        int d = rest.indexOf(":despath=");
        if (s != 0 || d < 0) {
            return "result=failed 1006 bad_request:";
        }
        String src = rest.substring("srcpath=".length(), d);
        String des = rest.substring(d + ":despath=".length());
        if (des.endsWith(":")) {
            des = des.substring(0, des.length() - 1);
        }
        File from = media(src);
        File to = media(des);
        if (from == null || !from.isFile()) {
            return "result=failed 1006 source_not_found:";
        }
        if (to == null || to.equals(from) || to.isDirectory()) {
            return "result=failed 1006 bad_destination:";
        }
        String disk = des.substring("/media/".length()).split("/")[0];
        String id = storageId(disk);
        File diskDir = new File(root, disk);
        if (id == null || !diskDir.isDirectory()) {
            return "result=failed 1006 no_such_storage:";
        }
        if (freeKb(id, diskDir) * 1024L < from.length()) {
            return "result=failed 1006 not_enough_space:";
        }
        synchronized (this) {
            CopyJob running = copyJob;
            if (running != null && !running.finished && !running.failed && running.current < running.total) {
                return "result=failed 1007 busy:";
            }
            CopyJob j = new CopyJob(from, to);
            copyJob = j;
            Thread t = new Thread(j, "device-standin-copy");
            t.setDaemon(true);
            t.start();
        }
        return "result=ok:";
    }

    private final class CopyJob implements Runnable {
        final File from;
        final File to;
        final long total;
        volatile long current;
        volatile boolean abort;
        volatile boolean failed;
        volatile boolean finished;

        CopyJob(File from, File to) {
            this.from = from;
            this.to = to;
            this.total = from.length();
        }

        @Override
        public void run() {
            try {
                File parent = to.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                byte[] buf = new byte[16 * 1024];
                try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (abort) {
                            throw new IOException("aborted");
                        }
                        out.write(buf, 0, n);
                        current += n;
                        if (copyDelayMs > 0 && current < total) {
                            Thread.sleep(copyDelayMs);
                        }
                    }
                }
                to.setLastModified(System.currentTimeMillis());
            } catch (IOException | InterruptedException e) {
                failed = true;
                to.delete();
            } finally {
                finished = true;
            }
        }
    }
}
