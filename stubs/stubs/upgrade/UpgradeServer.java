/*
 * Stand-in for the upgrade servers the app asks for version files and images (203.0.113.1,
 * primary-upgrade.example, backup-upgrade.example, upgrade-server.example, updates.example in the
 * code): com.minelix.ams501.util.{Upgrade, UpgradeInternal, UpgradeDevice, UpgradeDeviceInternal}
 * through com.minelix.library.util.UpgradeBase, and {AndroidUpgradeChecker, FirmwareUpgrade,
 * DeviceUpgrade, BoardFirmwareUpgrade, CanbusUpgrade, DispUpgrade} through
 * com.quaronia.library.network.UpgradeBase. Plain Java, no Android classes; a JDK HttpServer on
 * 127.0.0.1 only, serving one release folder (upgrade.root) whose layout is the URL space. An
 * empty folder is first filled with the made-up releases listed in upgrade-releases.json (on the
 * class path beside this class). The version files are computed from the file names present:
 *
 *   <dir>/ver.json        {"androidPhone":{verCode, verName, file, description}} for the newest
 *                         "<name>-v<verName>-<verCode>.apk" in <dir> (Upgrade: "/",
 *                         UpgradeInternal: "/rd1/ams501/internal/", AndroidUpgradeChecker:
 *                         "/firmware/ams501/stable/", FirmwareUpgrade: "/firmware/ams501/internal/");
 *                         GB2312, the charset those classes read it in
 *   <dir>/ver_board.json  {"DeviceApp":[{description, deviceType, deviceTypeName, hardwareversion,
 *                         softversion, file}]}, the newest "<deviceTypeName>_t<types>_hw<H.L>_v<x.y.z>.img"
 *                         of each deviceTypeName in <dir> (types "1-9+100" is deviceType "1-9、100";
 *                         file is the image's URL path); UTF-8 (UpgradeDevice, UpgradeDeviceInternal,
 *                         BoardFirmwareUpgrade)
 *   /if/ams501/device_upgrade.php?deviceNo&boardVersion&hardwareType[&hardwareVersion][&serialNo]
 *                         [&kernelVersion]  (DeviceUpgrade) the same reply from /if/ams501/device/,
 *                         only packages whose deviceType holds hardwareType
 *   /if/ams501/canbus_upgrade_new.php?...&canbusCartype&canbusHardwareVersion...  (CanbusUpgrade)
 *                         {file, description, softwareVersion, hardwareVersion} of the newest
 *                         "canbus_c<cartype>_hw<H.L>_v<H.L>.bin" in /if/ams501/canbus/ for that car
 *                         type (and hardware version, when it is one)
 *   /if/ams501/disp_upgrade.php?...&dispCartype&dispSubCartype&dispHardwareVersion...  (DispUpgrade)
 *                         the same from "disp_c<cartype>_s<subtype>_hw<H.L>_v<H.L>.bin" in /if/ams501/disp/
 *   POST /if/ams501/feedback.php  (feedback.FeedbackTask) a multipart post whose part "file" is
 *                         kept under its own file name in /if/ams501/; 200, 400 without that part
 *   any other path        the file itself (the APKs the app downloads, the images whose URL it hands
 *                         to the device), with its length
 * A ver.json or ver_board.json file present in a folder is served as it is instead. A description
 * is the text of "<file>.txt" beside the file. No matching package: 404 for ver files, {"error":..}
 * (which the app's parsers reject, so no update is offered) for the .php calls.
 *
 * Settings (system properties "upgrade.*", overridden by the map given to start() or by
 * "key=value" / "--key=value" arguments of main, where "upgrade." may be left out):
 *   upgrade.port   port, 0 = any free port (default 0)
 *   upgrade.root   the release folder (default target/upgrade-standin)
 * main prints "UpgradeServer ready port=P url=http://127.0.0.1:P root=DIR" and runs until "quit"
 * on standard input. Point the app at it with the system property
 * ams501.upgrade.url=http://127.0.0.1:P (read by com.quaronia.library.network.UpgradeBase.serverHost).
 */
