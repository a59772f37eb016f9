/*
 * Stand-in for the Hi-Fi music shop server (http://if2.hifiok.com, "/interface2/ws/...") that
 * app.hifi.api.HifiApi calls through app.request.ApiRequestThread / SignedRequest. Plain Java, no
 * Android classes; a JDK HttpServer on 127.0.0.1 only. Its content comes from its own data file
 * hifi-catalogue.json (on the class path beside this class): artists and their groups, albums
 * with disks, tracks, packs (music lists), broadcasts, first-page menus and hot keywords. The
 * account of the one device it serves (set length, downloads left, purchased songs, channel
 * credit) and the search-key counts live in memory.
 *
 * Every "/interface2/ws/" request must carry the query the app builds, "apikey=<device number>"
 * and "&signature=" last (the stripped query HMAC-SHA1'd with the API key, Base64, stripped);
 * a missing or wrong one, or another device number, is answered HTTP 403 with
 * {"errorcode":..,"message":..} (the app reports 1005). JSON replies use the field names of
 * com.minelix.ams501.hifi.data.*:
 *   POST content/searchproduct (searchtype 1 album, 5 music, 10 artist, other = all; startitem,
 *        maxitem; body key) -> SearchResults; the key is counted for keyfrequency
 *   POST content/keyfrequency -> HotSearchKeyword, keys ranked by how often they were searched
 *   GET  content/music/detail (id) -> SongDetail; content/album/detail (id) -> AlbumDetails;
 *        content/album/list (id, startitem, maxitems, type 2 = a menu's or broadcast's albums,
 *        3 = an artist's) -> AlbumList; content/artistgroup/list -> [ArtistCategory];
 *        content/artistgroup/detail (id, startitem, maxitems) -> ArtistList;
 *        content/pack/detail (id) -> MusicListDetails; tv/index -> FirstPage
 *   POST order/albummusic (body ordertype=5, contentid, username, type=newDownload) -> ResultCode:
 *        15 unknown user, 25 other ordertype/type, 10 not on sale, 11 set not in service,
 *        5 already bought, 40 no downloads left, 35 fewer left than the album needs,
 *        30 bought (one download of the set used per priced song)
 *   GET  order/checkBuyPermission (accountNo, month) -> {result}: the account may renew, month is
 *        one of the tariff's terms and the set would not reach past maxMonthsAhead
 *   GET  account/getUserAccountNo -> {accountNo}
 *   GET  order/checkSetInfo (accountNo) -> AccountInfo {startDate, endDate (yyyy-MM-dd),
 *        inService "Y"/"N", leftCount}
 *   GET  order/renewSet (accountNo, price, month) -> {result}: true only when the permission
 *        rules hold, price is the tariff's monthPrice * month, and the channel's prepaid credit
 *        (setting hifi.channelCredit, 0 in the data file) covers it; then the credit is charged,
 *        the set extended and downloadsPerMonth * month downloads added. Nothing else renews.
 *   GET  stream/listen/<id> (terminaltype, accountNo; the app's SongDetail.listenurl, signed by
 *        HifiApi.requestRaw) -> the audio itself, an MP3 (audio/mpeg) as a normal-quality
 *        download is, so it is a play URL that can be handed to the device stand-in; needs the
 *        set in service
 *   GET  stream/play/<id>/<q> (SongDetail.playurl, AudioFile.musicUrl) -> StreamMedia {url, date,
 *        x-oss-security-token, Authorization}; needs the set in service
 *   GET  stream/download/<id>/<q> (SongDetail.downloadUrl; username) -> StreamMedia; needs the
 *        song bought (or free)
 *   GET  /media/<id>/<q>.wav with the date, x-oss-security-token and Authorization headers of a
 *        StreamMedia it issued (valid one hour) -> audio/wav; else 403
 *   GET  /img/<kind>/<id>.png[@!<size>] -> a one-colour PNG (cover and artist pictures)
 * The audio is a made-up tone (MediaFiles.wav), hifi.media.seconds long, in the quality's format
 * (SQ 16 bit 44.1 kHz, 24-bit files 24 bit 96 kHz); the listen file is silent MP3 frames
 * (MusicLibrary.silentMp3).
 *
 * Settings (system properties "hifi.*", overridden by the map given to start() or by
 * "key=value" / "--key=value" arguments of main, where "hifi." may be left out):
 *   hifi.port            port, 0 = any free port (default 0)
 *   hifi.deviceNumber    the device number expected as "apikey" (default: the data file's)
 *   hifi.apiKey          the HMAC key (default: the data file's)
 *   hifi.daysLeft        days until the set ends, negative = ended (default: the data file's)
 *   hifi.leftCount       downloads left in the set (default: the data file's)
 *   hifi.channelCredit   prepaid credit that renewals are charged to (default: the data file's, 0)
 *   hifi.catalogue       a data file to read instead of the one on the class path
 *   hifi.media.seconds   length of the made-up audio (default 8)
 * main prints "HifiShopServer ready port=P url=http://127.0.0.1:P deviceNumber=D accountNo=A" and
 * runs until "quit" on standard input. Point the app at it with the system property
 * ams501.hifi.url=http://127.0.0.1:P (read by HifiApi.baseUrl()).
 */
