package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.until;
import static com.minelix.ams501.fragment.DeviceLibraryTest.row;
import static com.minelix.ams501.fragment.DeviceLibraryTest.rows;
import static com.minelix.ams501.fragment.DeviceLibraryTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.R;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.AppContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceStandIn;

/**
 * Issue 7, the phone's music through the screens MainActivity hosts. On API 30 and up the app
 * lists MediaStore rows (none under Robolectric), its scan table's unindexed files, and every
 * direct-play file under its storage directory (<filesDir>/music), where these tests put two MP3s.
 * MainActivity reads the media permission when it opens, so it is granted first.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMusicTest {
    private static DeviceStandIn device;
    private File music;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = DeviceSession.start(new File("target/test-devices/phone-music"));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void openMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        music = new File(AppContext.getInstance().getStorageDirectory());
        writeSilentMp3(new File(music, "Alpha Song.mp3"), 40);
        writeSilentMp3(new File(music, "Bravo Song.mp3"), 40);
        DeviceSession.connect();
        DeviceSession.openMain();
    }

    @After
    public void closeMain() {
        DeviceSession.closeMain();
    }

    /** The phone screen's track tab lists the phone's music files. */
    @Test
    public void tracksTabListsThePhonesMusic() {
        PhoneMainFragment phone = DeviceSession.show(new PhoneMainFragment());
        phone.tabs.get(1).button.performClick();
        View page = phone.tabs.get(1).fragment.getView();
        until("phone tracks listed", () -> rows(page).containsAll(Arrays.asList("Alpha Song.mp3", "Bravo Song.mp3")));
    }

    /** Opened without the media permission, the app lists none of the phone's music. */
    @Test
    public void withoutMediaPermissionNothingIsListed() throws Exception {
        DeviceSession.closeMain();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSession.openMain();
        View page = DeviceSession.show(new PhoneTrackListFragment()).getView();
        DeviceSession.run(1000);
        assertTrue(rows(page).toString(), rows(page).isEmpty());
    }

    /**
     * A tapped phone track plays on the device, which is handed the app's own HTTP address for it;
     * the app's HTTP server gives that file (fetched here over loopback).
     */
    @Test
    public void phoneTrackPlaysOnTheDevice() throws Exception {
        View page = DeviceSession.show(new PhoneTrackListFragment()).getView();
        until("phone tracks listed", () -> rows(page).contains("Bravo Song.mp3"));
        tap(page, "Bravo Song.mp3");
        String url = "http://[^/]+:" + AppContext.getInstance().mHttpdPort + "/.*Bravo%20Song\\.mp3";
        until("Bravo Song playing from the app", () -> {
            String file = current();
            return file != null && file.matches(url);
        });
        String path = current().replaceFirst("http://[^/]+", "");
        try (InputStream in = new URL("http://127.0.0.1:" + AppContext.getInstance().mHttpdPort + path).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(music, "Bravo Song.mp3").toPath()), in.readAllBytes());
        }
    }

    /**
     * A folder track copied on the phone and pasted into a device folder is uploaded (its progress
     * reports are tested in app.fileops.FileOperationManagerTest).
     */
    @Test
    public void phoneTrackUploadedToTheDevice() throws Exception {
        File upload = new File(device.getRoot(), "internal/Alpha Song.mp3");
        upload.delete();
        File source = new File(music, "Alpha Song.mp3");
        writeSilentMp3(source, 500);
        PhoneTrackListFragment folder = new PhoneTrackListFragment();
        folder.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
        folder.setFolderPath(music.getPath());
        View page = DeviceSession.show(folder).getView();
        until("folder tracks listed", () -> rows(page).contains("Alpha Song.mp3"));
        row(page, "Alpha Song.mp3").findViewById(R.id.btn_edit).performClick();
        until("track menu", () -> folder.editDialog != null && folder.editDialog.getDialog() != null);
        folder.editDialog.getDialog().findViewById(R.id.copy_btn).performClick();

        DeviceTrackListFragment internal = new DeviceTrackListFragment();
        internal.setFolderPath("internal");
        internal.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
        DeviceSession.show(internal);
        until("paste offered", () -> internal.copyMoveDialog != null && internal.copyMoveDialog.getDialog() != null);
        try {
            internal.copyMoveDialog.getDialog().findViewById(R.id.paste_btn).performClick();
            until("uploaded", () -> upload.length() == source.length());
        } finally {
            upload.delete();
            source.delete();
        }
    }

    private static String current() {
        try {
            return DeviceSession.mpd("currentsong").get("file");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Silent MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames (as ID3TagTest makes it). */
    private static void writeSilentMp3(File f, int frames) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
    }
}
