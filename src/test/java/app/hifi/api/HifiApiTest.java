/*
 * Tests call HifiApi against a HifiShopServer that is started once for the whole class; its base
 * URL reaches the app through a system property. Some tests clear or change the device number and
 * API key through SignedRequest, so @Before sets both again before every test. The first group
 * follows the screens' flows: first page, a menu's albums and then one album's tracks, artist
 * categories then an artist then that artist's albums, and the hottest keyword then a search. Each
 * step feeds ids or keywords from the previous answer into the next call. The rest checks URL
 * signing, the error codes of refused requests and the ResultCode table.
 */
package app.hifi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minelix.ams501.Reply;
import com.minelix.ams501.hifi.data.AlbumDetails;
import com.minelix.ams501.hifi.data.AlbumList;
import com.minelix.ams501.hifi.data.AlbumListItem;
import com.minelix.ams501.hifi.data.ArtistCategoryList;
import com.minelix.ams501.hifi.data.ArtistList;
import com.minelix.ams501.hifi.data.Disk;
import com.minelix.ams501.hifi.data.FirstPage;
import com.minelix.ams501.hifi.data.HotSearchKeyword;
import com.minelix.ams501.hifi.data.Menu;
import com.minelix.ams501.hifi.data.Music;
import com.minelix.ams501.hifi.data.ResultCode;
import com.minelix.ams501.hifi.data.SearchResultItem;
import com.minelix.ams501.hifi.data.SearchResults;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.request.SignedRequest;
import stubs.hifi.HifiShopServer;

/**
 * The Hi-Fi shop calls through HifiApi, ApiRequestThread and SignedRequest against the
 * shop stand-in, with the parameters the Hi-Fi screens send and the device number and API key set
 * as the account check sets them (HifiApi.getInstance().configure).
 */
@RunWith(RobolectricTestRunner.class)
public class HifiApiTest {

    private static HifiShopServer shop;

    @BeforeClass
    public static void startShop() throws Exception {
        // An empty settings map, so the shop serves its default catalogue, device number and API
        // key.
        shop = HifiShopServer.start(new HashMap<String, String>());
        System.setProperty("ams501.hifi.url", shop.getBaseUrl());
    }

    @AfterClass
    public static void stopShop() {
        shop.stop();
    }

