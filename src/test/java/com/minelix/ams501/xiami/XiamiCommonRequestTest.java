/*
 * Calls XiamiCommonRequest's static request methods after the init that runs before every test,
 * and collects each first answer in a XiamiReply, read with ok() or error(). The job tests chain
 * answers, feeding one call's data into the parameters of the next. The rule tests run
 * XiamiRequestThread directly over a CannedSdk and turn its callback into one string, either
 * "response <data>" or "<code> <message>". Where a CannedSdk must back XiamiCommonRequest itself,
 * useSdk swaps the static mXiamiSDK field by reflection, and initSdk puts the initialised SDK back
 * afterwards.
 */
package com.minelix.ams501.xiami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.minelix.ams501.Reply;
import com.minelix.ams501.xiami.data.Album;
import com.minelix.ams501.xiami.data.AlbumList;
import com.minelix.ams501.xiami.data.Artist;
import com.minelix.ams501.xiami.data.CategorieList;
import com.minelix.ams501.xiami.data.Collect;
import com.minelix.ams501.xiami.data.CollectList;
import com.minelix.ams501.xiami.data.RankDetail;
import com.minelix.ams501.xiami.data.RankItem;
import com.minelix.ams501.xiami.data.RankList;
import com.minelix.ams501.xiami.data.RankListList;
import com.minelix.ams501.xiami.data.RecommendTag;
import com.minelix.ams501.xiami.data.RecommendTagList;
import com.minelix.ams501.xiami.data.RecommendTagListList;
import com.minelix.ams501.xiami.data.SearchAll;
import com.minelix.ams501.xiami.data.Song;
import com.minelix.ams501.xiami.util.IXiamiRequestThreadCallback;
import com.minelix.ams501.xiami.util.XiamiRequestThread;
import com.minelix.ams501.xiami.util.XiamiResponse;
import com.selvanix.core.exceptions.AuthExpiredException;
import com.selvanix.core.exceptions.ResponseErrorException;
import com.selvanix.sdk.XiamiSDK;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Xiami calls through XiamiCommonRequest and XiamiRequestThread against the Xiami
 * SDK stand-in, initialised as XiamiTestFragment does it, with the parameters the Xiami screens
 * send. Answers the stand-in never gives come from a canned SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class XiamiCommonRequestTest {

    @Before
    public void initSdk() {
        // Runs before every test, so an SDK swapped in by useSdk never survives into the next
        // test.
        XiamiCommonRequest.getInstance().init(RuntimeEnvironment.getApplication(), "YOUR_APP_KEY", "YOUR_APP_SECRET");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void rankingsThenARankingsTracks() {
        XiamiReply<RankListList> ranks = new XiamiReply<>();
        // An empty map, since this call takes no parameters.
        XiamiCommonRequest.getRankList(new HashMap<String, Object>(), ranks);
        List<RankList> groups = ranks.ok().getItemList();
        // Two groups are expected. The first item of the first group is the ranking whose type
        // drives the detail call below.
        assertEquals(2, groups.size());
        assertEquals("虾米音乐榜", groups.get(0).getCategory());
        RankItem newSongs = groups.get(0).getItems().get(0);
        assertEquals("新歌榜", newSongs.getTitle());
        assertEquals(4, newSongs.getSongs().size());

        XiamiReply<RankDetail> detail = new XiamiReply<>();
        // The ranking's own type, with time 0, chains the first answer into the second call.
        XiamiCommonRequest.getRankDetail(params("type", newSongs.getType(), "time", 0), detail);
        assertEquals(Arrays.asList("River Morning (Live)", "Open Fields", "Headlights", "Umbrella", "River Morning"),
                songNames(detail.ok().getSongs()));
    }

    @Test
    public void collectionsOfARecommendedTag() {
        XiamiReply<RecommendTagListList> tags = new XiamiReply<>();
        XiamiCommonRequest.getCollectRecommendTags(new HashMap<String, Object>(), tags);
        RecommendTagList scenes = tags.ok().getList().get(0);
        assertEquals("场景", scenes.getTitle());
        RecommendTag driving = scenes.getItems().get(0);
        assertEquals("驾车", driving.getName());

        XiamiReply<CollectList> collects = new XiamiReply<>();
        // The tag's name is used as the search key, with page 1 and type "hot".
        XiamiCommonRequest.getSearchCollects(params("key", driving.getName(), "page", 1, "type", "hot"), collects);
        CollectList found = collects.ok();
        assertEquals(1, found.getTotal());
        // A total of 1 with isMore false means the single page holds everything.
        assertFalse(found.isMore());
        Collect c = found.getCollects().get(0);
        assertEquals("Drive Home", c.getCollectName());
        assertTrue(c.getTagArray().contains("驾车"));
    }

    @Test
    public void radioCategories() {
        XiamiReply<CategorieList> r = new XiamiReply<>();
        // This call is made with null rather than a map.
        XiamiCommonRequest.getRadioCategories(null, r);
        CategorieList list = r.ok();
        assertEquals(2, list.getCategories().size());
        assertEquals(1, list.getCategories().get(0).getCategoryId());
        assertEquals("心情", list.getCategories().get(0).getCategoryName());
    }

    @Test
    public void albumsOfAnArtist() {
        XiamiReply<AlbumList> r = new XiamiReply<>();
        // artist_id and page, as the artist screen pairs them.
        XiamiCommonRequest.getArtistAlbum(params("artist_id", 1, "page", 1), r);
        AlbumList list = r.ok();
        assertEquals(2, list.getTotal());
        List<String> names = new ArrayList<>();
        for (Album a : list.getAlbums()) {
            names.add(a.getAlbumName() + "/" + a.getArtistName());
        }
        assertEquals(Arrays.asList("River Songs/周小河", "River Live/周小河"), names);
    }

    @Test
    public void searchAllFindsSongsAlbumsArtistsAndCollects() {
        XiamiReply<SearchAll> r = new XiamiReply<>();
        // A single key returns songs, albums, artists and collects together, each with its count.
        XiamiCommonRequest.getSearchAll(params("key", "river"), r);
        SearchAll all = r.ok();
        assertEquals(Arrays.asList("River Morning", "Evening River", "River Morning (Live)"), songNames(all.getSongs()));
        assertEquals(3, all.getSongCount());
        assertEquals(2, all.getAlbumCount());
        assertEquals("The Night Drivers", all.getArtists().get(0).getArtistName());
        assertEquals(1, all.getCollectCount());
        assertEquals("Live River", all.getCollects().get(0).getCollectName());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void onlyAStateZeroAnswerWithDataIsAResponse() throws Exception {
        // A state of 0 with a data object is the only shape that reaches onResponse; the data is
        // printed as JSON.
        assertEquals("response {\"id\":1}", run("{\"state\":0,\"message\":\"\",\"data\":{\"id\":1}}"));
        // A state of 0 with data missing or null is a failure too. It gets code 1012 and a message
        // built from the state number.
        assertEquals("1012 虾米错误码:0", run("{\"state\":0,\"message\":\"\"}"));
        assertEquals("1012 虾米错误码:0", run("{\"state\":0,\"message\":\"\",\"data\":null}"));
        // State 12006 fails even with data present, and its message is fixed text rather than the
        // state number or the server's message.
        assertEquals("1012 token已过期", run("{\"state\":12006,\"message\":\"expired\",\"data\":{\"id\":1}}"));
        // Other states put their number in the message. The server's "missing" text is not used.
        assertEquals("1012 虾米错误码:21001", run("{\"state\":21001,\"message\":\"missing\"}"));
    }

    @Test
    public void sdkFailuresReachTheCallbackWithTheirCodes() throws Exception {
        // Empty text gives 1011, and text that is not JSON, such as "<html>", gives 1005.
        assertEquals("1011 response empty", run(""));
        assertEquals("1005 Exception", run("<html>"));
        // Each exception the SDK declares reaches onFailure with its own code, from 1001 to 1004.
        assertEquals("1001 Error Sign Algorithm", run(new NoSuchAlgorithmException()));
        assertEquals("1002 IOException", run(new IOException()));
        assertEquals("1003 AuthExpiredException", run(new AuthExpiredException("expired")));
        assertEquals("1004 ResponseErrorException", run(new ResponseErrorException("bad")));

        // An album the catalogue does not hold, asked the way the track list asks.
        XiamiReply<com.minelix.ams501.xiami.data.AlbumDetail> r = new XiamiReply<>();
        // Album id 9999 with full_des true comes back as failure 1012, with the message carrying
        // state 21002.
        XiamiCommonRequest.getAlbumDetail(params("album_id", 9999, "full_des", true), r);
        r.error();
        assertEquals(1012, r.code);
        assertEquals("虾米错误码:21002", r.message);
    }

    @Test
    public void arrayRootedAnswersNeedAFilledArray() throws Exception {
        // State 0 with an empty array as data.
        useSdk(new CannedSdk("{\"state\":0,\"message\":\"\",\"data\":[]}"));
        XiamiReply<RankListList> empty = new XiamiReply<>();
        XiamiCommonRequest.getRankList(new HashMap<String, Object>(), empty);
        empty.error();
        // An empty array is code 1, with a message naming the expected type.
        assertEquals(1, empty.code);
        assertEquals("RankList empty", empty.message);

        XiamiReply<RecommendTagListList> emptyTags = new XiamiReply<>();
        XiamiCommonRequest.getCollectRecommendTags(new HashMap<String, Object>(), emptyTags);
        emptyTags.error();
        assertEquals(1, emptyTags.code);

        // An object where an array is expected gives 1005, the same code as unparsable text.
        useSdk(new CannedSdk("{\"state\":0,\"message\":\"\",\"data\":{\"category\":\"x\"}}"));
        XiamiReply<RankListList> object = new XiamiReply<>();
        XiamiCommonRequest.getRankList(new HashMap<String, Object>(), object);
        object.error();
        assertEquals(1005, object.code);
        // Reinstalls the initialised SDK in place of the canned one that useSdk left in the static
        // field.
        initSdk();
    }

    @Test
    public void shortEnglishNameIsTheTextBeforeTheFirstSlash() {
        Artist a = new Artist();
        a.setEnglishName("River Zhou / 周小河");
        // Cut at the first slash, with the trailing space dropped.
        assertEquals("River Zhou", a.getEnglishNameShort());
        a.setEnglishName("AC/DC/Live");
        // Only the first slash counts, so "AC/DC/Live" gives "AC".
        assertEquals("AC", a.getEnglishNameShort());
        a.setEnglishName("Rain Lin");
        // With no slash, the whole name is returned.
        assertEquals("Rain Lin", a.getEnglishNameShort());
        a.setEnglishName("/slash first ");
        // A slash at index 0 leaves the name untouched, trailing space included.
        assertEquals("/slash first ", a.getEnglishNameShort());
    }

    // ------------------------------------------------------------------ helpers

    /** The first answer of one XiamiCommonRequest call, delivered on the main looper. */
    static final class XiamiReply<T extends XiamiResponse> extends Reply<T> implements IXiamiDataCallback<T> {
    }

    /** An SDK that answers every method with one text, or throws one exception. */
    static final class CannedSdk extends XiamiSDK {
        /**
         * Either the text to return or one of the four exception types the request method
         * declares.
         */
        final Object answer;

        CannedSdk(Object answer) {
            super(RuntimeEnvironment.getApplication(), "YOUR_APP_KEY", "YOUR_APP_SECRET");
            this.answer = answer;
        }

        @Override
        public String xiamiSDKRequest(String method, HashMap<String, Object> params)
                throws NoSuchAlgorithmException, IOException, AuthExpiredException, ResponseErrorException {
            // Each exception is rethrown as its declared type, so the request thread sees the same
            // checked exception the SDK method can throw.
            if (answer instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) answer;
            }
            if (answer instanceof IOException) {
                throw (IOException) answer;
            }
            if (answer instanceof AuthExpiredException) {
                throw (AuthExpiredException) answer;
            }
            if (answer instanceof ResponseErrorException) {
                throw (ResponseErrorException) answer;
            }
            // Any other answer is returned as the raw response text.
            return (String) answer;
        }
    }

    /** One XiamiRequestThread over a canned SDK: "response <data>" or "<code> <message>". */
    private static String run(Object answer) throws InterruptedException {
        // Written by the callback on the request thread and read after join, which makes the write
        // visible to this thread.
        String[] out = new String[1];
        // The method name is "rank.list" with an empty parameter map.
        XiamiRequestThread t = new XiamiRequestThread(new CannedSdk(answer), "rank.list", new HashMap<String, Object>(),
                new IXiamiRequestThreadCallback() {
                    @Override
                    public void onResponse(JsonElement data) {
                        out[0] = "response " + data;
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        out[0] = code + " " + message;
                    }
                });
        t.start();
        // Waits at most 10 s. If neither callback ran, out[0] is still null and the caller's
        // assertEquals fails.
        t.join(10_000);
        return out[0];
    }

    /** Puts sdk where init puts the SDK (XiamiCommonRequest has no other way in). */
    private static void useSdk(XiamiSDK sdk) throws Exception {
        // Passing null to set works only because mXiamiSDK is static.
        Field f = XiamiCommonRequest.class.getDeclaredField("mXiamiSDK");
        f.setAccessible(true);
        f.set(null, sdk);
    }

    /**
     * Keys and values alternate. An odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a non-String key fails the cast.
     */
    private static HashMap<String, Object> params(Object... keyValues) {
        HashMap<String, Object> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /**
     * Names are returned in the order the reply lists the songs.
     */
    private static List<String> songNames(List<Song> songs) {
        List<String> names = new ArrayList<>();
        for (Song s : songs) {
            names.add(s.getSongName());
        }
        return names;
    }
}
