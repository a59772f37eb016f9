/*
 * Stand-in for the AMS account server ("ourams") that com.minelix.library.ourams.ApiClient calls:
 * device login, heartbeat and activation, the Hi-Fi account and off-car passwords, after-sales
 * phone numbers, renew records and status, and the WeChat Pay / Alipay order calls. Plain Java,
 * no Android classes; a JDK HttpServer on 127.0.0.1 only. Devices, phone numbers, past (paid)
 * renew records and the WeChat merchant fields come from its own data file ourams-data.json (on
 * the class path beside this class); activation, passwords, statuses, heartbeats and orders live
 * in memory.
 *
 * Every call is "GET <base>/<name>?<query>&signature=<sig>" as ApiClient.buildSignedUrl makes it:
 * the parameters plus devicename, sorted and form-encoded, signed like SignedRequest with the
 * sign key. A missing or wrong signature is answered HTTP 403 (the app reports 1005); a device the
 * data file does not hold gets result "unknown device" (and result_code FAIL, err_code
 * UNKNOWN_DEVICE). Replies, as com.minelix.library.ourams.data.*:
 *   login, heartbeat             -> {result:"ok"}; login keeps the device's and phone's info
 *   activate                     -> {result:"ok"}, the device is activated from then on
 *   getActivateStatus            -> {result:"ok", status: 1 activated / 0 not}
 *   getAccountPassword           -> {result:"ok", code}: the password stored in the data file, sent
 *                                   as Base64 of its UTF-8 bytes, which the app's codec.CodeDecoder
 *                                   turns back into the Hi-Fi API key
 *   getOffcarPassword            -> {result:"ok", code}: the stored password in the same form (null
 *                                   when none was set)
 *   setOffcarPassword (code)     -> {result:"ok"}, the code is stored as given
 *   getPhoneNumbers              -> {result:"ok", number, Phone:[{PhoneNo}]}
 *   getRenewRecords (startItem, maxItem) -> {result:"ok", RenewRecord:[...], total, number}, the
 *                                   device's paid renewals, newest first
 *   postRenewStatus (RenewDateTime, out_trade_no, HiFiStatus, tryCount) -> "ok" and the record
 *                                   updated when out_trade_no is one of the device's paid records
 *   createOrder (body, detail, out_trade_no, total_fee in fen, attach) -> a WeChat prepay order
 *                                   {result_code SUCCESS, appid, partnerid, prepayid, noncestr,
 *                                   timestamp, package "Sign=WXPay", sign (MD5 of the sorted
 *                                   fields and "&key=", upper case)}; bad fields or a reused
 *                                   out_trade_no with other fields give FAIL
 *   uploadRenewStatus (out_trade_no) -> whether the WeChat order is paid: SUCCESS only for the
 *                                   device's paid records; an order made by createOrder is never
 *                                   paid (no payment is made here): FAIL / NOTPAY; else FAIL /
 *                                   ORDERNOTEXIST
 *   uploadOrder (body, detail, out_trade_no, total_fee in yuan) -> "ok" for a paid record of that
 *                                   fee, "notpaid" for an unpaid order, else "unknown order"
 *   requestAlipaySign (the order's quoted fields) -> {result:"ok", sign}: SHA1withRSA of the
 *                                   fields sorted and joined as AlipayManager.buildSignContent
 *                                   does, with an RSA key made at start, Base64 with '-' and '_'
 *                                   (the app turns them back); the order is kept, unpaid
 *
 * Settings (system properties "ourams.*", overridden by the map given to start() or by
 * "key=value" / "--key=value" arguments of main, where "ourams." may be left out):
 *   ourams.port          port, 0 = any free port (default 0)
 *   ourams.signKey       the HMAC key (default "YOUR_SIGN_KEY", what MainActivity sets)
 *   ourams.deviceName    one more device to serve, not activated, with the first device's
 *                        account password code
 *   ourams.data          a data file to read instead of the one on the class path
 * main prints "OuramsServer ready port=P url=http://127.0.0.1:P/ourams" and runs until "quit"
 * on standard input. Point the app at it with the system property
 * ams501.ourams.url=http://127.0.0.1:P/ourams (read into ApiClient.baseUrl).
 */
