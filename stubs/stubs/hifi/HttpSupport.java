/*
 * Shared plumbing of the stand-in servers for the app's online services (HifiShopServer for the
 * Hi-Fi shop at if2.hifiok.com, OuramsServer for the account server of
 * com.minelix.library.ourams.ApiClient, stubs.upgrade.UpgradeServer for the upgrade host): binding
 * a JDK HttpServer to 127.0.0.1 only, settings from system properties and "key=value" arguments,
 * form decoding, replies, and the request signature of app.request.SignedRequest (the stripped,
 * sorted, form-encoded query HMAC-SHA1'd with the key, Base64'd and stripped again), re-done here
 * because that class needs Android.
 */
package stubs.hifi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HttpSupport {

    public static final String HOST = "127.0.0.1";

    /** The pattern of SignedRequest.stripPunctuation, character for character. */
    private static final Pattern PUNCTUATION = Pattern.compile(
            "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s*|\t|\r|\n]");

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private HttpSupport() {
    }

    // ------------------------------------------------------------------ signature

    public static String stripPunctuation(String s) {
        return PUNCTUATION.matcher(s).replaceAll("").trim();
    }

    /** HMAC-SHA1 of data with key, standard Base64 (as SignedRequest.hmacSha1). */
    public static String hmacSha1Base64(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA1", e);
        }
    }

    /** The signature the app appends to the query string query (without "&signature="). */
    public static String sign(String query, String key) {
        return stripPunctuation(hmacSha1Base64(stripPunctuation(query), key));
    }

    /**
     * Splits a raw query "a=1&b=2&signature=S" into {"a=1&b=2", "S"}; null when there is no
     * signature (it is always the last parameter).
     */
    public static String[] splitSigned(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        int i = rawQuery.lastIndexOf("&signature=");
        if (i < 0) {
            return null;
        }
        return new String[]{rawQuery.substring(0, i), rawQuery.substring(i + "&signature=".length())};
    }

    /** Constant-time comparison of two signatures. */
    public static boolean sameSignature(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ forms

    /** Decodes a form-encoded string (UTF-8, '+' = space) into its pairs in order. */
    public static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ replies

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    public static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ settings and binding

    /** System properties starting with prefix, overridden by given. */
    public static Map<String, String> settings(String prefix, Map<String, String> given) {
        Map<String, String> all = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                all.put(name, System.getProperty(name));
            }
        }
        if (given != null) {
            all.putAll(given);
        }
        return all;
    }

    /** "key=value" or "--key=value" arguments; the prefix may be left out of the key. */
    public static Map<String, String> argsToSettings(String prefix, String... args) {
        Map<String, String> m = new HashMap<>();
        for (String a : args) {
            String s = a.startsWith("--") ? a.substring(2) : a;
            int eq = s.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("expected key=value: " + a);
            }
            String key = s.substring(0, eq);
            m.put(key.startsWith(prefix) ? key : prefix + key, s.substring(eq + 1));
        }
        return m;
    }

    /** An HttpServer on 127.0.0.1:port (0 = any free port), served by daemon threads. */
    public static HttpServer bind(int port, String threadName) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        return server;
    }

    /** Stops server and the pool bind gave it. */
    public static void stop(HttpServer server) {
        server.stop(0);
        if (server.getExecutor() instanceof ExecutorService) {
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    /** The JSON object in the file, or else in the class path resource named beside owner. */
    static com.google.gson.JsonObject readJson(Class<?> owner, String resource, String file) throws IOException {
        InputStream in = file != null ? new java.io.FileInputStream(file) : owner.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource + " is not on the class path");
        }
        try (java.io.Reader r = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
