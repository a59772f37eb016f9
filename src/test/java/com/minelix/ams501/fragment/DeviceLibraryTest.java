/*
 * Drives the device library screens that MainActivity hosts, against one device started for the
 * whole class, with MainActivity opened before each test and closed after it. Tests tap rows found
 * by their text, then wait with until for screen state or for device state read through MPD
 * commands such as currentsong and status. The helpers build on one another: find locates the
 * first view of a type depth-first, texts gathers TextView texts, rows and row use both over the
 * adapter's rows, and tap clicks the position that row tags. Tests that change files on the device
 * restore them in finally and send MPD update.
 */
package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceStandIn;

/**
 * Device library through the screens MainActivity hosts, against the device
 * stand-in's music (internal disk: two Aurora Lane songs, Jazz/Blue Hour, 中文/晴天).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLibraryTest {
    /**
     * Shared by every test: started once in startDevice, stopped in stopDevice, and its root is
     * used to check files on disk directly.
     */
    private static DeviceStandIn device;
    /**
     * Reopened before each test; top() reads the fragment stack of this activity.
     */
    private MainActivity main;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Started once for the whole class, so file changes made by one test stay visible to later
        // ones unless that test restores them.
        device = DeviceSession.start(new File("target/test-devices/library"));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void openMain() throws Exception {
        DeviceSession.connect();
        // Runs after connect, so each test starts from a newly opened MainActivity with the
        // session already connected.
        main = DeviceSession.openMain();
    }

    @After
    public void closeMain() {
        DeviceSession.closeMain();
    }

    /** Tapping each tab of the device's lists shows what the device holds under it. */
    @Test
    public void tabsListTheDevicesMusic() {
        DeviceMainListFragment lists = DeviceSession.show(new DeviceMainListFragment());
        // Row i holds names that must appear somewhere on tab i. Tab 0 is the folder tree (the
        // disk's folders and a loose file) and tab 3 the artists, as the other tests also use
        // them.
        String[][] expected = {
                {"Jazz", "中文", "Aurora Lane - Morning Road.mp3"}, {"Morning Road", "Night Drive", "Blue Hour", "晴天"},
                {"First Light", "Blue Hours", "四季"}, {"Aurora Lane", "Miles Corner", "林间"},
                {"Pop", "Jazz", "Folk"}, {"J. Hale", "M. Corner", "林间"}};
        for (int tab = 0; tab < expected.length; tab++) {
            // The list may fill after the click, so the check below is retried with until rather
            // than asserted once.
            lists.tabs.get(tab).tabButton.performClick();
            View page = lists.tabs.get(tab).fragment.getView();
            List<String> names = Arrays.asList(expected[tab]);
            // containsAll, not equals, so extra texts on a page do not fail the check.
            until("tab " + tab + " lists " + names, () -> rows(page).containsAll(names));
        }
    }

    /** An artist's tracks, one of them played, then all of them from the list's header. */
    @Test
    public void artistsTracksPlayOneAndAll() throws Exception {
        DeviceMainListFragment lists = DeviceSession.show(new DeviceMainListFragment());
        lists.tabs.get(3).tabButton.performClick();
        View artists = lists.tabs.get(3).fragment.getView();
        until("artists listed", () -> rows(artists).contains("Aurora Lane"));
        tap(artists, "Aurora Lane");
        // Tapping an artist pushes a new track list screen; its view must exist before rows can be
        // read from it.
        until("the artist's track list", () -> top() instanceof DeviceTrackListFragment && top().getView() != null);
        View tracks = top().getView();
        until("the artist's tracks", () -> rows(tracks).containsAll(Arrays.asList("Morning Road", "Night Drive")));
        // Blue Hour belongs to another artist, so its absence shows the list is limited to Aurora
        // Lane.
        assertTrue(rows(tracks).toString(), !rows(tracks).contains("Blue Hour"));

        tap(tracks, "Night Drive");
        until("Night Drive playing", () -> "InternalStorage/Aurora Lane - Night Drive.mp3".equals(current()));
        // A length of 2 shows that tapping one track queues the artist's whole list, not just the
        // tapped song.
        until("both queued", () -> "2".equals(status("playlistlength")));

        ListView list = find(tracks, ListView.class);
        // Row 1 of the adapter carries the play-all button. After the click, the current song is
        // expected to become Morning Road, the first of the two.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_playall).performClick();
        until("all played from the first", () -> "InternalStorage/Aurora Lane - Morning Road.mp3".equals(current()));
    }

    /** A search lists the matching tracks and a tapped result plays; an empty one asks nothing. */
    @Test
    public void searchFindsAndPlaysATrack() {
        View page = DeviceSession.show(new DeviceSearchFragment()).getView();
        EditText box = page.findViewById(R.id.edit_search_content);
        // Setting the text is enough to start the search; no confirm button is pressed.
        box.setText("blue");
        until("Blue Hour found", () -> rows(page).contains("Blue Hour"));
        // Morning Road does not contain "blue", so it must not be among the results.
        assertTrue(rows(page).toString(), !rows(page).contains("Morning Road"));
        tap(page, "Blue Hour");
        until("Blue Hour playing", () -> "InternalStorage/Jazz/Miles Corner - Blue Hour.mp3".equals(current()));

        box.setText("");
        // Checked right away, without until: emptying the box clears the results immediately.
        assertEquals(0, find(page, ListView.class).getAdapter().getCount());
        // An empty query also keeps the no-result page hidden rather than reporting no matches.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.no_result_page).getVisibility());
    }

    /** Two tracks marked favourite from an artist's list, listed, then both removed in batch edit. */
    @Test
    public void favouritesMarkedListedAndRemovedInBatch() {
        DeviceTrackListFragment artist = new DeviceTrackListFragment();
        // The screen is configured directly with an artist and track type instead of being reached
        // through the tabs.
        artist.setArtist("Aurora Lane");
        artist.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_ARTIST);
        View tracks = DeviceSession.show(artist).getView();
        until("the artist's tracks", () -> rows(tracks).contains("Night Drive"));
        for (String title : new String[] {"Night Drive", "Morning Road"}) {
            row(tracks, title).findViewById(R.id.btn_edit).performClick();
            // ShadowDialog.getLatestDialog returns the most recently created dialog, so this waits
            // for the one opened by the row's edit button.
            until("favourite dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btn_favorite).performClick();
            dialog.dismiss();
            // Waiting here makes the next pass begin only after this dialog has gone. The
            // dismissed dialog no longer shows, so the next wait only passes once a new dialog
            // opens.
            until("dialog closed", () -> artist.networkDialog == null);
        }

        View favourites = DeviceSession.show(new FavoriteTrackListFragment()).getView();
        until("favourites listed", () -> rows(favourites).containsAll(Arrays.asList("Night Drive", "Morning Road")));
        ListView list = find(favourites, ListView.class);
        // getHeaderViewsCount() is the position of the first content row after the list's headers;
        // that row's edit button opens the batch edit.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btn_edit).performClick();
        until("batch edit", () -> top() instanceof FavoriteBatchEditFragment && top().getView() != null);
        View batch = top().getView();
        tap(batch, "Night Drive");
        tap(batch, "Morning Road");
        batch.findViewById(R.id.btn_unfavorite).performClick();
        // Checked through the app's favourite manager rather than the screen, so both favourites
        // must really be gone.
        until("favourites removed", () -> AppContext.getInstance().mFavoriteManager.getFavorites().isEmpty());
    }

    /** A track chosen in a folder's batch edit and deleted is gone from the device's folder. */
    @Test
    public void batchEditDeletesATrack() throws Exception {
        File song = new File(device.getRoot(), "InternalStorage/Jazz/Miles Corner - Blue Hour.mp3");
        // The bytes are read before the delete so that finally can write the file back.
        byte[] kept = Files.readAllBytes(song.toPath());
        try {
            DeviceTrackListFragment folder = new DeviceTrackListFragment();
            folder.setFolderPath("InternalStorage/Jazz");
            folder.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
            View tracks = DeviceSession.show(folder).getView();
            until("the folder's tracks", () -> rows(tracks).contains(song.getName()));
            ListView list = find(tracks, ListView.class);
            list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btn_edit).performClick();
            until("batch edit", () -> top() instanceof DeviceBatchEditFragment && top().getView() != null);
            View batch = top().getView();
            tap(batch, song.getName());
            batch.findViewById(R.id.delete_btn).performClick();
            // The deletion only happens after the warning dialog is confirmed.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning_confirm_btn).performClick();
            until("the file deleted", () -> !song.exists());
        } finally {
            // Runs whether or not the test passed, and MPD update rescans, so later tests still
            // find Blue Hour.
            Files.write(song.toPath(), kept);
            DeviceSession.mpd("update");
        }
    }

    /** The folders tab's batch edit hides the title bar; back on the device's music, it shows again. */
    @Test
    public void titleBarShownAgainAfterTheFoldersBatchEdit() {
        // Relies on the screen openMain leaves on top being the device lists.
        DeviceMainListFragment lists = (DeviceMainListFragment) top();
        View page = lists.tabs.get(0).fragment.getView();
        until("folders listed", () -> rows(page).contains("Jazz"));
        ListView list = find(page, ListView.class);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btn_edit).performClick();
        until("batch edit", () -> top() instanceof DeviceBatchEditFragment && top().getView() != null);
        main.onBackPressed();
        // isShown is true only when the title bar and all its ancestors are visible, and top must
        // be the same lists object as before.
        until("the title bar shown", () -> top() == lists && main.findViewById(R.id.parent_title_bar).isShown());
    }

    /** In the folders tab, the back key goes up one folder level, not out of the screen. */
    @Test
    public void backKeyGoesUpAFolder() {
        DeviceMainListFragment lists = (DeviceMainListFragment) top();
        lists.tabs.get(0).tabButton.performClick();
        View page = lists.tabs.get(0).fragment.getView();
        until("the internal disk listed", () -> rows(page).contains("Jazz"));
        // Opening a folder changes the same page view in place, so page is read again after each
        // step.
        tap(page, "Jazz");
        until("the folder's tracks", () -> rows(page).contains("Miles Corner - Blue Hour.mp3"));
        main.onBackPressed();
        // 中文 is a top-level folder, so seeing it again shows the tree went back to the disk level.
        until("the internal disk again", () -> rows(page).contains("中文"));
        // The lists must still be on top: the back key was used within the folder tree and did not
        // close the screen.
        assertTrue(top() == lists);
    }

    /** A folder track's menu adds it to the end of the device's queue. */
    @Test
    public void folderTrackAddedToQueue() throws Exception {
        String song = "InternalStorage/Jazz/Miles Corner - Blue Hour.mp3";
        DeviceSession.mpd("clear");
        // The queue is reset to a single known song, so a length of 2 later means exactly one
        // track was added.
        DeviceSession.mpd("add \"InternalStorage/Aurora Lane - Morning Road.mp3\"");
        menu(folder("InternalStorage/Jazz"), "Miles Corner - Blue Hour.mp3").findViewById(R.id.next_play_btn).performClick();
        until("queued", () -> "2".equals(status("playlistlength")));
        // playlistfind returns the matching queue entry, whose file must be the added song's path.
        assertEquals(song, DeviceSession.mpd("playlistfind file \"" + song + "\"").get("file"));
    }

    /** A folder's menu in the folders tab adds its songs after the queue, which plays on. */
    @Test
    public void folderAddedToQueueBehindThePlayingSong() throws Exception {
        String playing = "InternalStorage/Aurora Lane - Morning Road.mp3";
        DeviceSession.mpd("clear");
        DeviceSession.mpd("add \"" + playing + "\"");
        // Playback starts on the only queued song so the test can later check it is still playing.
        DeviceSession.mpd("play 0");
        DeviceMainListFragment lists = (DeviceMainListFragment) top();
        lists.tabs.get(0).tabButton.performClick();
        DeviceFolderListFragment folders = (DeviceFolderListFragment) lists.tabs.get(0).fragment;
        View page = folders.getView();
        until("the internal disk listed", () -> rows(page).contains("Jazz"));
        row(page, "Jazz").findViewById(R.id.btn_edit).performClick();
        until("folder menu", () -> folders.actioDialog != null && folders.actioDialog.getDialog() != null);
        folders.actioDialog.getDialog().findViewById(R.id.next_play_btn).performClick();
        until("queued", () -> "2".equals(status("playlistlength")));
        // Runs the app for a while longer so that any later queue change would show in the two
        // assertions below.
        DeviceSession.run(1000);
        // After the wait, still two entries and still the same song: the folder was added behind
        // it without restarting or replacing playback.
        assertEquals("2", status("playlistlength"));
        assertEquals(playing, current());
    }

    /** A folder track copied and pasted into a USB disk's folder, with a progress dialog. */
    @Test
    public void trackCopiedToUsbDiskWithProgress() throws Exception {
        String name = "Aurora Lane - Morning Road.mp3";
        File source = new File(device.getRoot(), "InternalStorage/" + name);
        File copy = new File(device.getRoot(), "usb1/" + name);
        device.insertUsb(1);
        try {
            // Any copy left from an earlier run is removed so the length check below proves a new
            // copy.
            copy.delete();
            menu(folder("InternalStorage"), name).findViewById(R.id.copy_btn).performClick();
            DeviceTrackListFragment usb = new DeviceTrackListFragment();
            usb.setFolderPath("usb1");
            usb.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
            DeviceSession.show(usb);
            // The paste dialog appears on the usb1 list because the copy button was pressed on the
            // other screen.
            until("paste offered", () -> usb.copyMoveDialog != null && usb.copyMoveDialog.getDialog() != null);
            usb.copyMoveDialog.getDialog().findViewById(R.id.paste_btn).performClick();
            // A one-element array lets the lambda keep a flag across polls.
            boolean[] progress = {false};
            until("copied, its progress shown and closed", () -> {
                // The flag latches once the progress dialog is seen. For example, polls seeing
                // null, dialog, dialog, null pass only on the fourth. If the dialog never appears,
                // the wait never passes.
                progress[0] |= usb.progressDialog != null;
                return progress[0] && usb.progressDialog == null;
            });
            // Same length and the source still present: the file was copied, not moved.
            assertTrue(copy.length() == source.length() && source.exists());
        } finally {
            device.removeUsb(1);
        }
    }

    /**
     * In the folders tab (the folder tree), a track chosen in its folder's batch edit for moving;
     * a USB disk plugged in brings the tree back to the disks, and the track pasted into usb1
     * leaves the source for it, with progress shown.
     */
    @Test
    public void batchEditMovesATrackToUsbDiskWithProgress() throws Exception {
        File song = new File(device.getRoot(), "InternalStorage/Jazz/Miles Corner - Blue Hour.mp3");
        File moved = new File(device.getRoot(), "usb1/" + song.getName());
        byte[] kept = Files.readAllBytes(song.toPath());
        try {
            DeviceMainListFragment lists = (DeviceMainListFragment) top();
            lists.tabs.get(0).tabButton.performClick();
            DeviceFolderListFragment folders = (DeviceFolderListFragment) lists.tabs.get(0).fragment;
            View page = folders.getView();
            until("the internal disk listed", () -> rows(page).contains("Jazz"));
            tap(page, "Jazz");
            until("the folder's tracks", () -> rows(page).contains(song.getName()));
            ListView list = find(page, ListView.class);
            list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btn_edit).performClick();
            until("batch edit", () -> top() instanceof DeviceBatchEditFragment && top().getView() != null);
            tap(top().getView(), song.getName());
            top().getView().findViewById(R.id.move_btn).performClick();
            // Pressing move returns to the device lists, holding the chosen track for a later
            // paste.
            until("back in the folder", () -> top() == lists);
            device.insertUsb(1);
            // Plugging in the USB disk brings the tree back to the disk level, where usb1 now
            // appears.
            until("the disks listed", () -> rows(page).contains("usb1"));
            tap(page, "usb1");
            until("paste offered", () -> folders.mPasteDialog != null && folders.mPasteDialog.getDialog() != null);
            folders.mPasteDialog.getDialog().findViewById(R.id.paste_btn).performClick();
            boolean[] progress = {false};
            until("moved, its progress shown and closed", () -> {
                progress[0] |= folders.progressDialog != null;
                return progress[0] && folders.progressDialog == null;
            });
            // The source is gone, so the moved file's size is compared with the bytes read before
            // the test.
            assertTrue(!song.exists() && moved.length() == kept.length);
        } finally {
            // Cleanup removes the moved file and the disk, then restores the source and rescans
            // through MPD, even if an assertion failed.
            moved.delete();
            device.removeUsb(1);
            Files.write(song.toPath(), kept);
            DeviceSession.mpd("update");
        }
    }

    static DeviceTrackListFragment folder(String path) {
        // Builds a folder track list for a device path and shows it; the returned fragment is the
        // one shown.
        DeviceTrackListFragment folder = new DeviceTrackListFragment();
        folder.setFolderPath(path);
        folder.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
        return DeviceSession.show(folder);
    }

    /** The edit menu of the folder list's row showing the file name. */
    static Dialog menu(DeviceTrackListFragment folder, String name) {
        // The folder's rows may still be loading, so the wait comes before the row lookup.
        View tracks = folder.getView();
        until("the folder's tracks", () -> rows(tracks).contains(name));
        row(tracks, name).findViewById(R.id.btn_edit).performClick();
        // The menu exists only once trackEditDialog has a dialog, so its view can be searched.
        until("track menu", () -> folder.trackEditDialog != null && folder.trackEditDialog.getDialog() != null);
        return folder.trackEditDialog.getDialog();
    }

    private static String current() {
        try {
            // A failure from mpd is wrapped in AssertionError so current can be called inside
            // until conditions and fails the test.
            return DeviceSession.mpd("currentsong").get("file");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String status(String key) {
        try {
            // Reads a single key from MPD's status reply, such as playlistlength.
            return DeviceSession.mpd("status").get(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private BaseSupportFragment top() {
        return top(main);
    }

    /** The fragment on top of MainActivity's MainController. */
    static BaseSupportFragment top(MainActivity main) {
        // sendCommand(10000, null) returns the MainController; the last fragment in its list is
        // the screen on top.
        List<BaseSupportFragment> shown = ((com.minelix.ams501.MainController) main.sendCommand(10000, null)).getFragmentList();
        return shown.get(shown.size() - 1);
    }

    /** Taps the first row of the first list under root that shows the text. */
    public static void tap(View root, String text) {
        ListView list = find(root, ListView.class);
        View v = row(root, text);
        // Reads back the position that row stored in the view's tag.
        int i = (Integer) v.getTag(R.id.text_name);
        // Clicks through the list with the adapter's own item id, so its item-click listener sees
        // a normal tap.
        list.performItemClick(v, i, list.getAdapter().getItemId(i));
    }

    /** The first row of the first list under root that shows the text (its position as a tag). */
    static View row(View root, String text) {
        ListView list = find(root, ListView.class);
        // Each row is built with getView and no view to reuse, including rows not on screen. For
        // example, with rows Jazz and 中文, looking for 中文 stops at i = 1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            View v = list.getAdapter().getView(i, null, list);
            texts(v, row);
            if (row.contains(text)) {
                // The position is tagged under R.id.text_name so that tap can click the same
                // position.
                v.setTag(R.id.text_name, i);
                return v;
            }
        }
        // The failure message lists every row text, to show what the list held instead.
        throw new AssertionError("no row " + text + " in " + rows(root));
    }

    /** The texts of every row of the first list under root, as its adapter makes them. */
    public static List<String> rows(View root) {
        List<String> out = new ArrayList<>();
        ListView list = find(root, ListView.class);
        ListAdapter adapter = list.getAdapter();
        // With no adapter yet the result is empty, which lets until keep polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // All rows' texts go into one flat list, so a row's title and artist become separate
            // entries.
            texts(adapter.getView(i, null, list), out);
        }
        return out;
    }

    private static void texts(View v, List<String> out) {
        // Depth-first, so texts appear in view order. TextView subclasses such as buttons and edit
        // boxes are collected too.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static <T extends View> T find(View v, Class<T> type) {
        // The root itself counts if it matches; otherwise the first match depth-first is returned,
        // and null when no view matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