package stubs.hifi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class OuramsServer {

    public static final String PREFIX = "ourams.";
    public static final String DATA = "/stubs/hifi/ourams-data.json";
    public static final String DEFAULT_SIGN_KEY = "YOUR_SIGN_KEY";

    private final HttpServer server;
    private final String signKey;
    private final KeyPair alipayKeys;
    private final String weixinAppId;
    private final String weixinPartnerId;
    private final String weixinKey;
    private final SecureRandom random = new SecureRandom();

    /** devicename -> device state (activated, accountPasswordCode, offcarPasswordCode, ...). */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<String> phoneNumbers = new ArrayList<>();
    /** Paid renewals, as RenewRecord plus "devicename". */
    private final List<JsonObject> records = new ArrayList<>();
    /** out_trade_no -> orders made here (never paid): devicename, kind, fields. */
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();

    private OuramsServer(Map<String, String> settings) throws Exception {
        JsonObject data = HttpSupport.readJson(OuramsServer.class, DATA, settings.get("ourams.data"));
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            devices.put(d.get("devicename").getAsString(), d);
        }
        String extra = settings.get("ourams.deviceName");
        if (extra != null && !devices.containsKey(extra)) {
            JsonObject d = new JsonObject();
            d.addProperty("devicename", extra);
            d.addProperty("activated", false);
            d.add("accountPasswordCode", devices.values().iterator().next().get("accountPasswordCode"));
            d.add("offcarPasswordCode", JsonNull.INSTANCE);
            devices.put(extra, d);
        }
        for (JsonElement e : data.getAsJsonArray("phoneNumbers")) {
            phoneNumbers.add(e.getAsString());
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : data.getAsJsonArray("renewRecords")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            long paid = now - r.remove("paidDaysAgo").getAsLong() * 86_400_000L;
            r.addProperty("gmt_payment", paid / 1000);
            r.addProperty("RenewDateTime", paid + 60_000L);
            records.add(r);
        }
        JsonObject wx = data.getAsJsonObject("weixin");
        weixinAppId = wx.get("appid").getAsString();
        weixinPartnerId = wx.get("partnerid").getAsString();
        weixinKey = wx.get("key").getAsString();
        signKey = settings.getOrDefault("ourams.signKey", DEFAULT_SIGN_KEY);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        alipayKeys = g.generateKeyPair();

        server = HttpSupport.bind(Integer.parseInt(settings.getOrDefault("ourams.port", "0")), "ourams");
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts with the "ourams.*" system properties overridden by settings. */
    public static OuramsServer start(Map<String, String> settings) throws Exception {
        return new OuramsServer(HttpSupport.settings(PREFIX, settings));
    }

    /** Starts with "key=value" or "--key=value" arguments ("ourams." may be left out). */
    public static OuramsServer start(String... args) throws Exception {
        return start(HttpSupport.argsToSettings(PREFIX, args));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ourams, the value for the app's ams501.ourams.url. */
    public String getBaseUrl() {
        return "http://" + HttpSupport.HOST + ":" + getPort() + "/ourams";
    }

    public String getSignKey() {
        return signKey;
    }

    /** The public half of the key requestAlipaySign signs with, to check its signatures. */
    public PublicKey getAlipayPublicKey() {
        return alipayKeys.getPublic();
    }

    public void stop() {
        HttpSupport.stop(server);
    }

    public String describe() {
        return "OuramsServer ready port=" + getPort() + " url=" + getBaseUrl() + " devices=" + devices.keySet();
    }

    public static void main(String[] args) throws Exception {
        OuramsServer s = start(args);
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
            if (!"GET".equals(ex.getRequestMethod())) {
                HttpSupport.sendJson(ex, 405, reply("use GET"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String[] signed = HttpSupport.splitSigned(ex.getRequestURI().getRawQuery());
            if (signed == null || !HttpSupport.sameSignature(HttpSupport.sign(signed[0], signKey), signed[1])) {
                HttpSupport.sendJson(ex, 403, reply("signature error"));
                return;
            }
            Map<String, String> p = HttpSupport.parseForm(signed[0]);
            JsonElement out;
            synchronized (this) {
                JsonObject device = devices.get(p.get("devicename"));
                if (device == null) {
                    JsonObject o = reply("unknown device");
                    o.addProperty("result_code", "FAIL");
                    o.addProperty("err_code", "UNKNOWN_DEVICE");
                    o.addProperty("err_code_des", "unknown device");
                    out = o;
                } else {
                    out = call(name, device, p);
                }
            }
            if (out == null) {
                HttpSupport.sendJson(ex, 404, reply("no such call: " + name));
            } else {
                HttpSupport.sendJson(ex, 200, out);
            }
        } catch (RuntimeException e) {
            HttpSupport.sendJson(ex, 500, reply(String.valueOf(e)));
        }
    }

    private static JsonObject reply(String result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    private JsonElement call(String name, JsonObject device, Map<String, String> p) {
        String dev = device.get("devicename").getAsString();
        switch (name) {
            case "login": {
                JsonObject info = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) {
                    info.addProperty(e.getKey(), e.getValue());
                }
                info.addProperty("time", System.currentTimeMillis());
                device.add("login", info);
                return reply("ok");
            }
            case "heartbeat":
                device.addProperty("lastHeartbeat", System.currentTimeMillis());
                return reply("ok");
            case "activate":
                device.addProperty("activated", true);
                return reply("ok");
            case "getActivateStatus": {
                JsonObject o = reply("ok");
                o.addProperty("status", device.get("activated").getAsBoolean() ? 1 : 0);
                return o;
            }
            case "getAccountPassword":
                return code(device, "accountPasswordCode");
            case "getOffcarPassword":
                return code(device, "offcarPasswordCode");
            case "setOffcarPassword": {
                String code = p.get("code");
                if (code == null || code.isEmpty()) {
                    return reply("code missing");
                }
                device.addProperty("offcarPasswordCode", code);
                return reply("ok");
            }
            case "getPhoneNumbers": {
                JsonArray a = new JsonArray();
                for (String n : phoneNumbers) {
                    JsonObject o = new JsonObject();
                    o.addProperty("PhoneNo", n);
                    a.add(o);
                }
                JsonObject o = reply("ok");
                o.addProperty("number", a.size());
                o.add("Phone", a);
                return o;
            }
            case "getRenewRecords":
                return renewRecords(dev, p);
            case "postRenewStatus": {
                JsonObject r = record(dev, p.get("out_trade_no"));
                if (r == null) {
                    return reply("unknown out_trade_no");
                }
                try {
                    if (p.containsKey("RenewDateTime")) {
                        r.addProperty("RenewDateTime", Long.parseLong(p.get("RenewDateTime")));
                    }
                    if (p.containsKey("tryCount")) {
                        r.addProperty("tryCount", Integer.parseInt(p.get("tryCount")));
                    }
                } catch (NumberFormatException e) {
                    return reply("bad number");
                }
                if (p.containsKey("HiFiStatus")) {
                    r.addProperty("HiFiStatus", p.get("HiFiStatus"));
                }
                return reply("ok");
            }
            case "createOrder":
                return createOrder(dev, p);
            case "uploadRenewStatus":
                return orderQuery(dev, p.get("out_trade_no"));
            case "uploadOrder": {
                String no = p.get("out_trade_no");
                JsonObject r = record(dev, no);
                if (r != null) {
                    double fee;
                    try {
                        fee = Double.parseDouble(p.getOrDefault("total_fee", ""));
                    } catch (NumberFormatException e) {
                        return reply("bad total_fee");
                    }
                    if (Math.abs(fee - r.get("total_fee").getAsDouble()) > 0.005) {
                        return reply("total_fee differs");
                    }
                    if (p.containsKey("body")) {
                        r.addProperty("subject", p.get("body"));
                    }
                    if (p.containsKey("detail")) {
                        r.addProperty("body", p.get("detail"));
                    }
                    return reply("ok");
                }
                JsonObject order = orders.get(no);
                return reply(order != null && order.get("devicename").getAsString().equals(dev) ? "notpaid" : "unknown order");
            }
            case "requestAlipaySign":
                return alipaySign(dev, p);
            default:
                return null;
        }
    }

    private static JsonObject code(JsonObject device, String field) {
        JsonObject o = reply("ok");
        JsonElement c = device.get(field);
        o.add("code", c == null || c.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(
                java.util.Base64.getEncoder().encodeToString(c.getAsString().getBytes(StandardCharsets.UTF_8))));
        return o;
    }

    /** The device's paid record with trade number no, or null. */
    private JsonObject record(String dev, String no) {
        for (JsonObject r : records) {
            if (r.get("devicename").getAsString().equals(dev) && r.get("out_trade_no").getAsString().equals(no)) {
                return r;
            }
        }
        return null;
    }

    private JsonObject renewRecords(String dev, Map<String, String> p) {
        int start, max;
        try {
            start = Integer.parseInt(p.getOrDefault("startItem", "0"));
            max = Integer.parseInt(p.getOrDefault("maxItem", "10"));
        } catch (NumberFormatException e) {
            return reply("bad number");
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : records) {
            if (r.get("devicename").getAsString().equals(dev)) {
                mine.add(r);
            }
        }
        mine.sort((a, b) -> Long.compare(b.get("gmt_payment").getAsLong(), a.get("gmt_payment").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start); i < mine.size() && page.size() < max; i++) {
            JsonObject r = mine.get(i).deepCopy();
            r.remove("devicename");
            page.add(r);
        }
        JsonObject o = reply("ok");
        o.add("RenewRecord", page);
        o.addProperty("total", mine.size());
        o.addProperty("number", page.size());
        return o;
    }

    private static JsonObject weixinFail(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", "FAIL");
        o.addProperty("err_code", code);
        o.addProperty("err_code_des", description);
        return o;
    }

    private String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** WeChat Pay's MD5 sign: the non-empty fields sorted, "&key=" the merchant key, upper case. */
    private String weixinSign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(weixinKey);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(md5);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject createOrder(String dev, Map<String, String> p) {
        String body = p.get("body");
        String no = p.get("out_trade_no");
        String fee = p.get("total_fee");
        if (body == null || body.isEmpty() || no == null || no.isEmpty() || no.length() > 32 || fee == null) {
            return weixinFail("PARAM_ERROR", "body, out_trade_no (at most 32 characters) and total_fee are needed");
        }
        int fen;
        try {
            fen = Integer.parseInt(fee);
        } catch (NumberFormatException e) {
            return weixinFail("PARAM_ERROR", "total_fee must be a whole number of fen");
        }
        if (fen <= 0) {
            return weixinFail("PARAM_ERROR", "total_fee must be positive");
        }
        if (record(dev, no) != null) {
            return weixinFail("ORDERPAID", "该订单已支付");
        }
        JsonObject order = orders.get(no);
        if (order != null) {
            boolean same = "weixin".equals(order.get("kind").getAsString())
                    && order.get("devicename").getAsString().equals(dev)
                    && order.get("body").getAsString().equals(body)
                    && order.get("total_fee").getAsInt() == fen;
            if (!same) {
                return weixinFail("OUT_TRADE_NO_USED", "商户订单号重复");
            }
        } else {
            order = new JsonObject();
            order.addProperty("kind", "weixin");
            order.addProperty("devicename", dev);
            order.addProperty("body", body);
            order.addProperty("detail", p.getOrDefault("detail", ""));
            order.addProperty("attach", p.getOrDefault("attach", ""));
            order.addProperty("total_fee", fen);
            order.addProperty("prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                    + HexFormat.of().formatHex(randomBytes(10)));
            orders.put(no, order);
        }
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("appid", weixinAppId);
        pay.put("partnerid", weixinPartnerId);
        pay.put("prepayid", order.get("prepayid").getAsString());
        pay.put("noncestr", randomString(32));
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("package", "Sign=WXPay");
        JsonObject o = new JsonObject();
        o.addProperty("result_code", "SUCCESS");
        o.addProperty("err_code", "");
        o.addProperty("err_code_des", "");
        for (Map.Entry<String, String> e : pay.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        o.addProperty("sign", weixinSign(pay));
        return o;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private JsonObject orderQuery(String dev, String no) {
        if (no == null || no.isEmpty()) {
            return weixinFail("PARAM_ERROR", "out_trade_no is needed");
        }
        if (record(dev, no) != null) {
            JsonObject o = new JsonObject();
            o.addProperty("result_code", "SUCCESS");
            o.addProperty("err_code", "");
            o.addProperty("err_code_des", "");
            return o;
        }
        JsonObject order = orders.get(no);
        if (order != null && order.get("devicename").getAsString().equals(dev)) {
            return weixinFail("NOTPAY", "订单未支付");
        }
        return weixinFail("ORDERNOTEXIST", "此交易订单号不存在");
    }

    private JsonObject alipaySign(String dev, Map<String, String> p) {
        // the order's own fields, as AlipayManager.buildSignContent joins them
        TreeMap<String, String> fields = new TreeMap<>(p);
        fields.remove("devicename");
        for (String need : new String[]{"partner", "out_trade_no", "subject", "total_fee", "notify_url", "service"}) {
            String v = fields.get(need);
            if (v == null || v.replace("\"", "").isEmpty()) {
                return reply(need + " missing");
            }
        }
        double fee;
        try {
            fee = Double.parseDouble(fields.get("total_fee").replace("\"", ""));
        } catch (NumberFormatException e) {
            return reply("bad total_fee");
        }
        if (fee <= 0) {
            return reply("bad total_fee");
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(e.getKey()).append('=').append(e.getValue());
        }
        String sign;
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(alipayKeys.getPrivate());
            s.update(content.toString().getBytes(StandardCharsets.UTF_8));
            sign = Base64.getEncoder().encodeToString(s.sign()).replace('+', '-').replace('/', '_');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String no = fields.get("out_trade_no").replace("\"", "");
        if (!orders.containsKey(no)) {
            JsonObject order = new JsonObject();
            order.addProperty("kind", "alipay");
            order.addProperty("devicename", dev);
            order.addProperty("content", content.toString());
            orders.put(no, order);
        }
        JsonObject o = reply("ok");
        o.addProperty("sign", sign);
        return o;
    }
}