package stubs.upgrade;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.hifi.HttpSupport;

public class UpgradeServer {

    public static final String PREFIX = "upgrade.";
    public static final String RELEASES = "/stubs/upgrade/upgrade-releases.json";
    static final String FEEDBACK = "/if/ams501/feedback.php";

    static final Pattern APK = Pattern.compile("^(.+)-v(\\d+(?:\\.\\d+)*)-(\\d+)\\.apk$");
    static final Pattern BOARD = Pattern.compile("^(.+)_t([0-9+\\-]+)_hw(\\d+\\.\\d+)_v(\\d+(?:\\.\\d+){0,2})\\.img$");
    static final Pattern CANBUS = Pattern.compile("^canbus_c(\\d+)_hw(\\d+\\.\\d+)_v(\\d+(?:\\.\\d+){0,2})\\.bin$");
    static final Pattern DISP = Pattern.compile("^disp_c(\\d+)_s(\\d+)_hw(\\d+\\.\\d+)_v(\\d+(?:\\.\\d+){0,2})\\.bin$");
    static final Charset GB2312 = Charset.forName("GB2312");

    private final HttpServer server;
    private final File root;

    private UpgradeServer(Map<String, String> settings) throws IOException {
        root = new File(settings.getOrDefault("upgrade.root", "target/upgrade-standin")).getAbsoluteFile();
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }
        String[] present = root.list();
        if (present == null || present.length == 0) {
            seed(root);
        }
        server = HttpSupport.bind(Integer.parseInt(settings.getOrDefault("upgrade.port", "0")), "upgrade");
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts with the "upgrade.*" system properties overridden by settings. */
    public static UpgradeServer start(Map<String, String> settings) throws IOException {
        return new UpgradeServer(HttpSupport.settings(PREFIX, settings));
    }

    /** Starts with "key=value" or "--key=value" arguments ("upgrade." may be left out). */
    public static UpgradeServer start(String... args) throws IOException {
        return start(HttpSupport.argsToSettings(PREFIX, args));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for the app's ams501.upgrade.url. */
    public String getBaseUrl() {
        return "http://" + HttpSupport.HOST + ":" + getPort();
    }

    public File getRoot() {
        return root;
    }

    public void stop() {
        HttpSupport.stop(server);
    }

    public String describe() {
        return "UpgradeServer ready port=" + getPort() + " url=" + getBaseUrl() + " root=" + root;
    }

    public static void main(String[] args) throws Exception {
        UpgradeServer s = start(args);
        System.out.println(s.describe());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                s.stop();
                return;
            }
        }
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ seeding

