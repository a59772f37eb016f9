/*
 * Drives MainActivity against a device started once per class, and checks what each control did by
 * reading the device's own state over MPD or the query service rather than through the app. Each
 * test starts from connected(): the device is reset and connected through DeviceSession, two songs
 * are queued with the first playing, MusicService is built and registered for binding, and then
 * MainActivity is opened. Tests click views and then poll with until(), which steps the main
 * looper until the device or a view reaches the expected state, or fails after 10 s. leave()
 * closes the activity and clears the AppContext flags that some tests set.
 */
package com.minelix.ams501;

import static com.minelix.ams501.DeviceSession.mpd;
import static com.minelix.ams501.DeviceSession.settle;
import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.minelix.ams501.fragment.AudioEqFragment;
import com.minelix.ams501.fragment.BaseSupportFragment;
import com.minelix.ams501.fragment.CommonBatchEditFragment;
import com.minelix.ams501.fragment.DeviceLibraryTest;
import com.minelix.ams501.fragment.DeviceMainListFragment;
import com.minelix.ams501.fragment.DeviceFolderListFragment;
import com.minelix.ams501.fragment.DevicePhoneCallDialogFragment;
import com.minelix.ams501.fragment.PhoneMainFragment;
import com.minelix.ams501.fragment.PlayerFragment;
import com.minelix.ams501.service.MusicService;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.data.Status;
import com.minelix.ams501.fragment.QueueListFragment;
import com.quaronia.library_view.view.VerticalSeekbar;

import java.io.File;
import java.util.Arrays;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceStandIn;

