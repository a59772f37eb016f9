package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.MainController;
import com.minelix.ams501.R;
import com.minelix.ams501.Reply;
import com.minelix.ams501.adapter.ComplexListItemInfo;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.dms500.AppContext;
import com.minelix.library.sortlistview.SortModel;
import com.minelix.library.ourams.ApiClient;
import com.minelix.library.ourams.data.ActivateStatus;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.tracklist.ListItem;
import stubs.device.DeviceStandIn;
import stubs.hifi.HifiShopServer;
import stubs.hifi.OuramsServer;

/**
 * The online music screens (Hi-Fi shop, Xiami, Ximalaya) as MainActivity hosts them, connected to
 * the device stand-in, against the shop, account-server and SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
// The Hi-Fi shop and Ximalaya are offered in a Chinese (China) locale only.
@Config(qualifiers = "zh-rCN")
public class OnlineMusicTest {
    private static DeviceStandIn device;
    private static HifiShopServer shop;
    private static OuramsServer ourams;
    private MainActivity main;

    @BeforeClass
    public static void startStandIns() throws Exception {
        device = DeviceSession.start(new File("target/test-devices/online"));
        shop = HifiShopServer.start(new HashMap<String, String>());
        ourams = OuramsServer.start(new HashMap<String, String>());
        System.setProperty("ams501.hifi.url", shop.getBaseUrl());
        System.setProperty("ams501.ourams.url", ourams.getBaseUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        shop.stop();
        ourams.stop();
        device.stop();
    }

    @Before
    public void openMain() throws Exception {
        // Read when ApiClient loads; an earlier test class of this JVM may have loaded it.
        ApiClient.baseUrl = ourams.getBaseUrl();
        // As in a new process: the Hi-Fi account number is not known yet.
        AppContext.getInstance().mHifiAccountNo = 0;
        DeviceSession.connect();
        main = DeviceSession.openMain();
    }

    /** The screen on top of MainActivity's stack. */
    private BaseSupportFragment top() {
        List<BaseSupportFragment> shown = ((MainController) main.sendCommand(10000, null)).getFragmentList();
        return shown.get(shown.size() - 1);
    }

    /** Runs the app until the given screen is on top, its view made; that screen. */
    private <T extends BaseSupportFragment> T reach(Class<T> screen) {
        until(screen.getSimpleName(), () -> screen.isInstance(top()) && top().getView() != null);
        return screen.cast(top());
    }

    // ------------------------------------------------------------------ Hi-Fi

    @Test
    public void hifiFirstPageShowsTheFreeMenus() {
        List<String> tabs = new ArrayList<>();
        for (HifiFirstPageMainFragment.TabItem t : hifiFirstPage().tabs) {
            tabs.add(t.tabButton.getText().toString());
        }
        // The Hi-Res and DTS menus are left out, and the paid link of the second menu.
        assertEquals("[新碟推荐, 单曲与歌单]", tabs.toString());
    }

    @Test
    public void hifiAlbumShowsItsTracks() {
        // Its two paid songs are left out.
        assertEquals("[回声]", names(hifiAlbum().trackItems).toString());
    }

    @Test
    public void hifiTrackPlaysOnTheDevice() throws Exception {
        HifiTrackListFragment album = hifiAlbum();
        album.listView.performItemClick(null, 2, 0);
        // The device is given the shop's track URL, which it resolves itself.
        playing("hifiok://track/300103");
        assertEquals("1", mpdStatus("playlistlength"));
    }

    @Test
    public void hifiSearchOffersHotKeywordsAndRefusesAnEmptyOne() {
        hifiSignedIn();
        main.titleBarFragment.getView().findViewById(R.id.btn_search).performClick();
        AllSearchResultFragment search = reach(AllSearchResultFragment.class);
        until("hot keywords", () -> search.hotWords.size() == 4);
        List<String> shopKeys = Arrays.asList("周远山", "小雨", "原野", "四季", "夜");
        List<String> offered = names(search.hotWords);
        assertTrue(offered.toString(), shopKeys.containsAll(offered) && new HashSet<>(offered).size() == 4);

        search.confirmButton.performClick();
        assertEquals(View.VISIBLE, search.firstPage.getVisibility());

        String key = offered.get(0);
        search.hotWordGrid.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, search.viewPageLayout.getVisibility());
        AllSearchResultTracksListFragment tracks = (AllSearchResultTracksListFragment) search.pageFragments.get(0).fragment;
        assertEquals(key, tracks.mKeyWord);
        assertEquals(key, search.searchEdit.getText().toString());
    }

    @Test
    public void hifiAccountPageShowsTheSet() {
        hifiSignedIn();
        HifiAccountFragment account = DeviceSession.show(new HifiAccountFragment());
        until("account set", () -> account.contentText.getText().toString().contains(LocalDate.now().plusDays(65).toString()));
        String text = account.contentText.getText().toString();
        assertTrue(text, text.contains("AMS501-0E0F"));
        assertTrue(text, text.endsWith(":\t12"));
        assertEquals(View.VISIBLE, account.renewButton.getVisibility());
    }

    /**
     * The device's account activated on the account server by MainActivity's start-up chain,
     * then the Hi-Fi section opened, which checks the device's shop account; signed in.
     */
    private void hifiSignedIn() {
        until("account activated by MainActivity", () -> {
            Reply<ActivateStatus> status = new Reply<>();
            ApiClient.getActivateStatus(null, status);
            return status.ok().getStatus() > 0;
        });
        HifiMainFragment hifi = DeviceSession.show(new HifiMainFragment());
        // The device has no off-car password yet: once the user leaves the section's page, the
        // app asks for one; the user declines.
        hifi.getView().findViewById(R.id.btn_recommend).performClick();
        HifiOffcarPasswordDialog[] asked = new HifiOffcarPasswordDialog[1];
        until("off-car password asked", () -> {
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof HifiOffcarPasswordDialog && f.getView() != null) {
                    asked[0] = (HifiOffcarPasswordDialog) f;
                }
            }
            return asked[0] != null;
        });
        asked[0].getView().findViewById(R.id.btn_cancel).performClick();
        until("Hi-Fi account checked", () -> AppContext.getInstance().mHifiAccountState.isLoggedIn());
        assertEquals(shop.getAccountNo(), AppContext.getInstance().mHifiAccountNo);
    }

    /** The Hi-Fi section's first page (Recommended), opened as the app opens it, loaded. */
    private HifiFirstPageMainFragment hifiFirstPage() {
        HifiMainFragment hifi = DeviceSession.show(new HifiMainFragment());
        hifi.getView().findViewById(R.id.btn_recommend).performClick();
        HifiFirstPageMainFragment first = reach(HifiFirstPageMainFragment.class);
        until("first page", () -> !first.loading && first.tabs.size() > 0);
        return first;
    }

    /** The first album (远山) of the first page's first menu, opened from there, its tracks loaded. */
    private HifiTrackListFragment hifiAlbum() {
        HifiFirstPageMainFragment first = hifiFirstPage();
        HifiFirstPageListFragment[] menu = new HifiFirstPageListFragment[1];
        until("first menu's albums", () -> {
            for (java.lang.ref.WeakReference<HifiFirstPageListFragment> page : first.pageFragments) {
                if (page.get() != null && page.get().albumId == 11 && page.get().items != null
                        && !page.get().items.isEmpty()) {
                    menu[0] = page.get();
                }
            }
            return menu[0] != null;
        });
        menu[0].albumListView.performItemClick(null, 1, 0);
        HifiTrackListFragment album = reach(HifiTrackListFragment.class);
        until("album tracks", () -> !album.loading && album.trackItems != null && !album.trackItems.isEmpty());
        return album;
    }

    // ------------------------------------------------------------------ Xiami

    @Test
    public void xiamiMusicPageOpensTheRankings() {
        assertEquals("[新歌榜, 热歌榜, Billboard]", names(xiamiRankings().items).toString());
    }

    @Test
    public void xiamiRankingShowsItsTracks() {
        assertEquals("[River Morning (Live), Open Fields, Headlights, Umbrella, River Morning]",
                names(xiamiRanking().trackItems).toString());
    }

    @Test
    public void xiamiTrackPlaysOnTheDevice() throws Exception {
        XiamiTrackListFragment rank = xiamiRanking();
        until("play URLs", () -> !rank.fetchingPlayUrls);
        rank.trackListView.performItemClick(null, 1, 0);
        // The device is given the song's listen file, which the screen fetched from Xiami.
        playing("http://xiami.invalid/audio/100501_h.mp3");
    }

    private XiamiRankListFragment xiamiRankings() {
        XiamiMainFragment xiami = DeviceSession.show(new XiamiMainFragment());
        xiami.getView().findViewById(R.id.btn_rank).performClick();
        XiamiRankListFragment ranks = reach(XiamiRankListFragment.class);
        until("rankings", () -> !ranks.items.isEmpty());
        return ranks;
    }

    /** The first ranking (新歌榜), opened from the rankings, its tracks loaded. */
    private XiamiTrackListFragment xiamiRanking() {
        XiamiRankListFragment ranks = xiamiRankings();
        int row = 0;
        while (!"新歌榜".equals(ranks.items.get(row).name)) {
            row++;
        }
        ranks.listView.performItemClick(null, row + 1, 0);
        XiamiTrackListFragment rank = reach(XiamiTrackListFragment.class);
        until("ranking tracks", () -> rank.trackItems != null && !rank.trackItems.isEmpty());
        return rank;
    }

    // ------------------------------------------------------------------ Ximalaya

    @Test
    public void ximalayaCategoriesAndTheirTags() {
        XmMusicFragment music = ximalayaMusic();
        List<String> tabs = new ArrayList<>();
        for (XmMusicFragment.TagTab t : music.tabs) {
            tabs.add(t.title);
        }
        assertEquals("[流行, 古典, 民谣]", tabs.toString());
    }

    @Test
    public void ximalayaAlbumShowsItsTracks() {
        XmTrackListFragment album = ximalayaAlbum();
        assertEquals("Folk Road Songs", album.mAlbumName);
        assertEquals("[Road Song]", names(album.mItems).toString());
    }

    @Test
    public void ximalayaTrackPlaysOnTheDevice() throws Exception {
        XmTrackListFragment album = ximalayaAlbum();
        album.listView.performItemClick(null, 2, 0);
        // The device is given the track's play URL from Ximalaya.
        playing("http://xm.invalid/audio/10301_64.m4a");
    }

    /** The first album of the music category's first tag (流行), opened from there, its tracks loaded. */
    private XmTrackListFragment ximalayaAlbum() {
        XmMusicFragment music = ximalayaMusic();
        XmAlbumListFragment[] page = new XmAlbumListFragment[1];
        until("the first tag's albums", () -> {
            for (java.lang.ref.WeakReference<XmAlbumListFragment> ref : music.albumFragments) {
                if (ref.get() != null && "流行".equals(ref.get().tagName) && ref.get().albumItems != null
                        && !ref.get().albumItems.isEmpty()) {
                    page[0] = ref.get();
                }
            }
            return page[0] != null;
        });
        page[0].listView.performItemClick(null, 1, 0);
        XmTrackListFragment album = reach(XmTrackListFragment.class);
        until("album tracks", () -> album.mItems != null && names(album.mItems).size() > 0);
        return album;
    }

    private XmMusicFragment ximalayaMusic() {
        XmMainFragment xm = DeviceSession.show(new XmMainFragment());
        until("categories", () -> xm.musicCategoryId != -1);
        xm.getView().findViewById(R.id.btn_music).performClick();
        XmMusicFragment music = reach(XmMusicFragment.class);
        until("tags", () -> music.tabs != null && !music.tabs.isEmpty());
        return music;
    }

    /** Runs the app until the device plays that file. */
    private static void playing(String file) {
        until("the device playing " + file, () -> {
            try {
                return "play".equals(mpdStatus("state")) && file.equals(DeviceSession.mpd("currentsong").get("file"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static String mpdStatus(String key) {
        try {
            return DeviceSession.mpd("status").get(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> names(List<? extends SortModel> items) {
        List<String> out = new ArrayList<>();
        for (SortModel item : items) {
            ListItemType type = item instanceof ListItem ? ((ListItem) item).type
                    : item instanceof ComplexListItemInfo ? ((ComplexListItemInfo) item).type : ListItemType.CONTENT;
            if (type == ListItemType.CONTENT) {
                out.add(item.name);
            }
        }
        return out;
    }
}
