/*
 * Stand-in for com.selvanix.sdk.XiamiSDK, the Xiami open-platform SDK client (not served by
 * Maven Central; the Xiami service itself is closed). It keeps the one call the app makes,
 * xiamiSDKRequest(method, params), and answers every method that XiamiCommonRequest sends from
 * the method, its parameters and the catalogue file xiami-catalogue.json beside this class
 * (artists, albums, songs, collects, recommended tags, charts, radio categories and stations,
 * hot words). The answer is the API's JSON text: {"state":0,"message":"","request_id":"..",
 * "data":...}. Album, artist and song names are joined in from their own catalogue records.
 *
 * Paging: "page" counts from 1 (default 1), "limit" is the page size (default 20); "total" is
 * the number of matches and "more" tells whether a later page holds any. Keyword searches
 * ("key") match any part of the name, ignoring case; a collect also matches one of its tags
 * (the app searches collects by a recommended tag's name).
 *
 * Failures come back as a non-zero state, as the service sends them: 10000 for an unknown
 * method, 21001 for a missing or non-numeric parameter, 21002 for an id the catalogue does not
 * hold. A catalogue that cannot be read is an IOException.
 */
package com.selvanix.sdk;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class XiamiSDK
{
    public static final int STATE_OK = 0;
    public static final int STATE_UNKNOWN_METHOD = 10000;
    public static final int STATE_BAD_PARAMETER = 21001;
    public static final int STATE_NOT_FOUND = 21002;

    static final String CATALOGUE = "xiami-catalogue.json";
    static final int DEFAULT_LIMIT = 20;
    /** Songs of each chart shown by rank.list; rank.detail gives them all. */
    static final int RANK_PREVIEW_SONGS = 4;

    private static JsonObject sCatalogue;
    private static final AtomicLong sRequestId = new AtomicLong();

    private final Context mContext;
    private final String mAppKey;
    private final String mAppSecret;

    public XiamiSDK(Context context, String appKey, String appSecret)
    {
        mContext = context;
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    public String xiamiSDKRequest(String method, HashMap<String, Object> params)
            throws NoSuchAlgorithmException, IOException, AuthExpiredException, ResponseErrorException
    {
        HashMap<String, Object> p = params == null ? new HashMap<String, Object>() : params;
        JsonObject cat = catalogue();
        JsonObject envelope = new JsonObject();
        envelope.addProperty("request_id", String.valueOf(sRequestId.incrementAndGet()));
        try {
            JsonElement data = answer(cat, method, p);
            envelope.addProperty("state", STATE_OK);
            envelope.addProperty("message", "");
            envelope.add("data", data);
        } catch (Failure f) {
            envelope.addProperty("state", f.state);
            envelope.addProperty("message", f.getMessage());
        }
        return envelope.toString();
    }

    static class Failure extends Exception {
        final int state;

        Failure(int state, String message) {
            super(message);
            this.state = state;
        }
    }

    JsonElement answer(JsonObject cat, String method, HashMap<String, Object> p) throws Failure
    {
        if ("artist.wordbook".equals(method)) {
            String type = required(p, "type");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject a : objects(cat, "artists")) {
                if (type.equals(text(a, "wordbook"))) {
                    list.add(artist(a));
                }
            }
            return page(list, p, "artists");
        }
        if ("recommend.promotion-artists".equals(method)) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject a : objects(cat, "artists")) {
                if (a.has("promoted") && a.get("promoted").getAsBoolean()) {
                    list.add(artist(a));
                }
            }
            return page(list, p, "artists");
        }
        if ("artist.albums".equals(method)) {
            long artistId = requiredLong(p, "artist_id");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject a : objects(cat, "albums")) {
                if (a.get("artist_id").getAsLong() == artistId) {
                    list.add(album(cat, a));
                }
            }
            return page(list, p, "albums");
        }
        if ("album.detail".equals(method)) {
            JsonObject a = byId(cat, "albums", "album_id", requiredLong(p, "album_id"));
            JsonObject r = album(cat, a);
            r.add("songs", songs(cat, a, Integer.MAX_VALUE));
            return r;
        }
        if ("song.detail".equals(method) || "song.long-time-file".equals(method)) {
            JsonObject s = byId(cat, "songs", "song_id", requiredLong(p, "song_id"));
            JsonObject r = song(cat, s);
            // "quality" picks the file ("l" low, "h" high); a quality the song lacks falls back
            // to its low-quality file.
            String quality = p.containsKey("quality") ? String.valueOf(p.get("quality")) : "l";
            JsonObject files = s.getAsJsonObject("listen_files");
            JsonElement file = files.has(quality) ? files.get(quality) : files.get("l");
            r.add("listen_file", file);
            r.addProperty("quality", files.has(quality) ? quality : "l");
            r.add("expire", cat.get("song.long-time-file".equals(method) ? "long_listen_expire" : "listen_expire"));
            return r;
        }
        if ("collect.recommend".equals(method)) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject c : objects(cat, "collects")) {
                if (c.has("recommended") && c.get("recommended").getAsBoolean()) {
                    list.add(collect(c));
                }
            }
            return page(list, p, "collects");
        }
        if ("collect.recommend-tags".equals(method)) {
            return cat.getAsJsonArray("recommend_tags").deepCopy();
        }
        if ("collect.detail".equals(method)) {
            JsonObject c = byId(cat, "collects", "list_id", requiredLong(p, "list_id"));
            JsonObject r = collect(c);
            r.add("songs", songs(cat, c, Integer.MAX_VALUE));
            return r;
        }
        if ("rank.list".equals(method)) {
            JsonArray r = new JsonArray();
            for (JsonObject group : objects(cat, "ranks")) {
                JsonObject g = new JsonObject();
                g.add("category", group.get("category"));
                JsonArray items = new JsonArray();
                for (JsonElement e : group.getAsJsonArray("items")) {
                    items.add(rankItem(cat, e.getAsJsonObject(), RANK_PREVIEW_SONGS));
                }
                g.add("items", items);
                r.add(g);
            }
            return r;
        }
        if ("rank.detail".equals(method)) {
            String type = required(p, "type");
            for (JsonObject group : objects(cat, "ranks")) {
                for (JsonElement e : group.getAsJsonArray("items")) {
                    if (type.equals(text(e.getAsJsonObject(), "type"))) {
                        return rankItem(cat, e.getAsJsonObject(), Integer.MAX_VALUE);
                    }
                }
            }
            throw new Failure(STATE_NOT_FOUND, "rank not found: " + type);
        }
        if ("radio.categories".equals(method)) {
            JsonObject r = new JsonObject();
            r.add("categories", cat.getAsJsonArray("radio_categories").deepCopy());
            return r;
        }
        if ("radio.list".equals(method)) {
            long categoryId = requiredLong(p, "category_id");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject r : objects(cat, "radios")) {
                if (r.get("category_id").getAsLong() == categoryId) {
                    list.add(radio(r));
                }
            }
            return page(list, p, "radios");
        }
        if ("radio.detail".equals(method)) {
            JsonObject r = byId(cat, "radios", "radio_id", requiredLong(p, "id"));
            JsonObject d = radio(r);
            d.add("songs", songs(cat, r, Integer.MAX_VALUE));
            return d;
        }
        if ("search.all".equals(method)) {
            String key = required(p, "key");
            JsonObject r = new JsonObject();
            addSearch(r, search(cat, "songs", "song_name", key), p, "songs", "song_count");
            addSearch(r, search(cat, "albums", "album_name", key), p, "albums", "album_count");
            addSearch(r, search(cat, "artists", "artist_name", key), p, "artists", "artist_count");
            addSearch(r, search(cat, "collects", "collect_name", key), p, "collects", "collect_count");
            return r;
        }
        if ("search.songs".equals(method)) {
            return page(search(cat, "songs", "song_name", required(p, "key")), p, "songs");
        }
        if ("search.albums".equals(method)) {
            return page(search(cat, "albums", "album_name", required(p, "key")), p, "albums");
        }
        if ("search.artists".equals(method)) {
            return page(search(cat, "artists", "artist_name", required(p, "key")), p, "artists");
        }
        if ("search.collects".equals(method)) {
            return page(search(cat, "collects", "collect_name", required(p, "key")), p, "collects");
        }
        if ("search.hot-words".equals(method)) {
            int limit = (int) optionalLong(p, "limit", DEFAULT_LIMIT);
            JsonArray words = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("search_words")) {
                if (words.size() >= limit) {
                    break;
                }
                words.add(e.deepCopy());
            }
            JsonObject r = new JsonObject();
            r.add("search_words", words);
            r.add("star_words", cat.getAsJsonArray("star_words").deepCopy());
            return r;
        }
        throw new Failure(STATE_UNKNOWN_METHOD, "unknown method: " + method);
    }

    // ---- records ----

    /** Catalogue records of one kind that match key, built as the API lists them. */
    List<JsonObject> search(JsonObject cat, String kind, String nameKey, String key)
    {
        String k = key.toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject o : objects(cat, kind)) {
            if (!text(o, nameKey).toLowerCase(Locale.ROOT).contains(k)
                    && !(kind.equals("collects") && o.has("tag_array")
                            && o.getAsJsonArray("tag_array").contains(new JsonPrimitive(key)))) {
                continue;
            }
            if (kind.equals("songs")) {
                list.add(song(cat, o));
            } else if (kind.equals("albums")) {
                list.add(album(cat, o));
            } else if (kind.equals("artists")) {
                list.add(artist(o));
            } else {
                list.add(collect(o));
            }
        }
        return list;
    }

    void addSearch(JsonObject r, List<JsonObject> found, HashMap<String, Object> p, String listKey, String countKey) throws Failure
    {
        JsonObject pg = page(found, p, listKey);
        r.add(listKey, pg.get(listKey));
        r.addProperty(countKey, found.size());
    }

    static JsonObject artist(JsonObject a)
    {
        JsonObject r = a.deepCopy();
        r.remove("wordbook");
        r.remove("promoted");
        return r;
    }

    static JsonObject album(JsonObject cat, JsonObject a)
    {
        JsonObject r = a.deepCopy();
        r.remove("song_ids");
        JsonObject artist = find(cat, "artists", "artist_id", a.get("artist_id").getAsLong());
        if (artist != null) {
            r.add("artist_name", artist.get("artist_name"));
        }
        r.addProperty("song_count", a.getAsJsonArray("song_ids").size());
        return r;
    }

    static JsonObject song(JsonObject cat, JsonObject s)
    {
        JsonObject r = new JsonObject();
        r.add("song_id", s.get("song_id"));
        r.add("song_name", s.get("song_name"));
        r.add("length", s.get("length"));
        JsonObject album = find(cat, "albums", "album_id", s.get("album_id").getAsLong());
        if (album != null) {
            r.add("album_id", album.get("album_id"));
            r.add("album_name", album.get("album_name"));
            r.add("album_logo", album.get("album_logo"));
        }
        JsonObject artist = find(cat, "artists", "artist_id", s.get("artist_id").getAsLong());
        if (artist != null) {
            r.add("artist_id", artist.get("artist_id"));
            r.add("artist_name", artist.get("artist_name"));
        }
        return r;
    }

    static JsonObject collect(JsonObject c)
    {
        JsonObject r = c.deepCopy();
        r.remove("song_ids");
        r.remove("recommended");
        r.addProperty("song_count", c.getAsJsonArray("song_ids").size());
        return r;
    }

    static JsonObject radio(JsonObject r)
    {
        JsonObject o = r.deepCopy();
        o.remove("song_ids");
        return o;
    }

    static JsonObject rankItem(JsonObject cat, JsonObject item, int maxSongs)
    {
        JsonObject r = item.deepCopy();
        r.remove("song_ids");
        r.add("songs", songs(cat, item, maxSongs));
        return r;
    }

    /** The songs named by the record's song_ids, in that order, at most max of them. */
    static JsonArray songs(JsonObject cat, JsonObject owner, int max)
    {
        JsonArray r = new JsonArray();
        for (JsonElement id : owner.getAsJsonArray("song_ids")) {
            if (r.size() >= max) {
                break;
            }
            JsonObject s = find(cat, "songs", "song_id", id.getAsLong());
            if (s != null) {
                r.add(song(cat, s));
            }
        }
        return r;
    }

    // ---- helpers ----

    static JsonObject page(List<JsonObject> items, HashMap<String, Object> p, String listKey) throws Failure
    {
        int page = (int) Math.max(1, optionalLong(p, "page", 1));
        int limit = (int) Math.max(1, optionalLong(p, "limit", DEFAULT_LIMIT));
        int total = items.size();
        long from = Math.min(total, (long) (page - 1) * limit);
        long to = Math.min(total, from + limit);
        JsonArray list = new JsonArray();
        for (JsonObject o : items.subList((int) from, (int) to)) {
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.addProperty("total", total);
        r.addProperty("more", to < total);
        r.add(listKey, list);
        return r;
    }

    static List<JsonObject> objects(JsonObject cat, String kind)
    {
        List<JsonObject> list = new ArrayList<JsonObject>();
        JsonArray a = cat.getAsJsonArray(kind);
        if (a != null) {
            for (JsonElement e : a) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static JsonObject find(JsonObject cat, String kind, String idKey, long id)
    {
        for (JsonObject o : objects(cat, kind)) {
            if (o.has(idKey) && o.get(idKey).getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    static JsonObject byId(JsonObject cat, String kind, String idKey, long id) throws Failure
    {
        JsonObject o = find(cat, kind, idKey, id);
        if (o == null) {
            throw new Failure(STATE_NOT_FOUND, kind + " not found: " + id);
        }
        return o;
    }

    static String text(JsonObject o, String key)
    {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String required(HashMap<String, Object> p, String key) throws Failure
    {
        Object v = p.get(key);
        if (v == null || String.valueOf(v).length() == 0) {
            throw new Failure(STATE_BAD_PARAMETER, "missing parameter " + key);
        }
        return String.valueOf(v);
    }

    static long requiredLong(HashMap<String, Object> p, String key) throws Failure
    {
        String v = required(p, key);
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Failure(STATE_BAD_PARAMETER, "parameter " + key + " is not a number: " + v);
        }
    }

    static long optionalLong(HashMap<String, Object> p, String key, long def) throws Failure
    {
        Object v = p.get(key);
        if (v == null || String.valueOf(v).length() == 0) {
            return def;
        }
        return requiredLong(p, key);
    }

    static synchronized JsonObject catalogue() throws IOException
    {
        if (sCatalogue == null) {
            InputStream in = XiamiSDK.class.getResourceAsStream(CATALOGUE);
            if (in == null) {
                throw new IOException("catalogue missing: " + CATALOGUE);
            }
            try {
                sCatalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("catalogue unreadable: " + e.getMessage(), e);
            } finally {
                in.close();
            }
        }
        return sCatalogue;
    }
}