    @Before
    public void configure() {
        // Sets both values back after tests that cleared them or set a wrong key.
        HifiApi.getInstance().configure(shop.getDeviceNumber(), shop.getApiKey());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void firstPageListsTheMenusAndTheirItems() {
        Reply<FirstPage> r = new Reply<>();
        HifiApi.getFirstPage(new HashMap<String, Object>(), r);
        FirstPage page = r.ok();

        // The menu, slider and album values asserted here come from the shop's default catalogue.
        assertEquals(4, page.getMenus().size());
        Menu first = page.getMenus().get(0);
        assertEquals(11, first.getMenuid());
        assertEquals("新碟推荐", first.getMenuname());
        assertEquals(5, first.getSliderContent().size());
        assertEquals("album", first.getSliderContent().get(0).getType());
        assertEquals(2001, first.getSliderContent().get(0).getContentId());
        assertEquals("远山", first.getSliderContent().get(0).getContentTitle());
    }

    @Test
    public void menuAlbumListThenAnAlbumsTracks() {
        Reply<AlbumList> list = new Reply<>();
        // id 11 is the first menu's menuid from the first page. A page of up to 15 from item 0
        // holds all 6 albums.
        HifiApi.getAlbumList(params("id", 11, "startitem", 0, "maxitems", 15, "type", 2), list);
        AlbumList albums = list.ok();
        assertEquals(6, albums.getTotal());
        assertEquals(Arrays.asList("远山", "Light Rain", "Open Fields", "Midnight Highway", "四季协奏", "Lume 24bit"),
                albumNames(albums));
        assertEquals("原野", albums.getAlbum().get(2).getCnName());

        Reply<AlbumDetails> detail = new Reply<>();
        // The third album's id, taken from the list, is passed on to the details call.
        HifiApi.getAlbumDetails(params("id", albums.getAlbum().get(2).getId()), detail);
        AlbumDetails album = detail.ok();
        assertEquals(3, album.getMusiccount());
        assertEquals(2, album.getDisks().size());
        // The tracks are flattened in disk order as "trackno name": 3 tracks spread over 2 disks.
        List<String> tracks = new ArrayList<>();
        for (Disk disk : album.getDisks()) {
            for (Music m : disk.getMusics()) {
                tracks.add(m.getTrackno() + " " + m.getName());
            }
        }
        assertEquals(Arrays.asList("1 Open Fields", "2 Wheat", "3 Harvest Moon"), tracks);
    }

    @Test
    public void artistCategoriesThenAnArtistsAlbums() {
        Reply<ArtistCategoryList> cats = new Reply<>();
        HifiApi.getArtistCategories(new HashMap<String, Object>(), cats);
        ArtistCategoryList categories = cats.ok();
        assertEquals(4, categories.getList().size());
        assertEquals("华语男歌手", categories.getList().get(0).getName());

        Reply<ArtistList> artists = new Reply<>();
        // maxitems 100 is enough for the whole group of 2 artists.
        HifiApi.getArtistDetails(params("id", categories.getList().get(0).getId(), "startitem", 0, "maxitems", 100),
                artists);
        ArtistList group = artists.ok();
        assertEquals(2, group.getTotal());
        assertEquals("周远山", group.getList().get(0).getName());

        Reply<AlbumList> albums = new Reply<>();
        // The id of the group's first artist is passed on, with type 3 in place of the menu
        // listing's type 2.
        HifiApi.getAlbumList(params("id", group.getList().get(0).getId(), "startitem", 0, "maxitems", 100, "type", 3),
                albums);
        assertEquals(Arrays.asList("远山"), albumNames(albums.ok()));
    }

    @Test
    public void searchByTheHottestKeyword() {
        Reply<HotSearchKeyword> hot = new Reply<>();
        HifiApi.getHotSearchKeywords(new HashMap<String, Object>(), new HashMap<String, Object>(), hot);
        String key = hot.ok().getList().get(0).getSearchKey();
        assertEquals("周远山", key);

        Reply<SearchResults> albums = new Reply<>();
        // searchtype 1 returns the album result, and searchtype 5 with the same key returns three
        // items, checked by name.
        HifiApi.searchProducts(params("searchtype", 1, "startitem", 0, "maxitem", 10), params("key", key), albums);
        SearchResults found = albums.ok();
        assertEquals(1, found.getTotal());
        assertEquals("远山", found.getList().get(0).getName());
        assertEquals("album", found.getList().get(0).getType());

        Reply<SearchResults> tracks = new Reply<>();
        HifiApi.searchProducts(params("searchtype", 5, "startitem", 0, "maxitem", 10), params("key", key), tracks);
        List<String> names = new ArrayList<>();
        for (SearchResultItem item : tracks.ok().getList()) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("山路", "远行", "回声"), names);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void signedUrlHoldsTheSortedQueryAndTheSignatureOfItsStrippedForm() throws Exception {
        String dev = shop.getDeviceNumber();
        // The "url" entry is the base of the signed URL, and the remaining entries become its
        // query.
        String url = HifiApi.requestRaw(params("url", "http://127.0.0.1:1/x", "name", "a b/c", "id", 7));

        // Names sorted, apikey = the device number, values form-encoded; the HMAC (key = API key)
        // covers the query with punctuation and '=', '&', '%', '+', '/' taken out.
        String query = "apikey=" + dev + "&id=7&name=a+b%2Fc&terminaltype=0";
        String signature = hmacSha1Base64("apikey" + dev + "id7nameab2Fcterminaltype0", shop.getApiKey())
                .replaceAll("[+/=]", "");
        assertEquals("http://127.0.0.1:1/x?" + query + "&signature=" + signature, url);

        // A caller may not supply apikey or signature itself. In either case requestRaw gives null
        // instead of a URL.
        assertNull(HifiApi.requestRaw(params("url", "http://127.0.0.1:1/x", "apikey", "x")));
        assertNull(HifiApi.requestRaw(params("url", "http://127.0.0.1:1/x", "signature", "x")));
        // With no API key, or with no device number, nothing can be signed and the result is null.
        // The device number stays cleared until the next @Before.
        SignedRequest.setApiKey(null);
        assertNull(HifiApi.requestRaw(params("url", "http://127.0.0.1:1/x")));
        SignedRequest.setApiKey(shop.getApiKey());
        SignedRequest.setDeviceNumber(null);
        assertNull(HifiApi.requestRaw(params("url", "http://127.0.0.1:1/x")));
    }

    @Test
    public void refusedRequestsReachTheErrorCallback() {
        SignedRequest.setDeviceNumber(null);
        // A missing device number fails with code 10, and a missing API key fails with 11.
        assertEquals(10, categories(new HashMap<String, Object>()).code);
        SignedRequest.setDeviceNumber(shop.getDeviceNumber());

        SignedRequest.setApiKey(null);
        assertEquals(11, categories(new HashMap<String, Object>()).code);
        SignedRequest.setApiKey(shop.getApiKey());

        // An apikey supplied by the caller fails with 1008.
        assertEquals(1008, categories(params("apikey", shop.getDeviceNumber())).code);

        // Signed with another key: the shop answers 403.
        HifiApi.getInstance().configure(shop.getDeviceNumber(), "not-the-key");
        // The wrong key stays configured until the next @Before sets the right one again.
        assertEquals(1005, categories(new HashMap<String, Object>()).code);
    }

    @Test
    public void resultCodeTellsSuccessAndShortage() {
        // Read column by column: 30 and 5 are success, 1, 35 and 40 are shortage, and 10 and 0 are
        // neither. Code 0 has empty text.
        int[] codes = {30, 5, 1, 35, 40, 10, 0};
        boolean[] success = {true, true, false, false, false, false, false};
        boolean[] shortage = {false, false, true, true, true, false, false};
        String[] text = {"购买成功", "用户已经购买过", "余额不足", "不够可下载歌曲数", "可下载歌曲数为0", "产品未上架或不存在", ""};
        for (int i = 0; i < codes.length; i++) {
            // Parsed with the app's own HifiApi.gson, so the test goes through the same field
            // mapping the app uses.
            ResultCode rc = HifiApi.gson.fromJson("{\"resultcode\":" + codes[i] + "}", ResultCode.class);
            assertEquals("success " + codes[i], success[i], rc.isSuccess());
            assertEquals("shortage " + codes[i], shortage[i], rc.isMoneyInsufficent());
            assertEquals(text[i], rc.toString());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Reply<ArtistCategoryList> categories(HashMap<String, Object> p) {
        Reply<ArtistCategoryList> r = new Reply<>();
        HifiApi.getArtistCategories(p, r);
        // Each call here is expected to fail. The returned Reply carries the failure code.
        return r.error();
    }

    private static HashMap<String, Object> params(Object... keyValues) {
        HashMap<String, Object> p = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count runs past the end of the array, and
        // a key that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static List<String> albumNames(AlbumList list) {
        List<String> names = new ArrayList<>();
        for (AlbumListItem a : list.getAlbum()) {
            names.add(a.getName());
        }
        return names;
    }

    /**
     * Computes HMAC-SHA1 over the UTF-8 bytes of the data, keyed with the UTF-8 bytes of key. The
     * result is standard padded Base64, and the caller removes '+', '/' and '='.
     */
    private static String hmacSha1Base64(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
