/*
 * Drives MainActivity's Xiami, Ximalaya and search-all screens end to end against a device opened
 * through DeviceSession, with HifiShopServer and OuramsServer started once for the class and their
 * base URLs handed to the app through system properties. Each test opens a fresh MainActivity,
 * shows or reaches a screen, then polls with until while the app runs until that screen's lists
 * fill, and compares the names read through OnlineMusicTest.names. The helpers reach and top
 * follow MainActivity's fragment stack, and page follows a screen's child fragments.
 * AppConfig.release runs after the servers start and after every test, so each test's application
 * reads its settings again.
 */
package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.MainController;
import com.minelix.ams501.R;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.dms500.AppConfig;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.ApiClient;
import com.selvanix.sdk.XiamiSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.DeviceStandIn;
import stubs.hifi.HifiShopServer;
import stubs.hifi.OuramsServer;

/**
 * The Xiami and Ximalaya screens and the search-all screen as MainActivity hosts them, connected
 * to the device stand-in, against the Xiami and Ximalaya SDK stand-ins (the Hi-Fi shop and account
 * server standing by for MainActivity's start-up, as in OnlineMusicTest).
 */
@RunWith(RobolectricTestRunner.class)
// Ximalaya is offered in a Chinese (China) locale only.
@Config(qualifiers = "zh-rCN")
public class XiamiXimalayaTest {
    /**
     * Opened over its own data folder in startStandIns and stopped in stopStandIns; shared by
     * every test in the class.
     */
    private static DeviceStandIn device;
    private static HifiShopServer shop;
    private static OuramsServer ourams;
    /**
     * Set in openMain before each test; top and openSearch read the screens from it.
     */
    private MainActivity main;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // A folder of its own under target keeps this class's device data apart from other test
        // classes.
        device = DeviceSession.start(new File("target/test-devices/xiami-ximalaya"));
        shop = HifiShopServer.start(new HashMap<String, String>());
        ourams = OuramsServer.start(new HashMap<String, String>());
        // The app reads these properties for the shop and account addresses; stopStandIns does not
        // clear them, so they stay set for the rest of the JVM.
        System.setProperty("ams501.hifi.url", shop.getBaseUrl());
        System.setProperty("ams501.ourams.url", ourams.getBaseUrl());
        // As in a new process: the settings (among them the artist cache's update time and pages)
        // are read afresh by the next test's application, not kept from an earlier one's.
        AppConfig.release();
    }

    /**
     * Stops both servers and then the device.
     */
    @AfterClass
    public static void stopStandIns() {
        shop.stop();
        ourams.stop();
        device.stop();
    }

    @Before
    public void openMain() throws Exception {
        // ApiClient.baseUrl is a static field, assigned before MainActivity opens so its start-up
        // already uses the OuramsServer address.
        ApiClient.baseUrl = ourams.getBaseUrl();
        // The session is connected first; openMain then opens MainActivity on that connection.
        DeviceSession.connect();
        main = DeviceSession.openMain();
    }

    @After
    public void closeMain() {
        DeviceSession.closeMain();
        // Pairs with the release in startStandIns, so settings written by this test are not
        // carried into the next one.
        AppConfig.release();
    }

    // ------------------------------------------------------------------ Xiami

    @Test
    public void xiamiRecommendedCollectionsTheirTagsAndACollectionsTracks() {
        xiami().getView().findViewById(R.id.btn_collection).performClick();
        XiamiCollectionMainFragment collections = reach(XiamiCollectionMainFragment.class);
        XiamiCollectListFragment list = collections.listFragment;
        until("recommended collections", () -> list.collectItems != null && !list.collectItems.isEmpty());
        // names gives the items' names in list order; the list's toString supplies the brackets
        // and comma separators compared here.
        assertEquals("[Drive Home, Rainy Day]", OnlineMusicTest.names(list.collectItems).toString());

        // The title opens the recommended tags, one column per group.
        collections.titleView.performClick();
        XiamiCollectionTagsFragment tags = reach(XiamiCollectionTagsFragment.class);
        // Two children, one column per tag group; the wait ends only when both columns have been
        // added.
        until("tags", () -> tags.gridContainer.getChildCount() == 2);
        // texts walks the grid depth-first, the first column's visible texts and then the
        // second's, so this order follows the layout as well as the reply.
        assertEquals("[驾车, 安静, 场景, 流行, 现场, 风格]", texts(tags.gridContainer).toString());
        // A tag chosen: back on the collections, those with that tag.
        tags.gridContainer.findViewWithTag(tagNamed(tags.gridContainer, "现场")).performClick();
        reach(XiamiCollectionMainFragment.class);
        // The same list fragment taken before the tags screen is checked again; the wait ends only
        // when its names are exactly the one tagged collection.
        until("the tag's collections", () -> list.collectItems != null && OnlineMusicTest.names(list.collectItems).equals(Arrays.asList("Live River")));

        list.collectListView.performItemClick(null, 1, 0);
        XiamiTrackListFragment collect = reach(XiamiTrackListFragment.class);
        until("collection tracks", () -> collect.trackItems != null && !OnlineMusicTest.names(collect.trackItems).isEmpty());
        assertEquals("[River Morning (Live)]", OnlineMusicTest.names(collect.trackItems).toString());
    }

    @Test
    public void xiamiRadioCategoriesAndTheirRadios() {
        xiami().getView().findViewById(R.id.btn_radio).performClick();
        XiamiRadioMainFragment radio = reach(XiamiRadioMainFragment.class);
        // The categories arrive from a request, so the test waits for the count to reach exactly
        // two before reading the buttons.
        until("radio categories", () -> radio.categories.size() == 2);
        assertEquals("心情", radio.categories.get(0).button.getText().toString());
        assertEquals("风格", radio.categories.get(1).button.getText().toString());

        XiamiRadioListFragment mood = page(radio, XiamiRadioListFragment.class);
        until("the first category's radios", () -> !OnlineMusicTest.names(mood.radioItems).isEmpty());
        assertEquals("[Evening Calm, Road Energy]", OnlineMusicTest.names(mood.radioItems).toString());

        radio.categories.get(1).button.performClick();
        // The tap only asks the pager to move; this wait makes sure page 1 is current before its
        // fragment is searched.
        until("the second category shown", () -> radio.viewPager.getCurrentItem() == 1);
        List<String> style = new ArrayList<>();
        // The second page is any XiamiRadioListFragment other than mood; style is cleared on each
        // match, so the last one found wins, and the poll ends once it has names.
        until("the second category's radios", () -> {
            for (Fragment f : radio.getChildFragmentManager().getFragments()) {
                if (f != mood && f instanceof XiamiRadioListFragment) {
                    style.clear();
                    style.addAll(OnlineMusicTest.names(((XiamiRadioListFragment) f).radioItems));
                }
            }
            return !style.isEmpty();
        });
        assertEquals("[Folk]", style.toString());
    }

    @Test
    public void xiamiArtistsByCategoryTheirAlbumsAndAnAlbumsTracks() {
        // The Xiami page starts the update of the artist cache; the artists are read from it.
        boolean[] updated = new boolean[1];
        // The listener is added before xiami() starts the cache update, so a quick finish still
        // sets the flag.
        AppContext.getInstance().mXiamiArtistUpdateManager.addOnUpdateListener(() -> updated[0] = true);
        XiamiMainFragment xiami = xiami();
        until("the artist cache updated", () -> updated[0]);
        xiami.getView().findViewById(R.id.btn_artist).performClick();
        XiamiMusicMainFragment artists = reach(XiamiMusicMainFragment.class);
        XiamiArtistListFragment chinese = page(artists, XiamiArtistListFragment.class);
        until("Chinese artists", () -> !OnlineMusicTest.names(chinese.artistItems).isEmpty());
        // The expected list keeps repeated names, so duplicates read from the cache are part of
        // the expected order.
        assertEquals("[周小河, 林晓雨, 陈一舟, 林晓雨, 周小河]", OnlineMusicTest.names(chinese.artistItems).toString());

        chinese.listView.performItemClick(null, 1, 0);
        XiamiAlbumListFragment albums = reach(XiamiAlbumListFragment.class);
        until("the artist's albums", () -> !OnlineMusicTest.names(albums.albumItems).isEmpty());
        assertEquals("[River Songs, River Live]", OnlineMusicTest.names(albums.albumItems).toString());

        albums.albumListView.performItemClick(null, 1, 0);
        XiamiTrackListFragment album = reach(XiamiTrackListFragment.class);
        until("album tracks", () -> album.trackItems != null && !OnlineMusicTest.names(album.trackItems).isEmpty());
        assertEquals("[River Morning, Bridge, Evening River]", OnlineMusicTest.names(album.trackItems).toString());
    }

    @Test
    public void artistCacheUpdateEndsWhenTheServiceCannotBeReached() throws Exception {
        // Every request fails as with the network down: each type is given up for this update,
        // which ends (it asked again at once, without end).
        ReflectionHelpers.setStaticField(XiamiCommonRequest.class, "mXiamiSDK",
                new XiamiSDK(main, "key", "secret") {
                    // Replaces XiamiCommonRequest's static mXiamiSDK through reflection; every
                    // request this SDK makes throws IOException.
                    @Override
                    public String xiamiSDKRequest(String method, HashMap<String, Object> params) throws IOException {
                        throw new IOException("network down");
                    }
                });
        // A one-element array, so the lambda can set the flag that until reads.
        boolean[] updated = new boolean[1];
        AppContext.getInstance().mXiamiArtistUpdateManager.addOnUpdateListener(() -> updated[0] = true);
        xiami();
        // Passes only if the update calls its listener even though every request failed.
        until("the artist cache update over", () -> updated[0]);
    }

    // ------------------------------------------------------------------ search all

    @Test
    public void searchAllShowsItsTabsAndOffersTheSearchAgain() {
        AllSearchResultFragment search = openSearch();
        // On the first open nothing has been searched yet, so the history area is hidden.
        assertEquals(View.INVISIBLE, search.historyLayout.getVisibility());

        // An empty search is refused and recorded nowhere.
        search.confirmButton.performClick();
        // An empty search leaves the first page in place and no result pager is shown.
        assertEquals(View.VISIBLE, search.firstPage.getVisibility());
        assertTrue(search.historyManager.getHistoryItems().isEmpty());

        search.searchEdit.setText("Aurora");
        search.confirmButton.performClick();
        assertEquals(View.VISIBLE, search.viewPageLayout.getVisibility());
        List<String> tabs = new ArrayList<>();
        for (AllSearchResultFragment.TitleItem t : search.titleItems) {
            tabs.add(t.radioButton.getText().toString());
        }
        assertEquals("[Track, Album, Artists]", tabs.toString());
        // pageFragments follow the tab order: 0 tracks, 1 albums, 2 artists.
        AllSearchResultTracksListFragment tracks = (AllSearchResultTracksListFragment) search.pageFragments.get(0).fragment;
        until("tracks found", () -> tracks.mItems != null && !OnlineMusicTest.names(tracks.mItems).isEmpty());
        // The device's tracks are shown by their file names.
        assertEquals("[Aurora Lane - Morning Road.mp3, Aurora Lane - Night Drive.mp3]", OnlineMusicTest.names(tracks.mItems).toString());
        AllSearchResultArtistsListFragment artists = (AllSearchResultArtistsListFragment) search.pageFragments.get(2).fragment;
        // The artists tab is selected before waiting, since the wait below expects the artist
        // results to load after that tap.
        search.titleItems.get(2).radioButton.performClick();
        until("artists found", () -> artists.displayItems != null && !OnlineMusicTest.names(artists.displayItems).isEmpty());
        assertEquals("[Aurora Lane]", OnlineMusicTest.names(artists.displayItems).toString());

        // Opened again, the screen offers the search from its history; a new search's albums.
        search.getView().findViewById(R.id.btn_search_back).performClick();
        // A new screen instance; its history now holds the earlier search for Aurora, so the
        // history area is shown.
        AllSearchResultFragment again = openSearch();
        assertEquals(View.VISIBLE, again.historyLayout.getVisibility());
        assertEquals("[Aurora]", OnlineMusicTest.names(again.historyItems).toString());
        again.searchEdit.setText("Blue");
        again.confirmButton.performClick();
        // Index 1 is the albums page, read from the new screen, not from the one closed above.
        AllSearchResultAlbumsListFragment albums = (AllSearchResultAlbumsListFragment) again.pageFragments.get(1).fragment;
        again.titleItems.get(1).radioButton.performClick();
        until("albums found", () -> albums.displayItems != null && !OnlineMusicTest.names(albums.displayItems).isEmpty());
        assertEquals("[Blue Hours]", OnlineMusicTest.names(albums.displayItems).toString());
    }

    // ------------------------------------------------------------------ Ximalaya

    @Test
    public void ximalayaProvinceRadiosAndOnePlayed() throws Exception {
        // DeviceSession.show pushes the fragment onto MainActivity and returns it for its view to
        // be used.
        XmMainFragment xm = DeviceSession.show(new XmMainFragment());
        xm.getView().findViewById(R.id.btn_radio).performClick();
        reach(XmRadioMainFragment.class).getView().findViewById(R.id.btn_province).performClick();
        XmRadioProvinceFragment provinces = reach(XmRadioProvinceFragment.class);
        assertEquals("北京", provinces.titles.get(0).button.getText().toString());

        XmRadioListFragment beijing = page(provinces, XmRadioListFragment.class);
        until("the province's radios", () -> beijing.items != null && !OnlineMusicTest.names(beijing.items).isEmpty());
        assertEquals("[北京交通广播]", OnlineMusicTest.names(beijing.items).toString());

        // Row 2 is tapped; OnlineMusicTest.playing is then given the stream address expected for
        // that radio.
        beijing.listView.performItemClick(null, 2, 0);
        OnlineMusicTest.playing("http://localhost:9/xm/live/792_64.aac");
    }

    // ------------------------------------------------------------------ helpers

    /** The Xiami section's page, pushed through MainActivity's controller. */
    private XiamiMainFragment xiami() {
        return DeviceSession.show(new XiamiMainFragment());
    }

    /** The search screen, opened from the title bar's search button. */
    private AllSearchResultFragment openSearch() {
        main.titleBarFragment.getView().findViewById(R.id.btn_search).performClick();
        return reach(AllSearchResultFragment.class);
    }

    /** The screen on top of MainActivity's stack. */
    private BaseSupportFragment top() {
        // Command 10000 answers with MainActivity's controller, whose fragment list is the screen
        // stack.
        List<BaseSupportFragment> shown = ((MainController) main.sendCommand(10000, null)).getFragmentList();
        // The last entry is the top screen; an empty stack would throw IndexOutOfBoundsException.
        return shown.get(shown.size() - 1);
    }

    /** Runs the app until the given screen is on top, its view made; that screen. */
    private <T extends BaseSupportFragment> T reach(Class<T> screen) {
        // Both the type and a created view are checked, since a screen can be on top before its
        // view exists; top is read afresh on each poll.
        until(screen.getSimpleName(), () -> screen.isInstance(top()) && top().getView() != null);
        return screen.cast(top());
    }

    /** Runs the app until the pager of that screen shows its first page; that page. */
    private static <T extends Fragment> T page(Fragment screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        until(type.getSimpleName() + " page", () -> {
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                // found.isEmpty() keeps only the first match across all polls, so a later page
                // that also matches cannot replace it.
                if (type.isInstance(f) && f.getView() != null && f.isResumed() && found.isEmpty()) {
                    found.add(type.cast(f));
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The texts shown under root, in order. */
    /** The tag riding on the button that shows that name. */
    private static Object tagNamed(View root, String name) {
        // Matches only a TextView showing exactly that name and carrying a tag; a matching view
        // without a tag is passed over and the search goes on.
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString()) && root.getTag() != null) {
            return root.getTag();
        }
        // The loop test checks ViewGroup on each pass, so a plain view ends at once; children are
        // searched in order and the first tag found wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Object tag = tagNamed(((ViewGroup) root).getChildAt(i), name);
            if (tag != null) {
                return tag;
            }
        }
        // Null when no view under root matches.
        return null;
    }

    /**
     * Collects the text of each visible TextView, buttons included, depth-first in child order;
     * only a view's own visibility is checked, not its parents'.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
