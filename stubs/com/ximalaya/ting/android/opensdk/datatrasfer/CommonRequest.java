/*
 * Stand-in for the Ximalaya open SDK class
 * com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest (the SDK is not served by Maven
 * Central). It has only the calls the app makes. Instead of asking the Ximalaya servers it
 * answers each call from its parameters and the catalogue file xm-catalogue.json beside this
 * class (categories, tags, albums, tracks, radios, programs): it filters, sorts and pages the
 * catalogue records the way the open API describes the call, builds the answer JSON and parses it
 * into the SDK model class with Gson. Work runs on a background thread; the callback runs on the
 * main looper, as with the SDK. A missing required parameter or an unknown id ends in onError.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ximalaya.ting.android.opensdk.httputil.Config;
import com.ximalaya.ting.android.opensdk.model.PostResponse;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.live.program.ProgramList;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonRequest
{
    /** Error code for a parameter the call needs but did not get, or one that is not a number. */
    public static final int ERROR_PARAM = 1007;
    /** Error code for an id the catalogue does not hold. */
    public static final int ERROR_NOT_FOUND = 1008;
    /** Error code for a catalogue that cannot be read. */
    public static final int ERROR_CATALOGUE = 1009;

    static final String SDK_VERSION = "catalogue-1";
    static final int DEFAULT_COUNT = 20;
    static final String CATALOGUE = "xm-catalogue.json";

    private static CommonRequest sInstance;
    private static JsonObject sCatalogue;
    private static Handler sHandler;

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private Config mConfig;
    private String mAppSecret;
    private String mPackageName;
    private String mClientOsType;
    private String mDeviceName;

    public static synchronized CommonRequest getInstanse()
    {
        if (sInstance == null) {
            sInstance = new CommonRequest();
        }
        return sInstance;
    }

    /** Kept for later requests; the local stand-in does no network work with it. */
    public void setHttpConfig(Config config)
    {
        mConfig = config;
    }

    public String getSdkVersion()
    {
        return SDK_VERSION;
    }

    /** The app secret that signs the open API calls; the record uploads need it. */
    public void setAppSecret(String appSecret)
    {
        mAppSecret = appSecret;
    }

    /** The app's package name, sent with the record uploads. */
    public void setPackageName(String packageName)
    {
        mPackageName = packageName;
    }

    /** client_os_type of the record uploads: "2" for Android. */
    public void setClientOsType(String clientOsType)
    {
        mClientOsType = clientOsType;
    }

    /** The name of the device the records come from. */
    public void setDeviceName(String deviceName)
    {
        mDeviceName = deviceName;
    }

    /**
     * openapi-collector-app/track_single_record: one play record of a track. track_id, duration,
     * played_secs and play_type are needed and must be numbers; started_at is optional.
     */
    public static void postTrackSingleRecord(final Map<String, String> params, IDataCallBack<PostResponse> callback)
    {
        run(callback, PostResponse.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                return takeRecord(params, "track_id", "duration", "played_secs", "play_type");
            }
        });
    }

    /**
     * openapi-collector-app/live_single_record: one play record of a live radio. radio_id, duration
     * and played_secs are needed and must be numbers; program_schedule_id, program_id and
     * started_at are optional.
     */
    public static void postLiveSingleRecord(final Map<String, String> params, IDataCallBack<PostResponse> callback)
    {
        run(callback, PostResponse.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                return takeRecord(params, "radio_id", "duration", "played_secs");
            }
        });
    }

    /** categories/list: every category. */
    public static void getCategories(final Map<String, String> params, IDataCallBack<CategoryList> callback)
    {
        run(callback, CategoryList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                JsonObject r = new JsonObject();
                r.add("categories", copy(cat.getAsJsonArray("categories")));
                return r;
            }
        });
    }

    /** tags/list: the tags of category_id; type 0 asks for album tags, the only kind held. */
    public static void getTags(final Map<String, String> params, IDataCallBack<TagList> callback)
    {
        run(callback, TagList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                long categoryId = requiredLong(params, "category_id");
                JsonArray tags = new JsonArray();
                for (JsonElement e : cat.getAsJsonArray("tags")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("category_id").getAsLong() == categoryId) {
                        JsonObject tag = new JsonObject();
                        tag.addProperty("tag_name", t.get("tag_name").getAsString());
                        tags.add(tag);
                    }
                }
                JsonObject r = new JsonObject();
                r.addProperty("category_id", categoryId);
                r.add("tag_list", tags);
                return r;
            }
        });
    }

    /**
     * albums/list: albums of category_id, of tag_name when given; calc_dimension 1 (hottest) and
     * 3 (most played) sort by play count, 2 (newest) by update time, newest first.
     */
    public static void getAlbumList(final Map<String, String> params, IDataCallBack<AlbumList> callback)
    {
        run(callback, AlbumList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                long categoryId = requiredLong(params, "category_id");
                String tagName = params.get("tag_name");
                int dimension = (int) optionalLong(params, "calc_dimension", 1);
                List<JsonObject> albums = new ArrayList<JsonObject>();
                for (JsonElement e : cat.getAsJsonArray("albums")) {
                    JsonObject a = e.getAsJsonObject();
                    if (a.get("category_id").getAsLong() != categoryId) {
                        continue;
                    }
                    if (tagName != null && tagName.length() > 0 && !hasTag(a, tagName)) {
                        continue;
                    }
                    albums.add(withTrackCount(cat, a));
                }
                sortDescending(albums, dimension == 2 ? "updated_at" : "play_count");
                JsonObject r = page(albums, params, "albums");
                r.addProperty("category_id", categoryId);
                if (tagName != null) {
                    r.addProperty("tag_name", tagName);
                }
                return r;
            }
        });
    }

    /** search/albums: albums whose title holds q (any case), optionally of category_id. */
    public static void getSearchedAlbums(final Map<String, String> params, IDataCallBack<SearchAlbumList> callback)
    {
        run(callback, SearchAlbumList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                String q = required(params, "q");
                long categoryId = optionalLong(params, "category_id", -1);
                List<JsonObject> albums = new ArrayList<JsonObject>();
                for (JsonElement e : cat.getAsJsonArray("albums")) {
                    JsonObject a = e.getAsJsonObject();
                    if (categoryId != -1 && a.get("category_id").getAsLong() != categoryId) {
                        continue;
                    }
                    if (contains(a, "album_title", q)) {
                        albums.add(withTrackCount(cat, a));
                    }
                }
                return page(albums, params, "albums");
            }
        });
    }

    /** albums/browse: the tracks of album_id in order_num order (sort asc or desc). */
    public static void getTracks(final Map<String, String> params, IDataCallBack<TrackList> callback)
    {
        run(callback, TrackList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                long albumId = requiredLong(params, "album_id");
                JsonObject album = find(cat.getAsJsonArray("albums"), "id", albumId);
                if (album == null) {
                    throw new RequestError(ERROR_NOT_FOUND, "album not found: " + albumId);
                }
                List<JsonObject> tracks = new ArrayList<JsonObject>();
                for (JsonElement e : cat.getAsJsonArray("tracks")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("album_id").getAsLong() == albumId) {
                        tracks.add(withAlbum(album, t));
                    }
                }
                sortAscending(tracks, "order_num");
                if ("desc".equals(params.get("sort"))) {
                    Collections.reverse(tracks);
                }
                JsonObject r = page(tracks, params, "tracks");
                r.addProperty("album_id", albumId);
                r.add("album_title", album.get("album_title"));
                r.add("cover_url_large", album.get("cover_url_large"));
                return r;
            }
        });
    }

    /** search/tracks: tracks whose title holds q (any case), optionally of category_id. */
    public static void getSearchedTracks(final Map<String, String> params, IDataCallBack<SearchTrackList> callback)
    {
        run(callback, SearchTrackList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                String q = required(params, "q");
                long categoryId = optionalLong(params, "category_id", -1);
                List<JsonObject> tracks = new ArrayList<JsonObject>();
                for (JsonElement e : cat.getAsJsonArray("tracks")) {
                    JsonObject t = e.getAsJsonObject();
                    JsonObject album = find(cat.getAsJsonArray("albums"), "id", t.get("album_id").getAsLong());
                    if (categoryId != -1 && (album == null || album.get("category_id").getAsLong() != categoryId)) {
                        continue;
                    }
                    if (contains(t, "track_title", q)) {
                        tracks.add(album == null ? t : withAlbum(album, t));
                    }
                }
                return page(tracks, params, "tracks");
            }
        });
    }

    /**
     * live/radios: radios of radio_type (1 national, 2 provincial, 3 network); type 2 needs
     * province_code and keeps that province's radios only.
     */
    public static void getRadios(final Map<String, String> params, IDataCallBack<RadioList> callback)
    {
        run(callback, RadioList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                long radioType = requiredLong(params, "radio_type");
                long province = radioType == 2 ? requiredLong(params, "province_code") : -1;
                List<JsonObject> radios = new ArrayList<JsonObject>();
                for (JsonElement e : cat.getAsJsonArray("radios")) {
                    JsonObject r = e.getAsJsonObject();
                    if (r.get("radio_type").getAsLong() != radioType) {
                        continue;
                    }
                    if (province != -1 && r.get("province_code").getAsLong() != province) {
                        continue;
                    }
                    radios.add(withProgram(cat, r));
                }
                return page(radios, params, "radios");
            }
        });
    }

    /** search/radios: radios whose name holds q (any case); without q every radio matches. */
    public static void getSearchedRadios(final Map<String, String> params, IDataCallBack<RadioList> callback)
    {
        run(callback, RadioList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                String q = params.get("q");
                List<JsonObject> radios = new ArrayList<JsonObject>();
                for (JsonElement e : cat.getAsJsonArray("radios")) {
                    JsonObject r = e.getAsJsonObject();
                    if (q == null || contains(r, "radio_name", q)) {
                        radios.add(withProgram(cat, r));
                    }
                }
                return page(radios, params, "radios");
            }
        });
    }

    /** live/get_programs: the programs of radio_id in start-time order. */
    public static void getProgram(final Map<String, String> params, IDataCallBack<ProgramList> callback)
    {
        run(callback, ProgramList.class, new Answer() {
            @Override
            public JsonObject answer(JsonObject cat) throws RequestError {
                long radioId = requiredLong(params, "radio_id");
                if (find(cat.getAsJsonArray("radios"), "id", radioId) == null) {
                    throw new RequestError(ERROR_NOT_FOUND, "radio not found: " + radioId);
                }
                List<JsonObject> programs = programsOf(cat, radioId);
                JsonArray list = new JsonArray();
                for (JsonObject p : programs) {
                    list.add(p.deepCopy());
                }
                JsonObject r = new JsonObject();
                r.addProperty("radio_id", radioId);
                r.add("program_list", list);
                return r;
            }
        });
    }

    // ---- machinery ----

    interface Answer {
        JsonObject answer(JsonObject catalogue) throws RequestError;
    }

    static class RequestError extends Exception {
        final int code;

        RequestError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static <T> void run(final IDataCallBack<T> callback, final Class<T> type, final Answer answer)
    {
        new Thread("xm-request") {
            @Override
            public void run() {
                try {
                    JsonObject json = answer.answer(catalogue());
                    final T result = GSON.fromJson(json, type);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } catch (final RequestError e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e.code, e.getMessage());
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private static synchronized void post(Runnable r)
    {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(r);
    }

    static synchronized JsonObject catalogue() throws RequestError
    {
        if (sCatalogue == null) {
            InputStream in = CommonRequest.class.getResourceAsStream(CATALOGUE);
            if (in == null) {
                throw new RequestError(ERROR_CATALOGUE, "catalogue missing: " + CATALOGUE);
            }
            try {
                sCatalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new RequestError(ERROR_CATALOGUE, "catalogue unreadable: " + e.getMessage());
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sCatalogue;
    }

    static String required(Map<String, String> params, String key) throws RequestError
    {
        String v = params == null ? null : params.get(key);
        if (v == null || v.length() == 0) {
            throw new RequestError(ERROR_PARAM, "missing parameter " + key);
        }
        return v;
    }

    static long requiredLong(Map<String, String> params, String key) throws RequestError
    {
        String v = required(params, key);
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new RequestError(ERROR_PARAM, "parameter " + key + " is not a number: " + v);
        }
    }

    /**
     * A record upload is taken (code 0) once the common parameters are set and every needed
     * record field is a number; otherwise it ends in ERROR_PARAM naming what is wrong.
     */
    static JsonObject takeRecord(Map<String, String> params, String... keys) throws RequestError
    {
        CommonRequest r = getInstanse();
        String[][] common = {
                {"app_secret", r.mAppSecret}, {"pack_id", r.mPackageName},
                {"client_os_type", r.mClientOsType}, {"device_id", r.mDeviceName}};
        for (String[] c : common) {
            if (c[1] == null || c[1].length() == 0) {
                throw new RequestError(ERROR_PARAM, "missing common parameter " + c[0]);
            }
        }
        for (String key : keys) {
            String v = required(params, key);
            try {
                Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new RequestError(ERROR_PARAM, "parameter " + key + " is not a number: " + v);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("message", "ok");
        return answer;
    }

    static long optionalLong(Map<String, String> params, String key, long def) throws RequestError
    {
        String v = params == null ? null : params.get(key);
        if (v == null || v.length() == 0) {
            return def;
        }
        return requiredLong(params, key);
    }

    /**
     * One page of items: page (from 1) and count (default 20) pick the slice; total_page is the
     * number of pages needed for all items. A page past the end is empty.
     */
    static JsonObject page(List<JsonObject> items, Map<String, String> params, String listKey) throws RequestError
    {
        int page = (int) Math.max(1, optionalLong(params, "page", 1));
        int count = (int) Math.max(1, optionalLong(params, "count", DEFAULT_COUNT));
        int total = items.size();
        int from = Math.min(total, (page - 1) * count);
        int to = Math.min(total, from + count);
        JsonArray list = new JsonArray();
        for (JsonObject o : items.subList(from, to)) {
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.addProperty("total_count", total);
        r.addProperty("total_page", (total + count - 1) / count);
        r.addProperty("current_page", page);
        r.add(listKey, list);
        return r;
    }

    static JsonArray copy(JsonArray a)
    {
        return a == null ? new JsonArray() : a.deepCopy();
    }

    static JsonObject find(JsonArray array, String key, long id)
    {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    static boolean contains(JsonObject o, String key, String q)
    {
        return o.has(key) && o.get(key).getAsString().toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    static boolean hasTag(JsonObject album, String tagName)
    {
        JsonArray tags = album.getAsJsonArray("tags");
        if (tags != null) {
            for (JsonElement t : tags) {
                if (tagName.equals(t.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A copy of the album with include_track_count set to the number of its catalogue tracks. */
    static JsonObject withTrackCount(JsonObject cat, JsonObject album)
    {
        long id = album.get("id").getAsLong();
        int n = 0;
        for (JsonElement e : cat.getAsJsonArray("tracks")) {
            if (e.getAsJsonObject().get("album_id").getAsLong() == id) {
                n++;
            }
        }
        JsonObject a = album.deepCopy();
        a.addProperty("include_track_count", n);
        return a;
    }

    /** A copy of the track carrying its album as "album" (album_id, album_title, covers). */
    static JsonObject withAlbum(JsonObject album, JsonObject track)
    {
        JsonObject sub = new JsonObject();
        sub.add("album_id", album.get("id"));
        sub.add("album_title", album.get("album_title"));
        if (album.has("cover_url_large")) {
            sub.add("cover_url_large", album.get("cover_url_large"));
        }
        JsonObject t = track.deepCopy();
        t.add("album", sub);
        return t;
    }

    static List<JsonObject> programsOf(JsonObject cat, long radioId)
    {
        List<JsonObject> programs = new ArrayList<JsonObject>();
        JsonArray all = cat.getAsJsonArray("programs");
        if (all != null) {
            for (JsonElement e : all) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("radio_id").getAsLong() == radioId) {
                    programs.add(p);
                }
            }
        }
        sortAscendingText(programs, "start_time");
        return programs;
    }

    /**
     * A copy of the radio with program_name and schedule_id of its first program in start-time
     * order, when it has programs.
     */
    static JsonObject withProgram(JsonObject cat, JsonObject radio)
    {
        JsonObject r = radio.deepCopy();
        List<JsonObject> programs = programsOf(cat, radio.get("id").getAsLong());
        if (!programs.isEmpty()) {
            r.add("program_name", programs.get(0).get("program_name"));
            r.add("schedule_id", programs.get(0).get("program_id"));
        }
        return r;
    }

    static void sortDescending(List<JsonObject> list, final String key)
    {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get(key).getAsLong(), a.get(key).getAsLong());
            }
        });
    }

    static void sortAscending(List<JsonObject> list, final String key)
    {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get(key).getAsLong(), b.get(key).getAsLong());
            }
        });
    }

    static void sortAscendingText(List<JsonObject> list, final String key)
    {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get(key).getAsString().compareTo(b.get(key).getAsString());
            }
        });
    }
}
