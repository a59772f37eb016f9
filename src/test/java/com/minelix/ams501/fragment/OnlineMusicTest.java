package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.MainController;
import com.minelix.ams501.Phone;
import com.minelix.ams501.R;
import com.minelix.ams501.Reply;
import com.minelix.ams501.SettingsActivity;
import com.minelix.ams501.adapter.ComplexListItemInfo;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.data.WeixinPayStatus;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.wxapi.WXPayEntryActivity;
import com.minelix.dms500.AppContext;
import com.minelix.library.sortlistview.SortModel;
import com.minelix.library.ourams.ApiClient;
import com.minelix.library.ourams.data.ActivateStatus;
import com.minelix.library.ourams.data.HifiOffcarPassword;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.hifi.api.HifiApi;
import codec.CodeDecoder;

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
    /** SettingsActivity, when a test opened it from MainActivity's sliding menu. */
    private ActivityController<SettingsActivity> settings;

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

    @After
    public void closeScreens() {
        if (settings != null) {
            settings.pause().stop().destroy();
            settings = null;
        }
        DeviceSession.closeMain();
    }

    /** The screen on top of the front activity's stack (SettingsActivity once opened, else MainActivity). */
    private BaseSupportFragment top() {
        MainController screens = settings != null ? settings.get().fragmentController
                : (MainController) main.sendCommand(10000, null);
        List<BaseSupportFragment> shown = screens.getFragmentList();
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

    /** Each album of the first menu, featured or listed after them, names its artist. */
    @Test
    public void hifiMenuAlbumsNameTheirArtists() {
        HifiFirstPageListFragment menu = hifiFirstMenu();
        until("the albums listed after the featured ones", () -> menu.albumItems != null && !menu.albumItems.isEmpty()
                && menu.items.stream().anyMatch(i -> i.tag == menu.albumItems.get(0)));
        for (app.tracklist.TaggedItem item : menu.items) {
            if (item.type == ListItemType.CONTENT) {
                assertTrue(item.name, item.artistName != null);
            }
        }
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

    /**
     * The player's Download, normal quality, of a Hi-Fi track playing on the device: the shop's
     * file lands in the phone's download folder, tagged with the track's artist and album.
     */
    @Test
    public void hifiTrackDownloadedFromThePlayerIsTagged() throws Exception {
        hifiSignedIn();
        hifiAlbum().listView.performItemClick(null, 2, 0);
        playing("hifiok://track/300103");
        main.findViewById(R.id.parent_bottom_bar).performClick();
        PlayerFragment player = reach(PlayerFragment.class);
        until("player shows the track", () -> player.currentSong != null && player.btnDownload.isShown());
        player.btnDownload.performClick();
        until("quality offered", () -> shown(main, ChooseDownloadTypeDialog.class) != null);
        shown(main, ChooseDownloadTypeDialog.class).getView().findViewById(R.id.btn_normal).performClick();

        File saved = new File(AppContext.getInstance().getStorageDirectory(), "周远山-回声.mp3");
        until("download saved", saved::isFile);
        com.mpatric.mp3agic.ID3v2 tag = new com.mpatric.mp3agic.Mp3File(saved.getPath()).getId3v2Tag();
        assertEquals("周远山", tag.getArtist());
        assertEquals("远山", tag.getAlbum());
    }

    @Test
    public void hifiSearchOffersHotKeywordsAndRefusesAnEmptyOne() {
        hifiSignedIn();
        main.titleBarFragment.getView().findViewById(R.id.btn_search).performClick();
        AllSearchResultFragment search = reach(AllSearchResultFragment.class);
        until("hot keywords", () -> search.hotWords.size() == 4);
        // The shop's hot keywords, and the words searched before in this class.
        List<String> shopKeys = Arrays.asList("周远山", "小雨", "原野", "四季", "夜", "回声");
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

    /** A searched shop track's row names its artist and album. */
    @Test
    public void hifiSearchTrackRowNamesItsArtist() {
        hifiSignedIn();
        main.titleBarFragment.getView().findViewById(R.id.btn_search).performClick();
        AllSearchResultFragment search = reach(AllSearchResultFragment.class);
        search.searchEdit.setText("回声");
        search.confirmButton.performClick();
        AllSearchResultTracksListFragment tracks = (AllSearchResultTracksListFragment) search.pageFragments.get(0).fragment;
        until("shop track listed", () -> names(tracks.mItems).contains("回声"));
        int row = -1;
        for (int i = 0; i < tracks.mItems.size(); i++) {
            if ("回声".equals(tracks.mItems.get(i).name)) {
                row = i;
            }
        }
        View view = tracks.mAdapter.getView(row, null, tracks.mListView);
        assertEquals("周远山 · 远山", ((TextView) view.findViewById(R.id.text_artist_name)).getText().toString());
    }

    @Test
    public void hifiAccountPageShowsTheSet() {
        HifiAccountFragment account = hifiAccount();
        String text = account.contentText.getText().toString();
        assertTrue(text, text.contains("AMS501-0E0F"));
        assertTrue(text, text.endsWith(":\t12"));
        assertEquals(View.VISIBLE, account.renewButton.getVisibility());
    }

    @Test
    public void hifiArtistShowsItsAlbums() {
        HifiMainFragment hifi = DeviceSession.show(new HifiMainFragment());
        hifi.getView().findViewById(R.id.btn_artist).performClick();
        HifiArtistMainFragment groups = reach(HifiArtistMainFragment.class);
        until("artist groups", () -> groups.categoryTabs.size() == 4);
        assertEquals("华语男歌手", groups.categoryTabs.get(0).button.getText().toString());
        HifiArtistListFragment[] group = new HifiArtistListFragment[1];
        until("the first group's artists", () -> {
            for (java.lang.ref.WeakReference<HifiArtistListFragment> page : groups.fragments) {
                if (page.get() != null && page.get().categoryId == 1 && page.get().artistAdapter != null) {
                    group[0] = page.get();
                }
            }
            return group[0] != null;
        });
        List<String> artists = names(group[0].artistItems);
        assertEquals(new HashSet<>(Arrays.asList("周远山", "陈一舟")), new HashSet<>(artists));

        group[0].listView.performItemClick(null, artists.indexOf("周远山") + 1, 0);
        HifiAlbumListFragment albums = reach(HifiAlbumListFragment.class);
        until("the artist's albums", () -> !albums.items.isEmpty());
        assertEquals("[远山]", names(albums.items).toString());
    }

    @Test
    public void hifiRenewRecordsListTheDevicesPaidRenewals() {
        hifiAccount().renewRecordButton.performClick();
        HifiRenewRecordListFragment records = reach(HifiRenewRecordListFragment.class);
        until("renew records", () -> !records.loading && !records.renewRecords.isEmpty());
        // Newest first; the other device's record is not among them.
        assertEquals("[套餐续费半年, 套餐续费3个月]", names(records.items).toString());
    }

    /**
     * Three months chosen and paid by WeChat Pay: WeChat answers paid (only this test says so),
     * the account server has no payment for the order; the renewal ends unpaid, the order kept
     * for the unfinished-order check, the set as it was.
     */
    @Test
    public void hifiRenewalPaidByWeixinEndsUnpaidAndIsKeptForTheCheck() {
        HifiAccountFragment account = hifiAccount();
        int kept = AppContext.getInstance().mAppConfig.getWeixinPayStatusList().getList().size();
        Phone.installWeixin(RuntimeEnvironment.getApplication());
        renewThreeMonthsBy(account, R.id.btn_weixin);

        weixinAnswers(0);
        until("the waiting dialog closes", () -> shown(settings.get(), ForceWaitingDialogFragment.class) == null);
        String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_info)).getText().toString();
        assertTrue(toast, toast.contains("订单未支付"));
        List<WeixinPayStatus> orders = AppContext.getInstance().mAppConfig.getWeixinPayStatusList().getList();
        assertEquals(kept + 1, orders.size());
        WeixinPayStatus order = orders.get(kept);
        assertTrue(order.getTradeNo(), order.getTradeNo().startsWith("WX" + shop.getDeviceNumber()));
        assertEquals(3, order.getMonth());
        assertEquals(36.0, order.getPrice(), 0);
        assertEquals(LocalDate.now().plusDays(65).toString(), endDate());
    }

    /** Three months chosen and paid by Alipay: the wallet answers cancelled; nothing is kept. */
    @Test
    public void hifiRenewalPaidByAlipayEndsCancelled() {
        HifiAccountFragment account = hifiAccount();
        AppContext app = AppContext.getInstance();
        int kept = app.mAppConfig.getWeixinPayStatusList().getList().size();
        int renewals = app.mAppConfig.getHifiUnfinishedRenewList().getList().size();
        renewThreeMonthsBy(account, R.id.btn_alipay);
        assertTrue("the order handed to Alipay", app.mAlipayManager.busy);

        until("the wallet's answer", () -> !app.mAlipayManager.busy
                && shown(settings.get(), ForceWaitingDialogFragment.class) == null);
        assertEquals(kept, app.mAppConfig.getWeixinPayStatusList().getList().size());
        assertEquals(renewals, app.mAppConfig.getHifiUnfinishedRenewList().getList().size());
        assertEquals(LocalDate.now().plusDays(65).toString(), endDate());
    }

    /**
     * Signing in, the device having no off-car password yet, the app asks for one; the one typed
     * is set on the account server and kept on the phone.
     */
    @Test
    public void hifiOffcarPasswordAskedAtSignInIsSet() {
        openHifiSection();
        until("off-car password asked", () -> shown(main, HifiOffcarPasswordDialog.class) != null);
        HifiOffcarPasswordDialog asked = shown(main, HifiOffcarPasswordDialog.class);
        ((EditText) asked.getView().findViewById(R.id.edit_code)).setText("2468");
        asked.getView().findViewById(R.id.btn_ok).performClick();

        until("Hi-Fi account checked", () -> AppContext.getInstance().mHifiAccountState.isLoggedIn());
        assertEquals("2468", AppContext.getInstance().mHifiInfoManager.getLocalOffcardPassword());
        Reply<HifiOffcarPassword> set = new Reply<>();
        ApiClient.getOffcarPassword(null, set);
        assertEquals("2468", CodeDecoder.decode(set.ok().getCode()));
    }

    /**
     * The Hi-Fi account page, opened as the app opens it once signed in: the sliding menu's
     * settings (SettingsActivity), then its Hi-Fi account row; the set loaded.
     */
    private HifiAccountFragment hifiAccount() {
        hifiSignedIn();
        main.findViewById(R.id.btn_menu).performClick();
        DeviceSession.run(500);
        main.findViewById(R.id.btn_settings).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DeviceSession.run(500);
        settings.get().findViewById(R.id.btn_hifi_account).performClick();
        HifiAccountFragment account = reach(HifiAccountFragment.class);
        until("account set", () -> account.contentText.getText().toString().contains(LocalDate.now().plusDays(65).toString()));
        return account;
    }

    /** The renew button, the three-month choice, then the given payment method. */
    private void renewThreeMonthsBy(HifiAccountFragment account, int method) {
        account.renewButton.performClick();
        until("renew choices", () -> shown(settings.get(), HifiRenewDialogFragment.class) != null);
        shown(settings.get(), HifiRenewDialogFragment.class).getView().findViewById(R.id.btn_renew_3).performClick();
        until("payment choices", () -> shown(settings.get(), PaymentChooseDialogFragment.class) != null);
        shown(settings.get(), PaymentChooseDialogFragment.class).getView().findViewById(method).performClick();
    }

    /** WeChat installed on the phone, with the pay screen the SDK finds in its metadata. */
    /**
     * Once the app's pay request reached WeChat, WeChat's answer, sent to the app's
     * WXPayEntryActivity as WeChat sends it.
     */
    private void weixinAnswers(int errCode) {
        until("the pay request reaching WeChat", () -> {
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return sent != null && Phone.WEIXIN.equals(sent.getComponent().getPackageName());
        });
        assertTrue(Phone.weixinAnswers(RuntimeEnvironment.getApplication(), errCode));
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** The shop's end date of the device's set. */
    private static String endDate() {
        HashMap<String, Object> p = new HashMap<>();
        p.put("accountNo", shop.getAccountNo());
        Reply<AccountInfo> r = new Reply<>();
        HifiApi.checkSetInfo(p, r);
        return r.ok().getEndDate();
    }

    /** The dialog of that class the activity shows, its view made; null when none. */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> dialog) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (dialog.isInstance(f) && f.getView() != null) {
                return dialog.cast(f);
            }
        }
        return null;
    }

    /**
     * The Hi-Fi section opened, which checks the device's shop account; signed in. While the
     * device has no off-car password the app asks for one first; the user declines.
     */
    private void hifiSignedIn() {
        AppContext app = AppContext.getInstance();
        openHifiSection();
        until("off-car password asked or signed in",
                () -> shown(main, HifiOffcarPasswordDialog.class) != null || app.mHifiAccountState.isLoggedIn());
        if (shown(main, HifiOffcarPasswordDialog.class) != null) {
            shown(main, HifiOffcarPasswordDialog.class).getView().findViewById(R.id.btn_cancel).performClick();
        }
        until("Hi-Fi account checked", () -> app.mHifiAccountState.isLoggedIn());
        assertEquals(shop.getAccountNo(), app.mHifiAccountNo);
    }

    /**
     * The device's account activated on the account server by MainActivity's start-up chain,
     * then the Hi-Fi section opened.
     */
    private void openHifiSection() {
        until("account activated by MainActivity", () -> {
            Reply<ActivateStatus> status = new Reply<>();
            ApiClient.getActivateStatus(null, status);
            return status.ok().getStatus() > 0;
        });
        DeviceSession.show(new HifiMainFragment());
    }

    /** The Hi-Fi section's first page (Recommended), opened as the app opens it, loaded. */
    private HifiFirstPageMainFragment hifiFirstPage() {
        HifiMainFragment hifi = DeviceSession.show(new HifiMainFragment());
        hifi.getView().findViewById(R.id.btn_recommend).performClick();
        HifiFirstPageMainFragment first = reach(HifiFirstPageMainFragment.class);
        until("first page", () -> !first.loading && first.tabs.size() > 0);
        return first;
    }

    /** The first page's first menu (its albums, 远山 first), loaded. */
    private HifiFirstPageListFragment hifiFirstMenu() {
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
        return menu[0];
    }

    /** The first album (远山) of the first page's first menu, opened from there, its tracks loaded. */
    private HifiTrackListFragment hifiAlbum() {
        hifiFirstMenu().albumListView.performItemClick(null, 1, 0);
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
        playing("http://localhost:9/xiami/audio/100501_h.mp3");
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
        playing("http://localhost:9/xm/audio/10301_64.m4a");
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
    static void playing(String file) {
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

    /** The names of the content rows (head, index and count rows left out). */
    static List<String> names(List<? extends SortModel> items) {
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