    /** Writes the releases of upgrade-releases.json, each with its description beside it. */
    static void seed(File root) throws IOException {
        JsonObject list;
        InputStream in = UpgradeServer.class.getResourceAsStream(RELEASES);
        if (in == null) {
            throw new IOException(RELEASES + " is not on the class path");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            list = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : list.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            String path = f.get("path").getAsString();
            File file = new File(root, path);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            byte[] content = madeUp(path, f.get("size").getAsInt());
            if (path.endsWith(".apk")) {
                try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
                    z.putNextEntry(new ZipEntry("assets/standin.bin"));
                    z.write(content);
                    z.closeEntry();
                }
            } else {
                Files.write(file.toPath(), content);
            }
            Files.write(new File(dir, file.getName() + ".txt").toPath(),
                    f.get("description").getAsString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** size bytes: a header line naming the release, then bytes from a generator seeded by it. */
    static byte[] madeUp(String path, int size) {
        byte[] b = new byte[size];
        new Random(path.hashCode()).nextBytes(b);
        byte[] head = ("stand-in release " + path + "\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, b, 0, Math.min(head.length, size));
        return b;
    }

    // ------------------------------------------------------------------ versions

    /** "3.4.0" -> {3, 4, 0}; compares part by part, missing parts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    static boolean isVersion(String s) {
        return s != null && s.matches("\\d+(\\.\\d+)*");
    }

    private String description(File dir, String name) throws IOException {
        File d = new File(dir, name + ".txt");
        return d.isFile() ? new String(Files.readAllBytes(d.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    private static String[] names(File dir) {
        String[] n = dir.list();
        return n == null ? new String[0] : n;
    }

    /** The URL path of a file under root ("/" separated, leading "/"). */
    private String urlPath(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** ver.json of dir, or null when no APK is there. */
    JsonObject phoneVersion(File dir) throws IOException {
        Matcher best = null;
        String bestName = null;
        for (String n : names(dir)) {
            Matcher m = APK.matcher(n);
            if (m.matches() && (best == null || Long.parseLong(m.group(3)) > Long.parseLong(best.group(3)))) {
                best = m;
                bestName = n;
            }
        }
        if (best == null) {
            return null;
        }
        JsonObject phone = new JsonObject();
        phone.addProperty("verCode", Integer.parseInt(best.group(3)));
        phone.addProperty("verName", best.group(2));
        phone.addProperty("file", bestName);
        phone.addProperty("description", description(dir, bestName));
        JsonObject o = new JsonObject();
        o.add("androidPhone", phone);
        return o;
    }

    /**
     * The newest board image of each deviceTypeName in dir whose deviceType holds hardwareType
     * (any when hardwareType is null), as the "DeviceApp" array in deviceTypeName order.
     */
    JsonArray boardPackages(File dir, Integer hardwareType) throws IOException {
        Map<String, Matcher> newest = new TreeMap<>();
        Map<String, String> fileOf = new TreeMap<>();
        for (String n : names(dir)) {
            Matcher m = BOARD.matcher(n);
            if (!m.matches() || (hardwareType != null && !typesHold(m.group(2), hardwareType))) {
                continue;
            }
            Matcher old = newest.get(m.group(1));
            if (old == null || compareVersions(m.group(4), old.group(4)) > 0) {
                newest.put(m.group(1), m);
                fileOf.put(m.group(1), n);
            }
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Matcher> e : newest.entrySet()) {
            Matcher m = e.getValue();
            String n = fileOf.get(e.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("description", description(dir, n));
            o.addProperty("deviceType", m.group(2).replace('+', '、'));
            o.addProperty("deviceTypeName", m.group(1));
            o.addProperty("hardwareversion", m.group(3));
            o.addProperty("softversion", m.group(4));
            o.addProperty("file", urlPath(new File(dir, n)));
            a.add(o);
        }
        return a;
    }

    /** Whether "1-9+100" (ranges and numbers joined by '+') holds type. */
    static boolean typesHold(String types, int type) {
        for (String part : types.split("\\+")) {
            String[] r = part.split("-");
            try {
                int from = Integer.parseInt(r[0]);
                int to = r.length >= 2 ? Integer.parseInt(r[1]) : from;
                if (type >= from && type <= to) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a number: holds nothing
            }
        }
        return false;
    }

    /**
     * The newest file in dir matched by p whose groups 1.. equal wanted (null = any), with the
     * hardware version in group hwGroup (checked when hw is a version) and software version in the
     * last group: {file, description, softwareVersion, hardwareVersion}, or null.
     */
    JsonObject newestPart(File dir, Pattern p, String[] wanted, String hw) throws IOException {
        Matcher best = null;
        String bestName = null;
        for (String n : names(dir)) {
            Matcher m = p.matcher(n);
            if (!m.matches()) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < wanted.length; i++) {
                ok &= wanted[i] == null || wanted[i].equals(m.group(i + 1));
            }
            int hwGroup = m.groupCount() - 1;
            if (isVersion(hw) && compareVersions(hw, m.group(hwGroup)) != 0) {
                ok = false;
            }
            if (ok && (best == null || compareVersions(m.group(m.groupCount()), best.group(best.groupCount())) > 0)) {
                best = m;
                bestName = n;
            }
        }
        if (best == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("file", urlPath(new File(dir, bestName)));
        o.addProperty("description", description(dir, bestName));
        o.addProperty("softwareVersion", best.group(best.groupCount()));
        o.addProperty("hardwareVersion", best.group(best.groupCount() - 1));
        return o;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals(FEEDBACK)) {
                feedback(ex);
                return;
            }
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                HttpSupport.sendText(ex, 405, "use GET");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.contains("..") || path.contains("\\")) {
                HttpSupport.sendText(ex, 404, "not found");
                return;
            }
            Map<String, String> q = HttpSupport.parseForm(ex.getRequestURI().getRawQuery());
            File file = new File(root, path);
            File dir = path.endsWith("/") ? file : file.getParentFile();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (file.isFile()) {
                byte[] b = Files.readAllBytes(file.toPath());
                String type = name.endsWith(".json") ? "application/json" : name.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "application/octet-stream";
                HttpSupport.send(ex, 200, type, b);
                return;
            }
            switch (name) {
                case "ver.json": {
                    JsonObject o = dir.isDirectory() ? phoneVersion(dir) : null;
                    if (o == null) {
                        HttpSupport.sendText(ex, 404, "no APK in " + path);
                    } else {
                        HttpSupport.send(ex, 200, "application/json;charset=GB2312",
                                HttpSupport.GSON.toJson(o).getBytes(GB2312));
                    }
                    return;
                }
                case "ver_board.json": {
                    JsonArray a = dir.isDirectory() ? boardPackages(dir, null) : new JsonArray();
                    if (a.size() == 0) {
                        HttpSupport.sendText(ex, 404, "no board image in " + path);
                    } else {
                        JsonObject o = new JsonObject();
                        o.add("DeviceApp", a);
                        HttpSupport.sendJson(ex, 200, o);
                    }
                    return;
                }
                case "device_upgrade.php": {
                    Integer type = null;
                    try {
                        type = Integer.valueOf(q.getOrDefault("hardwareType", "").trim());
                    } catch (NumberFormatException e) {
                        // none given: every package
                    }
                    JsonObject o = new JsonObject();
                    o.add("DeviceApp", boardPackages(new File(dir, "device"), type));
                    HttpSupport.sendJson(ex, 200, o);
                    return;
                }
                case "canbus_upgrade_new.php": {
                    String car = q.get("canbusCartype");
                    JsonObject o = car == null ? null : newestPart(new File(dir, "canbus"), CANBUS,
                            new String[]{car}, q.get("canbusHardwareVersion"));
                    HttpSupport.sendJson(ex, 200, o != null ? o : error("no CANBUS package for car type " + car));
                    return;
                }
                case "disp_upgrade.php": {
                    String car = q.get("dispCartype");
                    JsonObject o = car == null ? null : newestPart(new File(dir, "disp"), DISP,
                            new String[]{car, q.get("dispSubCartype")}, q.get("dispHardwareVersion"));
                    HttpSupport.sendJson(ex, 200, o != null ? o : error("no display package for car type " + car));
                    return;
                }
                default:
                    HttpSupport.sendText(ex, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            HttpSupport.sendText(ex, 500, String.valueOf(e));
        }
    }

    /**
     * A problem report (feedback.FeedbackTask): the multipart part "file" kept under its own file
     * name in the feedback folder; 200, or 400 when the post holds no such part.
     */
    private void feedback(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String body = new String(HttpSupport.readBody(ex), StandardCharsets.ISO_8859_1);
        for (String part : b.find() ? body.split("\r\n--" + Pattern.quote(b.group(1))) : new String[0]) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"file\"; filename=\"([^\"/\\\\]+)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find() && !name.group(1).startsWith(".")) {
                File dir = new File(root, FEEDBACK).getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                Files.write(new File(dir, name.group(1)).toPath(), part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1));
                HttpSupport.sendText(ex, 200, "ok");
                return;
            }
        }
        HttpSupport.sendText(ex, 400, "no part \"file\"");
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