package stubs.hifi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HifiShopServer {

    public static final String PREFIX = "hifi.";
    public static final String CATALOGUE = "/stubs/hifi/hifi-catalogue.json";
    private static final String WS = "/interface2/ws/";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final long GRANT_MILLIS = 3600_000L;

    private final HttpServer server;
    private final String baseUrl;
    private final String deviceNumber;
    private final String apiKey;
    private final String mediaSecret;
    private final int mediaSeconds;

    private final Map<Long, JsonObject> artists = new LinkedHashMap<>();
    private final Map<Long, JsonObject> groups = new LinkedHashMap<>();
    private final Map<Long, JsonObject> albums = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tracks = new LinkedHashMap<>();
    private final Map<Long, JsonObject> packs = new LinkedHashMap<>();
    private final Map<Long, JsonObject> broadcasts = new LinkedHashMap<>();
    private final List<JsonObject> menus = new ArrayList<>();
    private final Map<Long, Long> trackAlbum = new HashMap<>();
    private final Map<Long, Integer> trackNo = new HashMap<>();

    private final double monthPrice;
    private final Set<Integer> months = new HashSet<>();
    private final int downloadsPerMonth;
    private final int maxMonthsAhead;

    // account state, guarded by this
    private final long accountNo;
    private final boolean renewable;
    private LocalDate startDate;
    private LocalDate endDate;
    private int leftCount;
    private double channelCredit;
    private final Set<Long> purchased = new LinkedHashSet<>();
    /** search key -> {searchKey, chineseChar, abbreviation, count}, guarded by this */
    private final Map<String, JsonObject> keywords = new LinkedHashMap<>();

    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    /** A StreamMedia handed out: the media path it opens and until when. */
    private static final class Grant {
        final String path;
        final long expires;

        Grant(String path, long expires) {
            this.path = path;
            this.expires = expires;
        }
    }

    /** A request the server refuses: HTTP status, errorcode and message of the JSON reply. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private HifiShopServer(Map<String, String> settings) throws IOException {
        JsonObject cat = HttpSupport.readJson(HifiShopServer.class, CATALOGUE, settings.get("hifi.catalogue"));
        for (JsonElement e : cat.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("artistGroups")) {
            groups.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("tracks")) {
            tracks.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("albums")) {
            JsonObject a = e.getAsJsonObject();
            long id = a.get("id").getAsLong();
            albums.put(id, a);
            int no = 1;
            for (JsonElement disk : a.getAsJsonArray("disks")) {
                for (JsonElement t : disk.getAsJsonArray()) {
                    trackAlbum.put(t.getAsLong(), id);
                    trackNo.put(t.getAsLong(), no++);
                }
            }
        }
        for (JsonElement e : cat.getAsJsonArray("packs")) {
            packs.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("broadcasts")) {
            broadcasts.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("menus")) {
            menus.add(e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("hotKeywords")) {
            JsonObject k = e.getAsJsonObject().deepCopy();
            keywords.put(k.get("searchKey").getAsString(), k);
        }
        JsonObject tariff = cat.getAsJsonObject("tariff");
        monthPrice = tariff.get("monthPrice").getAsDouble();
        for (JsonElement e : tariff.getAsJsonArray("months")) {
            months.add(e.getAsInt());
        }
        downloadsPerMonth = tariff.get("downloadsPerMonth").getAsInt();
        maxMonthsAhead = tariff.get("maxMonthsAhead").getAsInt();
        channelCredit = Double.parseDouble(settings.getOrDefault("hifi.channelCredit",
                tariff.get("channelCredit").getAsString()));

        JsonObject acc = cat.getAsJsonObject("account");
        accountNo = acc.get("accountNo").getAsLong();
        renewable = acc.get("renewable").getAsBoolean();
        deviceNumber = settings.getOrDefault("hifi.deviceNumber", acc.get("deviceNumber").getAsString());
        apiKey = settings.getOrDefault("hifi.apiKey", acc.get("apiKey").getAsString());
        LocalDate today = LocalDate.now();
        startDate = today.minusDays(acc.get("startedDaysAgo").getAsLong());
        endDate = today.plusDays(Long.parseLong(settings.getOrDefault("hifi.daysLeft", acc.get("daysLeft").getAsString())));
        leftCount = Integer.parseInt(settings.getOrDefault("hifi.leftCount", acc.get("leftCount").getAsString()));
        for (JsonElement e : acc.getAsJsonArray("purchased")) {
            purchased.add(e.getAsLong());
        }

        mediaSeconds = Integer.parseInt(settings.getOrDefault("hifi.media.seconds", "8"));
        byte[] secret = new byte[20];
        new SecureRandom().nextBytes(secret);
        mediaSecret = java.util.HexFormat.of().formatHex(secret);

        server = HttpSupport.bind(Integer.parseInt(settings.getOrDefault("hifi.port", "0")), "hifi-shop");
        baseUrl = "http://" + HttpSupport.HOST + ":" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts with the "hifi.*" system properties overridden by settings. */
    public static HifiShopServer start(Map<String, String> settings) throws IOException {
        return new HifiShopServer(HttpSupport.settings(PREFIX, settings));
    }

    /** Starts with "key=value" or "--key=value" arguments ("hifi." may be left out). */
    public static HifiShopServer start(String... args) throws IOException {
        return start(HttpSupport.argsToSettings(PREFIX, args));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for the app's ams501.hifi.url. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getApiKey() {
        return apiKey;
    }

    public long getAccountNo() {
        return accountNo;
    }

    public void stop() {
        HttpSupport.stop(server);
    }

    public String describe() {
        return "HifiShopServer ready port=" + getPort() + " url=" + baseUrl + " deviceNumber=" + deviceNumber
                + " accountNo=" + accountNo;
    }

    public static void main(String[] args) throws Exception {
        HifiShopServer s = start(args);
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

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                image(ex, path);
                return;
            }
            if (path.startsWith("/media/")) {
                media(ex, path);
                return;
            }
            if (!path.startsWith(WS)) {
                throw new Refusal(404, 404, "no such path: " + path);
            }
            Map<String, String> p = verify(ex);
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(HttpSupport.readBody(ex), StandardCharsets.UTF_8);
                for (Map.Entry<String, String> e : HttpSupport.parseForm(body).entrySet()) {
                    p.putIfAbsent(e.getKey(), e.getValue());
                }
            }
            String call = path.substring(WS.length());
            if (call.startsWith("stream/")) {
                stream(ex, call, p);
                return;
            }
            HttpSupport.sendJson(ex, 200, route(ex.getRequestMethod(), call, p));
        } catch (Refusal r) {
            JsonObject o = new JsonObject();
            o.addProperty("errorcode", r.code);
            o.addProperty("message", r.getMessage());
            HttpSupport.sendJson(ex, r.status, o);
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("errorcode", 500);
            o.addProperty("message", String.valueOf(e));
            HttpSupport.sendJson(ex, 500, o);
        }
    }

    /** Checks apikey and signature of the query; returns its parameters. */
    private Map<String, String> verify(HttpExchange ex) throws Refusal {
        String[] signed = HttpSupport.splitSigned(ex.getRequestURI().getRawQuery());
        if (signed == null) {
            throw new Refusal(403, 401, "signature missing");
        }
        Map<String, String> q = HttpSupport.parseForm(signed[0]);
        if (!deviceNumber.equals(q.get("apikey"))) {
            throw new Refusal(403, 402, "unknown apikey");
        }
        if (!HttpSupport.sameSignature(HttpSupport.sign(signed[0], apiKey), signed[1])) {
            throw new Refusal(403, 403, "signature mismatch");
        }
        return new HashMap<>(q);
    }

    private JsonElement route(String method, String call, Map<String, String> p) throws Refusal {
        switch (call) {
            case "content/searchproduct":
                needMethod(method, "POST");
                return search(p);
            case "content/keyfrequency":
                needMethod(method, "POST");
                return hotKeywords();
            case "content/music/detail":
                needMethod(method, "GET");
                return songDetail(longParam(p, "id"));
            case "content/album/detail":
                needMethod(method, "GET");
                return albumDetails(longParam(p, "id"));
            case "content/album/list":
                needMethod(method, "GET");
                return albumList(p);
            case "content/artistgroup/list":
                needMethod(method, "GET");
                return artistGroups();
            case "content/artistgroup/detail":
                needMethod(method, "GET");
                return artistList(p);
            case "content/pack/detail":
                needMethod(method, "GET");
                return packDetails(longParam(p, "id"));
            case "tv/index":
                needMethod(method, "GET");
                return firstPage();
            case "order/albummusic":
                needMethod(method, "POST");
                return order(p);
            case "order/checkBuyPermission":
                needMethod(method, "GET");
                return result(checkBuyPermission(longParam(p, "accountNo"), (int) longParam(p, "month")));
            case "account/getUserAccountNo":
                needMethod(method, "GET");
                JsonObject o = new JsonObject();
                o.addProperty("accountNo", accountNo);
                return o;
            case "order/checkSetInfo":
                needMethod(method, "GET");
                return setInfo(longParam(p, "accountNo"));
            case "order/renewSet":
                needMethod(method, "GET");
                return result(renewSet(longParam(p, "accountNo"), doubleParam(p, "price"), (int) longParam(p, "month")));
            default:
                throw new Refusal(404, 404, "no such call: " + call);
        }
    }

    private static void needMethod(String method, String wanted) throws Refusal {
        if (!wanted.equals(method)) {
            throw new Refusal(405, 405, "use " + wanted);
        }
    }

    private static long longParam(Map<String, String> p, String name) throws Refusal {
        String v = p.get(name);
        if (v == null) {
            throw new Refusal(400, 400, "missing " + name);
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, 400, "bad " + name + ": " + v);
        }
    }

    private static double doubleParam(Map<String, String> p, String name) throws Refusal {
        String v = p.get(name);
        if (v == null) {
            throw new Refusal(400, 400, "missing " + name);
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, 400, "bad " + name + ": " + v);
        }
    }

    private static int intParam(Map<String, String> p, String name, int dflt) throws Refusal {
        return p.containsKey(name) ? (int) longParam(p, name) : dflt;
    }

    private static JsonObject result(boolean b) {
        JsonObject o = new JsonObject();
        o.addProperty("result", b);
        return o;
    }

    // ------------------------------------------------------------------ catalogue replies

    private String img(String kind, long id) {
        return baseUrl + "/img/" + kind + "/" + id + ".png";
    }

    private String streamUrl(String kind, long trackId, String quality) {
        return baseUrl + WS + "stream/" + kind + "/" + trackId + (quality == null ? "" : "/" + quality);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private String artistName(long artistId) {
        JsonObject a = artists.get(artistId);
        return a == null ? "" : str(a, "name");
    }

    private JsonObject albumOf(long trackId) {
        Long a = trackAlbum.get(trackId);
        return a == null ? null : albums.get(a);
    }

    private boolean onSale(long trackId) {
        JsonObject a = albumOf(trackId);
        return tracks.containsKey(trackId) && a != null && a.get("state").getAsInt() == 1;
    }

    private static int seconds(String time) {
        String[] mmss = time.split(":");
        int s = 0;
        for (String part : mmss) {
            s = s * 60 + Integer.parseInt(part.trim());
        }
        return s;
    }

    private static String time(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The quality code of a file name in URLs: "HQ 24bit" -> "hq24bit". */
    private static String qualityCode(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static int bitDepth(String fileName) {
        return fileName.contains("24") ? 24 : 16;
    }

    private static int sampleRate(int bits) {
        return bits == 24 ? 96000 : 44100;
    }

    /** The file names of a track, e.g. ["SQ", "HQ 24bit"]. */
    private List<String> files(long trackId) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : tracks.get(trackId).getAsJsonArray("files")) {
            l.add(e.getAsString());
        }
        return l;
    }

    /** Bytes of the whole song as 2-channel PCM in the file's format. */
    private long pcmBytes(long trackId, String fileName) {
        int bits = bitDepth(fileName);
        return (long) seconds(str(tracks.get(trackId), "time")) * sampleRate(bits) * 2 * (bits / 8);
    }

    private JsonArray audioFiles(long trackId) {
        JsonArray a = new JsonArray();
        int i = 1;
        for (String f : files(trackId)) {
            JsonObject o = new JsonObject();
            o.addProperty("audioCategoryId", i++);
            o.addProperty("bitDepth", bitDepth(f));
            o.addProperty("code", f.contains("DTS") ? "DTS" : "WAV");
            o.addProperty("musicUrl", streamUrl("play", trackId, qualityCode(f)));
            o.addProperty("name", f);
            o.addProperty("size", Math.round(pcmBytes(trackId, f) / 10485.76) / 100.0);
            a.add(o);
        }
        return a;
    }

    /** The quality a download gets: the last non-DTS file (the best one). */
    private String downloadQuality(long trackId) {
        String best = null;
        for (String f : files(trackId)) {
            if (!f.contains("DTS")) {
                best = f;
            }
        }
        return best == null ? files(trackId).get(0) : best;
    }

    private JsonObject music(long trackId) {
        JsonObject t = tracks.get(trackId);
        JsonObject a = albumOf(trackId);
        long albumId = a.get("id").getAsLong();
        long artistId = a.get("artistId").getAsLong();
        JsonObject m = new JsonObject();
        m.addProperty("albumid", String.valueOf(albumId));
        m.addProperty("albumimg", img("album", albumId));
        m.addProperty("albumname", str(a, "name"));
        m.addProperty("artist", artistName(artistId));
        m.addProperty("artistid", String.valueOf(artistId));
        m.add("audioFileList", audioFiles(trackId));
        m.addProperty("id", trackId);
        m.addProperty("isFlac", files(trackId).isEmpty() ? 0 : 1);
        m.addProperty("kwid", "");
        m.addProperty("name", str(t, "name"));
        m.addProperty("playurl", streamUrl("play", trackId, qualityCode(files(trackId).get(0))));
        m.addProperty("price", t.get("price").getAsFloat());
        m.addProperty("productid", String.valueOf(trackId));
        m.addProperty("state", a.get("state").getAsInt());
        m.addProperty("tafid", String.valueOf(trackId));
        m.addProperty("testurl", streamUrl("listen", trackId, null));
        m.addProperty("totaltime", str(t, "time"));
        m.addProperty("trackno", trackNo.get(trackId));
        return m;
    }

    private JsonObject songDetail(long trackId) throws Refusal {
        JsonObject t = tracks.get(trackId);
        JsonObject a = albumOf(trackId);
        if (t == null || a == null) {
            throw new Refusal(404, 10, "no such music: " + trackId);
        }
        long albumId = a.get("id").getAsLong();
        long artistId = a.get("artistId").getAsLong();
        List<String> files = files(trackId);
        JsonObject s = new JsonObject();
        s.addProperty("albumname", str(a, "name"));
        s.addProperty("albumid", albumId);
        s.addProperty("albumimg", img("album", albumId));
        s.addProperty("name", str(t, "name"));
        s.addProperty("artistname", artistName(artistId));
        s.addProperty("artistid", String.valueOf(artistId));
        s.addProperty("tafid", trackId);
        s.addProperty("productid", trackId);
        s.addProperty("companyname", str(a, "company"));
        s.addProperty("publishtime", str(a, "publishtime"));
        s.addProperty("price", t.get("price").getAsFloat());
        s.addProperty("lyrics", str(t, "lyrics"));
        s.addProperty("flacAvail", files.stream().anyMatch(f -> !f.contains("DTS")) ? 1 : 0);
        s.addProperty("downloadUrl", streamUrl("download", trackId, qualityCode(downloadQuality(trackId))));
        s.add("audioFileList", audioFiles(trackId));
        s.addProperty("playtimes", str(t, "time"));
        s.addProperty("size", pcmBytes(trackId, files.get(0)));
        s.addProperty("score", a.get("score").getAsFloat());
        s.addProperty("mp3Avail", 1);
        s.addProperty("kwid", 0);
        s.addProperty("playurl", streamUrl("play", trackId, qualityCode(files.get(0))));
        s.addProperty("id", trackId);
        s.addProperty("listenurl", streamUrl("listen", trackId, null));
        s.addProperty("technology", str(a, "technology"));
        s.addProperty("state", String.valueOf(a.get("state").getAsInt()));
        s.addProperty("language", str(a, "language"));
        s.addProperty("smallimg", img("album", albumId));
        return s;
    }

    private JsonObject albumDetails(long albumId) throws Refusal {
        JsonObject a = albums.get(albumId);
        if (a == null) {
            throw new Refusal(404, 10, "no such album: " + albumId);
        }
        JsonArray disks = new JsonArray();
        int count = 0;
        int secs = 0;
        long bytes = 0;
        boolean allFlac = true;
        for (JsonElement disk : a.getAsJsonArray("disks")) {
            JsonArray musics = new JsonArray();
            for (JsonElement t : disk.getAsJsonArray()) {
                long id = t.getAsLong();
                musics.add(music(id));
                count++;
                secs += seconds(str(tracks.get(id), "time"));
                bytes += pcmBytes(id, files(id).get(0));
                allFlac &= files(id).stream().anyMatch(f -> !f.contains("DTS"));
            }
            JsonObject d = new JsonObject();
            d.add("musics", musics);
            disks.add(d);
        }
        String quality = str(a, "quality");
        JsonObject o = new JsonObject();
        o.addProperty("aafid", albumId);
        o.addProperty("artists", artistName(a.get("artistId").getAsLong()));
        o.addProperty("bigimg", img("album", albumId));
        o.addProperty("bitDepth", quality.startsWith("24") ? "24" : "16");
        o.addProperty("cn_name", str(a, "cnName"));
        o.addProperty("companyName", str(a, "company"));
        o.add("disks", disks);
        o.addProperty("id", albumId);
        o.addProperty("introduction", str(a, "introduction"));
        o.addProperty("isfullflac", allFlac ? 1 : 0);
        o.addProperty("kwid", 0);
        o.addProperty("language", str(a, "language"));
        o.addProperty("musiccount", count);
        o.addProperty("name", str(a, "name"));
        o.addProperty("playtime", time(secs));
        o.addProperty("price", a.get("price").getAsFloat());
        o.addProperty("productid", albumId);
        o.addProperty("publishtime", str(a, "publishtime"));
        o.addProperty("quality", quality);
        o.addProperty("reference", str(a, "reference"));
        o.addProperty("score", a.get("score").getAsFloat());
        o.addProperty("size", String.format(Locale.ROOT, "%.1fMB", bytes / 1048576.0));
        o.addProperty("smallimg", img("album", albumId));
        o.addProperty("state", a.get("state").getAsInt());
        o.addProperty("technology", str(a, "technology"));
        return o;
    }

    private JsonObject albumListItem(JsonObject a) {
        long id = a.get("id").getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("artist", artistName(a.get("artistId").getAsLong()));
        o.addProperty("cn_name", str(a, "cnName"));
        o.addProperty("id", id);
        o.addProperty("kwid", 0);
        o.addProperty("name", str(a, "name"));
        o.addProperty("smallimg", img("album", id));
        return o;
    }

    /** type 2: the albums of a first-page menu or a broadcast; type 3: an artist's albums. */
    private JsonObject albumList(Map<String, String> p) throws Refusal {
        long id = longParam(p, "id");
        int type = intParam(p, "type", 2);
        int start = intParam(p, "startitem", 0);
        int max = intParam(p, "maxitems", 20);
        List<JsonObject> all = new ArrayList<>();
        if (type == 2) {
            JsonArray ids = null;
            for (JsonObject m : menus) {
                if (m.get("menuid").getAsLong() == id) {
                    ids = m.getAsJsonArray("albums");
                }
            }
            if (ids == null && broadcasts.containsKey(id)) {
                ids = broadcasts.get(id).getAsJsonArray("albums");
            }
            if (ids == null) {
                throw new Refusal(404, 10, "no such list: " + id);
            }
            for (JsonElement e : ids) {
                all.add(albums.get(e.getAsLong()));
            }
        } else if (type == 3) {
            if (!artists.containsKey(id)) {
                throw new Refusal(404, 10, "no such artist: " + id);
            }
            for (JsonObject a : albums.values()) {
                if (a.get("artistId").getAsLong() == id) {
                    all.add(a);
                }
            }
        } else {
            throw new Refusal(400, 400, "unknown list type " + type);
        }
        all.removeIf(a -> a == null || a.get("state").getAsInt() != 1);
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start); i < all.size() && page.size() < max; i++) {
            page.add(albumListItem(all.get(i)));
        }
        JsonObject o = new JsonObject();
        o.add("album", page);
        o.addProperty("gerentotal", all.size());
        o.addProperty("num", page.size());
        o.addProperty("total", all.size());
        return o;
    }

    private JsonArray artistGroups() {
        JsonArray a = new JsonArray();
        for (JsonObject g : groups.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.get("id").getAsInt());
            o.addProperty("name", str(g, "name"));
            a.add(o);
        }
        return a;
    }

    private JsonObject artistItem(long artistId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", artistId);
        o.addProperty("name", artistName(artistId));
        o.addProperty("smallimg", img("artist", artistId));
        return o;
    }

    private JsonObject artistList(Map<String, String> p) throws Refusal {
        long id = longParam(p, "id");
        JsonObject g = groups.get(id);
        if (g == null) {
            throw new Refusal(404, 10, "no such artist group: " + id);
        }
        int start = intParam(p, "startitem", 0);
        int max = intParam(p, "maxitems", 20);
        JsonArray ids = g.getAsJsonArray("artists");
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start); i < ids.size() && page.size() < max; i++) {
            page.add(artistItem(ids.get(i).getAsLong()));
        }
        JsonObject o = new JsonObject();
        o.add("list", page);
        o.addProperty("total", ids.size());
        return o;
    }

    private JsonObject packDetails(long packId) throws Refusal {
        JsonObject pk = packs.get(packId);
        if (pk == null) {
            throw new Refusal(404, 10, "no such pack: " + packId);
        }
        JsonArray musics = new JsonArray();
        for (JsonElement t : pk.getAsJsonArray("tracks")) {
            if (onSale(t.getAsLong())) {
                musics.add(music(t.getAsLong()));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("bigimg", img("pack", packId));
        o.addProperty("id", packId);
        o.addProperty("introduction", str(pk, "introduction"));
        o.addProperty("isFlac", 1);
        o.addProperty("kwid", 0);
        o.addProperty("mafid", packId);
        o.add("musicListItems", musics);
        o.add("musics", musics.deepCopy());
        o.addProperty("name", str(pk, "name"));
        o.addProperty("price", pk.get("price").getAsFloat());
        o.addProperty("productid", packId);
        o.addProperty("reference", "");
        o.addProperty("score", pk.get("score").getAsFloat());
        o.addProperty("smallimg", img("pack", packId));
        o.addProperty("state", 1);
        return o;
    }

    private JsonObject sliderContent(JsonObject item, int order) {
        String type = str(item, "type");
        JsonObject o = new JsonObject();
        String albumName = "", artistName = "", title = str(item, "title"), imgUrl = "", linkUrl = str(item, "linkUrl");
        long contentId = item.has("id") ? item.get("id").getAsLong() : 0;
        float price = 0;
        switch (type) {
            case "album": {
                JsonObject a = albums.get(contentId);
                albumName = str(a, "name");
                artistName = artistName(a.get("artistId").getAsLong());
                title = albumName;
                imgUrl = img("album", contentId);
                price = a.get("price").getAsFloat();
                break;
            }
            case "track": {
                JsonObject a = albumOf(contentId);
                albumName = str(a, "name");
                artistName = artistName(a.get("artistId").getAsLong());
                title = str(tracks.get(contentId), "name");
                imgUrl = img("album", a.get("id").getAsLong());
                price = tracks.get(contentId).get("price").getAsFloat();
                break;
            }
            case "musiclist": {
                JsonObject pk = packs.get(contentId);
                title = str(pk, "name");
                imgUrl = img("pack", contentId);
                price = pk.get("price").getAsFloat();
                break;
            }
            case "broadcast":
                title = str(broadcasts.get(contentId), "title");
                imgUrl = img("broadcast", contentId);
                break;
            default:
                imgUrl = img("link", Math.abs((long) title.hashCode()));
                break;
        }
        o.addProperty("albumName", albumName);
        o.addProperty("artistName", artistName);
        o.addProperty("contentId", contentId);
        o.addProperty("contentTitle", title);
        o.addProperty("displayOrder", order);
        o.addProperty("imgUrl", imgUrl);
        o.addProperty("linkUrl", linkUrl);
        o.addProperty("price", price);
        o.addProperty("type", type);
        return o;
    }

    private JsonObject firstPage() {
        JsonArray ms = new JsonArray();
        int order = 1;
        for (JsonObject m : menus) {
            JsonArray items = new JsonArray();
            int i = 1;
            for (JsonElement e : m.getAsJsonArray("items")) {
                items.add(sliderContent(e.getAsJsonObject(), i++));
            }
            JsonObject o = new JsonObject();
            o.addProperty("displayOrder", order++);
            o.addProperty("menuid", m.get("menuid").getAsInt());
            o.addProperty("menuname", str(m, "menuname"));
            o.addProperty("menutype", str(m, "menutype"));
            o.add("sliderContent", items);
            o.addProperty("sliderid", m.get("sliderid").getAsInt());
            o.addProperty("tagid", m.get("tagid").getAsInt());
            ms.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("COUNT", ms.size());
        o.add("menus", ms);
        return o;
    }

    // ------------------------------------------------------------------ search

    private static boolean has(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    private JsonObject search(Map<String, String> p) throws Refusal {
        String key = p.getOrDefault("key", "").trim();
        int type = intParam(p, "searchtype", 0);
        int start = intParam(p, "startitem", 0);
        int max = intParam(p, "maxitem", 10);
        if (!key.isEmpty()) {
            countKey(key);
        }
        String k = key.toLowerCase(Locale.ROOT);
        List<JsonObject> albumHits = new ArrayList<>(), musicHits = new ArrayList<>(), artistHits = new ArrayList<>();
        if (!k.isEmpty()) {
            for (JsonObject a : albums.values()) {
                long id = a.get("id").getAsLong();
                String artist = artistName(a.get("artistId").getAsLong());
                if (a.get("state").getAsInt() == 1
                        && (has(str(a, "name"), k) || has(str(a, "cnName"), k) || has(artist, k))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("albumid", String.valueOf(id));
                    o.addProperty("albumimg", img("album", id));
                    o.addProperty("albumname", str(a, "name"));
                    o.addProperty("artistid", String.valueOf(a.get("artistId").getAsLong()));
                    o.addProperty("artistname", artist);
                    o.addProperty("contentid", id);
                    o.addProperty("imgurl", img("album", id));
                    o.addProperty("kuwoid", "");
                    o.addProperty("name", str(a, "name"));
                    o.addProperty("state", 1);
                    o.addProperty("type", "album");
                    albumHits.add(o);
                }
            }
            for (JsonObject t : tracks.values()) {
                long id = t.get("id").getAsLong();
                if (!onSale(id)) {
                    continue;
                }
                JsonObject a = albumOf(id);
                String artist = artistName(a.get("artistId").getAsLong());
                if (has(str(t, "name"), k) || has(str(a, "name"), k) || has(artist, k)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("albumid", String.valueOf(a.get("id").getAsLong()));
                    o.addProperty("albumimg", img("album", a.get("id").getAsLong()));
                    o.addProperty("albumname", str(a, "name"));
                    o.addProperty("artistid", String.valueOf(a.get("artistId").getAsLong()));
                    o.addProperty("artistname", artist);
                    o.addProperty("contentid", id);
                    o.addProperty("imgurl", img("album", a.get("id").getAsLong()));
                    o.addProperty("kuwoid", "");
                    o.addProperty("name", str(t, "name"));
                    o.addProperty("state", 1);
                    o.addProperty("type", "music");
                    musicHits.add(o);
                }
            }
            for (JsonObject ar : artists.values()) {
                if (has(str(ar, "name"), k)) {
                    long id = ar.get("id").getAsLong();
                    JsonObject o = new JsonObject();
                    o.addProperty("albumid", "");
                    o.addProperty("albumimg", "");
                    o.addProperty("albumname", "");
                    o.addProperty("artistid", String.valueOf(id));
                    o.addProperty("artistname", str(ar, "name"));
                    o.addProperty("contentid", id);
                    o.addProperty("imgurl", img("artist", id));
                    o.addProperty("kuwoid", "");
                    o.addProperty("name", str(ar, "name"));
                    o.addProperty("state", 1);
                    o.addProperty("type", "artist");
                    artistHits.add(o);
                }
            }
        }
        List<JsonObject> chosen;
        if (type == 1) {
            chosen = albumHits;
        } else if (type == 5) {
            chosen = musicHits;
        } else if (type == 10) {
            chosen = artistHits;
        } else {
            chosen = new ArrayList<>(albumHits);
            chosen.addAll(musicHits);
            chosen.addAll(artistHits);
        }
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start); i < chosen.size() && page.size() < max; i++) {
            page.add(chosen.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", chosen.size());
        o.addProperty("itemnum", page.size());
        o.addProperty("album", albumHits.size());
        o.addProperty("artist", artistHits.size());
        o.addProperty("music", musicHits.size());
        o.add("list", page);
        return o;
    }

    private synchronized void countKey(String key) {
        JsonObject k = keywords.get(key);
        if (k == null) {
            k = new JsonObject();
            k.addProperty("searchKey", key);
            k.addProperty("chineseChar", key);
            k.addProperty("abbreviation", "");
            k.addProperty("count", 0);
            keywords.put(key, k);
        }
        k.addProperty("count", k.get("count").getAsLong() + 1);
    }

    /** The ten most searched keys, most searched first. */
    private synchronized JsonObject hotKeywords() {
        List<JsonObject> l = new ArrayList<>(keywords.values());
        l.sort(Comparator.comparingLong((JsonObject o) -> o.get("count").getAsLong()).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject k : l.subList(0, Math.min(10, l.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("abbreviation", str(k, "abbreviation"));
            o.addProperty("chineseChar", str(k, "chineseChar"));
            o.addProperty("searchKey", str(k, "searchKey"));
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("list", a);
        return o;
    }

    // ------------------------------------------------------------------ account

    private synchronized boolean inService() {
        return !LocalDate.now().isAfter(endDate);
    }

    private synchronized JsonObject setInfo(long account) throws Refusal {
        if (account != accountNo) {
            throw new Refusal(404, 15, "no such account: " + account);
        }
        JsonObject o = new JsonObject();
        o.addProperty("endDate", endDate.format(DAY));
        o.addProperty("inService", inService() ? "Y" : "N");
        o.addProperty("leftCount", leftCount);
        o.addProperty("startDate", startDate.format(DAY));
        return o;
    }

    private synchronized boolean checkBuyPermission(long account, int month) {
        if (account != accountNo || !renewable || !months.contains(month)) {
            return false;
        }
        LocalDate today = LocalDate.now();
        LocalDate from = endDate.isBefore(today) ? today : endDate;
        return !from.plusMonths(month).isAfter(today.plusMonths(maxMonthsAhead));
    }

    private synchronized boolean renewSet(long account, double price, int month) {
        if (!checkBuyPermission(account, month)) {
            return false;
        }
        double due = monthPrice * month;
        if (Math.abs(price - due) > 0.005 || channelCredit + 0.005 < due) {
            return false;
        }
        channelCredit -= due;
        LocalDate today = LocalDate.now();
        if (endDate.isBefore(today)) {
            startDate = today;
            endDate = today.plusMonths(month);
        } else {
            endDate = endDate.plusMonths(month);
        }
        leftCount += downloadsPerMonth * month;
        return true;
    }

    private synchronized JsonObject order(Map<String, String> p) throws Refusal {
        JsonObject o = new JsonObject();
        o.addProperty("resultcode", orderCode(p));
        return o;
    }

    private int orderCode(Map<String, String> p) throws Refusal {
        if (longParam(p, "username") != accountNo) {
            return 15;
        }
        if (longParam(p, "ordertype") != 5 || !"newDownload".equals(p.get("type"))) {
            return 25;
        }
        long id = longParam(p, "contentid");
        List<Long> songs = new ArrayList<>();
        if (tracks.containsKey(id)) {
            if (!onSale(id)) {
                return 10;
            }
            songs.add(id);
        } else if (albums.containsKey(id) && albums.get(id).get("state").getAsInt() == 1) {
            for (JsonElement disk : albums.get(id).getAsJsonArray("disks")) {
                for (JsonElement t : disk.getAsJsonArray()) {
                    songs.add(t.getAsLong());
                }
            }
        } else {
            return 10;
        }
        if (!inService()) {
            return 11;
        }
        int need = 0;
        for (long s : songs) {
            if (!purchased.contains(s) && tracks.get(s).get("price").getAsDouble() > 0) {
                need++;
            }
        }
        if (purchased.containsAll(songs)) {
            return 5;
        }
        if (need > 0 && leftCount <= 0) {
            return 40;
        }
        if (need > leftCount) {
            return 35;
        }
        leftCount -= need;
        purchased.addAll(songs);
        return 30;
    }

    // ------------------------------------------------------------------ streams and media

    private void stream(HttpExchange ex, String call, Map<String, String> p) throws IOException, Refusal {
        if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
            throw new Refusal(405, 405, "use GET");
        }
        String[] parts = call.split("/");
        if (parts.length < 3 || parts.length > 4) {
            throw new Refusal(404, 404, "no such stream: " + call);
        }
        long id;
        try {
            id = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            throw new Refusal(404, 404, "no such stream: " + call);
        }
        if (!onSale(id)) {
            throw new Refusal(404, 10, "no such music: " + id);
        }
        String file = null;
        if (parts.length == 4) {
            for (String f : files(id)) {
                if (qualityCode(f).equals(parts[3])) {
                    file = f;
                }
            }
            if (file == null) {
                throw new Refusal(404, 10, "no " + parts[3] + " file of " + id);
            }
        }
        String who = p.containsKey("accountNo") ? "accountNo" : "username";
        if (longParam(p, who) != accountNo) {
            throw new Refusal(403, 15, "no such account: " + p.get(who));
        }
        switch (parts[1]) {
            case "listen":
                if (!inService()) {
                    throw new Refusal(403, 11, "set not in service");
                }
                HttpSupport.send(ex, 200, "audio/mpeg", stubs.device.MusicLibrary.silentMp3(mediaSeconds));
                return;
            case "play":
                if (file == null) {
                    throw new Refusal(404, 404, "quality missing");
                }
                if (!inService()) {
                    throw new Refusal(403, 11, "set not in service");
                }
                HttpSupport.sendJson(ex, 200, grant(id, qualityCode(file)));
                return;
            case "download":
                if (file == null) {
                    throw new Refusal(404, 404, "quality missing");
                }
                synchronized (this) {
                    if (!purchased.contains(id) && tracks.get(id).get("price").getAsDouble() > 0) {
                        throw new Refusal(403, 11, "not bought: " + id);
                    }
                }
                HttpSupport.sendJson(ex, 200, grant(id, qualityCode(file)));
                return;
            default:
                throw new Refusal(404, 404, "no such stream: " + call);
        }
    }

    private String authorization(String date, String token, String path) {
        return "OSS hifi-standin:" + HttpSupport.hmacSha1Base64(
                "GET\n\n\n" + date + "\nx-oss-security-token:" + token + "\n" + path, mediaSecret);
    }

    /** A StreamMedia for /media/id/quality.wav, valid for an hour. */
    private JsonObject grant(long id, String quality) {
        String path = "/media/" + id + "/" + quality + ".wav";
        byte[] t = new byte[16];
        new SecureRandom().nextBytes(t);
        String token = java.util.HexFormat.of().formatHex(t);
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        long now = System.currentTimeMillis();
        grants.values().removeIf(g -> g.expires < now);
        grants.put(token, new Grant(path, now + GRANT_MILLIS));
        JsonObject o = new JsonObject();
        o.addProperty("url", baseUrl + path);
        o.addProperty("x-oss-security-token", token);
        o.addProperty("date", date);
        o.addProperty("Authorization", authorization(date, token, path));
        return o;
    }

    private void media(HttpExchange ex, String path) throws IOException, Refusal {
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        String date = ex.getRequestHeaders().getFirst("date");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Grant g = token == null ? null : grants.get(token);
        if (g == null || g.expires < System.currentTimeMillis() || !g.path.equals(path) || date == null
                || !HttpSupport.sameSignature(authorization(date, token, path), auth)) {
            throw new Refusal(403, 403, "AccessDenied");
        }
        String[] parts = path.split("/");
        long id = Long.parseLong(parts[2]);
        String quality = parts[3].substring(0, parts[3].length() - ".wav".length());
        int bits = 16;
        for (String f : files(id)) {
            if (qualityCode(f).equals(quality)) {
                bits = bitDepth(f);
            }
        }
        HttpSupport.send(ex, 200, "audio/wav", MediaFiles.wav(id, sampleRate(bits), bits, 2, mediaSeconds));
    }

    private void image(HttpExchange ex, String path) throws IOException, Refusal {
        int size = 300;
        int at = path.indexOf("@!");
        if (at >= 0) {
            try {
                size = Math.max(1, Math.min(1024, Integer.parseInt(path.substring(at + 2))));
            } catch (NumberFormatException e) {
                throw new Refusal(404, 404, "bad size: " + path);
            }
            path = path.substring(0, at);
        }
        if (!path.matches("/img/[a-z]+/\\d+\\.png")) {
            throw new Refusal(404, 404, "no such image: " + path);
        }
        HttpSupport.send(ex, 200, "image/png", MediaFiles.png(path, size));
    }
}