/** Main screen: what it shows of the device and what its controls make it do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.WifiShadow.class)
public class MainScreenTest {
    /**
     * Shared by every test in the class; started in startDevice on files under
     * target/test-devices/main and stopped in stopDevice.
     */
    private static DeviceStandIn device;
    private MainActivity main;
    /**
     * Built for each test so that MainActivity's bind request gets this service's binder;
     * destroyed in leave once the activity has closed.
     */
    private ServiceController<MusicService> service;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Also sets AppContext's MPD, query and FTP ports to this device's, so the app's clients
        // reach it.
        device = DeviceSession.start(new File("target/test-devices/main"));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void connected() throws Exception {
        // Resets the device and stores its config and info in AppContext before anything is
        // queued, so the adds below go onto the reset device.
        DeviceSession.connect();
        // Queue position 0 is Morning Road and position 1 is Night Drive; tests rely on this, so a
        // status song of "1" means Night Drive.
        mpd("add \"InternalStorage/Aurora Lane - Morning Road.mp3\"");
        mpd("add \"InternalStorage/Aurora Lane - Night Drive.mp3\"");
        mpd("play 0");
        // MainActivity starts and binds MusicService; Robolectric starts none by itself.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicService.class).create();
        // Robolectric hands this binder to any bindService for MusicService, so the activity's
        // connection gets this test's service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(null));
        // openMain sets mAddrDevice, builds and shows MainActivity, and runs the looper for a
        // second.
        main = DeviceSession.openMain();
    }

    @After
    public void leave() {
        // closeMain does nothing when main is null; the off-car test closes and reopens the
        // activity, so there is still one to close here.
        DeviceSession.closeMain();
        service.destroy();
        // AppContext is a singleton that outlives each test, so these flags are cleared here;
        // otherwise the off-car and phone-call tests would carry their state into the next test.
        AppContext.getInstance().mInOffCarMode = false;
        AppContext.getInstance().mDevicePhoneCall = false;
    }

    @Test
    public void showsDeviceSongArtistAndPlayState() {
        TextView track = main.findViewById(R.id.text_track);
        // Polls because the app fills in the text from its status polling, not at once.
        until("song shown", () -> "Morning Road".equals(track.getText().toString()));
        assertTrue(((TextView) main.findViewById(R.id.text_artist)).getText().toString().startsWith("Aurora Lane"));
        // A pause icon on the play button means the app sees the device as playing.
        until("playing shown", () -> icon(main.findViewById(R.id.btn_play)) == R.drawable.sbtn_pause);
    }

    @Test
    public void bottomBarPausesPlaysAndSkips() {
        View bar = main.findViewById(R.id.parent_bottom_bar);
        bar.findViewById(R.id.btn_play).performClick();
        // status() asks the device itself, so this shows the command reached it; the next wait
        // checks that the app's own view caught up.
        until("paused", () -> "pause".equals(status("state")));
        until("pause shown", () -> icon(bar.findViewById(R.id.btn_play)) == R.drawable.sbtn_play
                && AppContext.getInstance().statusFromManager.getPlayState() == Status.PlayState.MPD_STATE_PAUSE);
        bar.findViewById(R.id.btn_play).performClick();
        until("playing", () -> "play".equals(status("state")));
        // Until the device answered, the app refuses the next command as busy.
        until("play answered", () -> AppContext.getInstance().mTimeOperatePlay == 0);
        bar.findViewById(R.id.btn_next).performClick();
        // Song index 1 is the second queued track, Night Drive.
        until("next song", () -> "1".equals(status("song")));
    }

    @Test
    public void playerGoesBackAndChangesPlayMode() throws Exception {
        // Starts on the second song so that prev has a song to go back to: index 1 goes to 0.
        mpd("play 1");
        View player = DeviceSession.show(new PlayerFragment()).getView();
        player.findViewById(R.id.btn_prev).performClick();
        until("previous song", () -> "0".equals(status("song")));
        // The three mode flags joined, e.g. "000"; any change in the string shows the button moved
        // the device to another mode, whichever one it picked.
        String before = status("repeat") + status("random") + status("single");
        player.findViewById(R.id.image_repeat_mode).performClick();
        until("play mode changed", () -> !before.equals(status("repeat") + status("random") + status("single")));
    }

    @Test
    public void volumeBarRaisesDeviceVolume() {
        until("volume known", () -> status("volume") != null);
        int before = Integer.parseInt(status("volume"));
        main.findViewById(R.id.volume_bar).findViewById(R.id.btn_add).performClick();
        until("volume up", () -> Integer.parseInt(status("volume")) > before);

        VerticalSeekbar bar = main.findViewById(R.id.volume_bar).findViewById(R.id.bar_volume_vertical);
        // Converts the device volume to seek bar progress and adds 5 steps; the wait below expects
        // toVolume of that progress, which follows AudioEqFragment's mapping rather than volume
        // plus 5.
        int dragged = AudioEqFragment.toProgress(Integer.parseInt(status("volume"))) + 5;
        bar.startTrackingTouch();
        bar.setProgress(dragged);
        bar.stopTrackingTouch();
        until("volume dragged", () -> Integer.parseInt(status("volume")) == AudioEqFragment.toVolume(dragged));
    }

    @Test
    public void queueListsPlaysAndClears() {
        QueueListFragment queue = DeviceSession.show(new QueueListFragment());
        ListView list = ((PullToRefreshListView) queue.getView().findViewById(R.id.list_pullList)).getRefreshableView();
        // Row positions are offset by the list's header views, so counts and indexes add
        // getHeaderViewsCount.
        until("queue listed", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2 + list.getHeaderViewsCount());
        // The second song's row: the header count plus one.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        until("second played", () -> "1".equals(status("song")));
        // Builds a fresh row for the first song through the adapter and clicks its edit button;
        // the waits below expect this to remove that song from the device's queue.
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        first.findViewById(R.id.btn_edit).performClick();
        // The queue drops from 2 to 1.
        until("first deleted", () -> "1".equals(status("playlistlength")));
        until("its row gone", () -> list.getAdapter().getCount() == 1 + list.getHeaderViewsCount());
        queue.getView().findViewById(R.id.clear).performClick();
        until("queue cleared", () -> "0".equals(status("playlistlength")));
        // Back on the device's music, the title bar is that screen's again.
        main.onBackPressed();
        TextView title = main.findViewById(R.id.text_title);
        until("device music titled", () -> main.getString(R.string.music_device).equals(title.getText().toString()));
    }

    /** In a filtered queue, a row plays the song it shows. */
    @Test
    public void filteredQueueRowPlaysItsSong() throws Exception {
        // Repeats connected()'s setup on a cleared queue so that it holds exactly the two songs,
        // which the exact counts below need.
        mpd("clear");
        mpd("add \"InternalStorage/Aurora Lane - Morning Road.mp3\"");
        mpd("add \"InternalStorage/Aurora Lane - Night Drive.mp3\"");
        mpd("play 0");
        // Waits for the app's own status to report two entries before the fragment opens, so that
        // its first listing already has both rows.
        until("the app sees the two songs", () -> AppContext.getInstance().statusFromManager != null
                && AppContext.getInstance().statusFromManager.playlistlength == 2);
        QueueListFragment queue = DeviceSession.show(new QueueListFragment());
        ListView list = ((PullToRefreshListView) queue.getView().findViewById(R.id.list_pullList)).getRefreshableView();
        until("queue listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + list.getHeaderViewsCount());
        ((TextView) queue.getView().findViewById(R.id.edit_filter)).setText("Night");
        // Only Night Drive matches the filter; its row is the first after the headers, yet the
        // device must then play index 1, its place in the whole queue.
        until("filtered", () -> list.getAdapter().getCount() == 1 + list.getHeaderViewsCount());
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        until("Night Drive played", () -> "1".equals(status("song")));
    }

    /**
     * Multi choose lists the queue's songs; the chosen ones deleted leave the device's queue. The
     * editor, left, no longer listens for favourite changes.
     */
    @Test
    public void queueMultiChooseDeletesTheChosenSongs() {
        QueueListFragment queue = DeviceSession.show(new QueueListFragment());
        ListView list = ((PullToRefreshListView) queue.getView().findViewById(R.id.list_pullList)).getRefreshableView();
        until("queue listed", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2 + list.getHeaderViewsCount());
        int queued = Integer.parseInt(status("playlistlength"));
        // Keeps the list itself rather than a count, so the final wait sees listeners the batch
        // editor added and then removed.
        List<?> favoriteListeners = AppContext.getInstance().mFavoriteManager.listeners;
        int listening = favoriteListeners.size();
        queue.getView().findViewById(R.id.btn_multi_choose).performClick();
        until("batch edit", () -> top() instanceof CommonBatchEditFragment && top().getView() != null);
        View batch = top().getView();
        assertTrue(DeviceLibraryTest.rows(batch).containsAll(Arrays.asList("Morning Road", "Night Drive")));
        DeviceLibraryTest.tap(batch, "Night Drive");
        batch.findViewById(R.id.btn_delete).performClick();
        // Exactly one fewer, so only the chosen song was deleted.
        until("chosen song deleted", () -> Integer.parseInt(status("playlistlength")) == queued - 1);
        main.onBackPressed();
        until("batch edit left, no longer listening", () -> favoriteListeners.size() == listening);
    }

    @Test
    public void sourceMenuSwitchesBetweenPhoneAndDeviceMusic() {
        ListView sources = main.findViewById(R.id.medialist);
        // Source menu row 0 opens phone music and row 1 opens device music, as the waits check.
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        until("phone music shown", () -> top() instanceof PhoneMainFragment);
        sources.performItemClick(sources.getChildAt(1), 1, 1);
        until("device music shown", () -> top() instanceof DeviceMainListFragment);
    }

    /** The title bar's line-in button moves the device to the next source of its circle. */
    @Test
    public void lineinButtonSwitchesTheDevicesSource() throws Exception {
        // Any value of curremode other than this one after the click counts as moving to the next
        // source.
        String before = DeviceSession.query("GETLINEINMODE").get("curremode");
        main.findViewById(R.id.btn_linein_mode).performClick();
        until("next source", () -> {
            try {
                return !before.equals(DeviceSession.query("GETLINEINMODE").get("curremode"));
            } catch (Exception e) {
                // query throws checked exceptions, which a BooleanSupplier cannot; the
                // AssertionError fails the test instead.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void slidingMenuOpensSettings() {
        main.findViewById(R.id.btn_menu).performClick();
        // Lets the sliding menu open before its settings button is clicked.
        DeviceSession.run(500);
        main.findViewById(R.id.btn_settings).performClick();
        // Robolectric records the started intent instead of launching the activity; only its
        // target class is checked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void notificationShowsSongAndItsButtonPauses() {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        until("song notified", () -> {
            Notification n = shadowOf(nm).getNotification(31415929);
            // Inflates the notification's RemoteViews against the activity to read the song name
            // it shows.
            return n != null && n.contentView != null && ((TextView) n.contentView.apply(main, null)
                    .findViewById(R.id.txt_notifyMusicName)).getText().toString().contains("Morning Road");
        });
        // Until the device has answered the last play command, the app refuses the next one as
        // busy.
        until("play answered", () -> AppContext.getInstance().mTimeOperatePlay == 0);
        // Sends the play-pause control action as a broadcast instead of clicking the RemoteViews
        // button.
        main.sendBroadcast(new Intent("com.minelix.ams501phone.ACTION_CONTROL_PLAY_PAUSE"));
        until("paused", () -> "pause".equals(status("state")));
    }

    /** The app left, the connect screen's off-car bar; the main screen then opens the phone's music. */
    @Test
    public void offCarModeShowsPhoneMusicAndRefusesDeviceControls() throws Exception {
        DeviceSession.closeMain();
        Activity connect = Robolectric.setupActivity(WaitForConnectToDeviceActivity.class);
        connect.findViewById(R.id.btn_off_car_mode).performClick();
        // OffcarModeActivity is only recorded as started, not run; the main screen is then
        // reopened directly.
        assertEquals(OffcarModeActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        main = DeviceSession.openMain();
        // top() is the message, so a failure shows which fragment was on top.
        assertTrue(top().toString(), top() instanceof PhoneMainFragment);
        main.findViewById(R.id.btn_play).performClick();
        DeviceSession.run(500);
        assertEquals(main.getString(R.string.off_car_mode_warning), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.txt_info)).getText().toString());
        // The device is still playing, so the refused click never reached it.
        assertEquals("play", status("state"));
    }

    @Test
    public void devicePhoneCallShowsDialogInsteadOfPlaying() {
        // Sends phonecall=1 out on the device's idle channel, and the wait below checks that the
        // app has taken it up.
        device.pushIdle("phonecall", "1");
        until("call known", () -> AppContext.getInstance().mDevicePhoneCall);
        main.findViewById(R.id.btn_play).performClick();
        until("call dialog", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DevicePhoneCallDialogFragment));
        // The dialog appeared in place of a play command: the device state is unchanged.
        assertEquals("play", status("state"));
    }

    @Test
    public void quitDialogEndsApp() {
        // Once the device's folders are listed (the folders tab steps into its only disk).
        DeviceFolderListFragment folders = (DeviceFolderListFragment) ((DeviceMainListFragment) top()).tabs.get(0).fragment;
        // previousDirectory is set once the folders tab has stepped into the disk, so the back
        // press below is not used for leaving a folder.
        until("the device's folders listed", () -> folders.previousDirectory != null);
        main.onBackPressed();
        DeviceSession.run(200);
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        quit.findViewById(R.id.btn_cancel).performClick();
        // In this dialog, the cancel button is the one that ends the app.
        assertTrue(main.isFinishing());
    }

    private BaseSupportFragment top() {
        // The result of sendCommand is cast to MainController, as DeviceSession.show does; the
        // last fragment in its list is the one on top.
        List<BaseSupportFragment> shown = ((MainController) main.sendCommand(10000, null)).getFragmentList();
        return shown.get(shown.size() - 1);
    }

    private static int icon(View button) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    private static String status(String key) {
        try {
            // Opens a new MPD connection for each call, so each read is the device's current
            // state; checked exceptions become AssertionError so that it can be used inside
            // until's lambdas.
            return mpd("status").get(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
