/*
 * Tests start file jobs through the app's FileOperationManager, the same one the file screens use,
 * against a device started by Phone.startDevice in a temporary folder, and then compare the bytes
 * on both sides. @Before points AppContext's static FTP and query ports and its singleton's device
 * address at that device, and @After clears the address again. Every job reports through the
 * shared onProgress, which records each percentage, and onEnd, which records how the job ended in
 * outcome. await pumps the main looper until outcome is set.
 */
package app.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.minelix.ams501.Phone;
import com.minelix.dms500.AppContext;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStandIn;

/**
 * File jobs between the phone and the device (issues 4 and 7), started through the app's
 * FileOperationManager as the file screens start them, against the device stand-in's FTP server
 * and query service: upload, download, a device-side move with progress, a delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationManagerTest {

    /**
     * These tests expect the started device's disk to already hold both tracks and an
     * InternalStorage/Jazz folder.
     */
    private static final String MORNING = "/InternalStorage/Aurora Lane - Morning Road.mp3";
    private static final String NIGHT = "/InternalStorage/Aurora Lane - Night Drive.mp3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceStandIn device;
    private File disk;
    private FileOperationManager files;
    /**
     * Percentages are kept in the order they arrive, and each test starts with an empty list.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * outcome[0] is the status text that await returns, and outcome[1] is the data the job handed
     * to the callback.
     */
    private Object[] outcome;

    @Before
    public void startDevice() throws Exception {
        device = Phone.startDevice(tmp.newFolder("device"));
        disk = device.getRoot();
        // AppContext read its ports when it loaded, maybe for another device: point it at this one,
        // and hold the device's address as the app does once it has found the device
        AppContext.FTP_PORT = device.getFtpPort();
        AppContext.mQueryPort = device.getQueryPort();
        AppContext ctx = AppContext.getInstance();
        ctx.mQueryIpAddr = DeviceStandIn.HOST;
        ctx.mAddrDevice = InetAddress.getByName(DeviceStandIn.HOST);
        // The test uses the manager the app itself holds, so the job reads the AppContext values
        // set just above.
        files = ctx.mFileOperation;
    }

    @After
    public void stopDevice() {
        device.stop();
        // Clearing the address keeps a later test from reaching this device after it has stopped.
        AppContext.getInstance().mAddrDevice = null;
    }

    private final FileOperationProgressListener onProgress =
            (percent, done, total, name, from, to, speed) -> progress.add(percent);

    private final FileOperationCallback<String> onEnd = new FileOperationCallback<String>() {
        public void onSuccess(String result, Object data) {
            // Callbacks arrive on the main looper, so outcome is set only while await is idling
            // it.
            outcome = new Object[]{"ok", data};
        }

        public void onError(int errorCode, String message, Object data) {
            // The code and message are part of the status text, so a failed assertEquals("ok",
            // ...) shows them.
            outcome = new Object[]{"error " + errorCode + " " + message, data};
        }

        public void onCancelled(Object data) {
            outcome = new Object[]{"cancelled", data};
        }
    };

    /** Runs the main thread until the job reports its end; returns how it ended. */
    private String await() throws InterruptedException {
        // The wait is at most 1500 passes of 20 ms, about 30 seconds. Each pass sleeps first and
        // then runs whatever callbacks were posted to the main looper.
        for (int i = 0; i < 1500 && outcome == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this returns a text that can never equal "ok", so the assertion fails and
        // shows why.
        return outcome == null ? "no end reported" : (String) outcome[0];
    }

    private static ArrayList<FileItem> items(FileItem... items) {
        ArrayList<FileItem> l = new ArrayList<>();
        for (FileItem i : items) {
            l.add(i);
        }
        return l;
    }

    private void assertProgressRanToTheEnd() {
        // Progress must start at 0, end at 100 and never go down. If no progress was reported at
        // all, get(0) throws.
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
    }

    @Test
    public void phoneFileIsUploadedToTheDevice() throws Exception {
        File song = new File(tmp.newFolder("phone", "Music"), "Blue Hour.mp3");
        // The fixed seed 2 makes the 300000 random bytes the same on every run.
        byte[] bytes = new byte[300000];
        new Random(2).nextBytes(bytes);
        Files.write(song.toPath(), bytes);

        // copyFiles returns true when it accepts the job. The target path has no leading slash,
        // and the file ends up under the device root as InternalStorage/Jazz.
        assertTrue(files.copyFiles(items(new FileItem(2, song.getPath(), "Blue Hour")), "InternalStorage/Jazz",
                onProgress, onEnd));

        assertEquals("ok", await());
        assertArrayEquals(bytes, Files.readAllBytes(new File(disk, "InternalStorage/Jazz/Blue Hour.mp3").toPath()));
        // An upload is a copy, so the phone's file must still exist.
        assertTrue(song.exists());
        assertProgressRanToTheEnd();
    }

    @Test
    public void deviceFileIsDownloadedToThePhone() throws Exception {
        // This is Robolectric's external storage folder, and it must be created before the
        // download can write into it.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(music.mkdirs());

        files.copyFiles(items(new FileItem(0, MORNING, "Morning Road")), music.getPath(), onProgress, onEnd);

        assertEquals("ok", await());
        File got = new File(music, "Aurora Lane - Morning Road.mp3");
        assertArrayEquals(Files.readAllBytes(new File(disk, MORNING).toPath()), Files.readAllBytes(got.toPath()));
        // The download reports the absolute paths of the files it wrote as its data.
        assertTrue(((List<?>) outcome[1]).contains(got.getAbsolutePath()));
        assertTrue(new File(disk, MORNING).exists());
        assertProgressRanToTheEnd();
    }

    @Test
    public void deviceFileIsMovedToAnotherDiskWithProgress() throws Exception {
        // This makes a usb1 folder under the device root, which is where the move below expects to
        // find the file.
        device.insertUsb(1);
        byte[] before = Files.readAllBytes(new File(disk, MORNING).toPath());

        files.moveFiles(items(new FileItem(0, MORNING, "Morning Road")), "/usb1", onProgress, onEnd);

        assertEquals("ok", await());
        assertArrayEquals(before, Files.readAllBytes(new File(disk, "usb1/Aurora Lane - Morning Road.mp3").toPath()));
        // After a move the source must be gone, while the copy's bytes match what was read
        // beforehand.
        assertFalse(new File(disk, MORNING).exists());
        assertProgressRanToTheEnd();
    }

    @Test
    public void deviceFileAndFolderAreDeleted() throws Exception {
        // One file and one whole folder are deleted in a single job. A delete takes no progress
        // listener.
        files.deleteFiles(items(new FileItem(0, NIGHT, "Night Drive"), new FileItem(1, "/InternalStorage/Jazz", "Jazz")),
                onEnd);

        assertEquals("ok", await());
        assertFalse(new File(disk, NIGHT).exists());
        assertFalse(new File(disk, "InternalStorage/Jazz").exists());
        // The delete is limited to the listed items, so the other track stays.
        assertTrue(new File(disk, MORNING).exists());
    }
}
