/*
 * Tests drive the app's DeviceClient against a DeviceStandIn that is started for each test on a
 * new temporary media folder. Each test passes a Reply to a static DeviceClient call and reads
 * back the delivered value or the failure code. DeviceClient is a singleton, so @Before must point
 * it at the running device and @After must stop its idle client before the device goes down. The
 * idle-watcher tests send the long-lived idle client's answers through one Forward and change its
 * target to choose which Reply hears them.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelix.ams501lib.communicate.data.DeviceCarVolume;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import com.minelix.ams501.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStandIn;

/**
 * The app's client of the device's query service against the device stand-in,
 * addressed the way the app does it: DeviceClient.getInstance().setServer(host, queryPort).
 * The FTP and file tasks are tested in app.fileops.FileOperationManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceClientTest {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so no test sees files
     * left by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceStandIn device;

    @Before
    public void startDevice() throws IOException {
        Map<String, String> settings = new HashMap<>();
        settings.put("device.root", tmp.newFolder("media").getPath());
        settings.put("device.discovery.port", "-1");
        // deviceInfoIsRead expects this version string back, both whole and split into its three
        // numbers.
        settings.put("device.info.softwareversion", "2.14.7");
        device = DeviceStandIn.start(settings);
        // The host and query port exist only once the device has started, so this call must come
        // after start.
        DeviceClient.getInstance().setServer(device.getHost(), device.getQueryPort());
    }

    @After
    public void stopDevice() {
        // The idle client is started through the shared singleton, so it has to be stopped here,
        // before the device stops, or it would carry over into the next test.
        DeviceClient.getInstance().stopIdleClient();
        device.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void deviceInfoIsRead() throws Exception {
        Reply<DeviceInfo2> r = new Reply<>();
        DeviceClient.getAllInfoDefault(new HashMap<String, Object>(), r);
        DeviceInfo2 info = r.ok();

        assertTrue(info.isValid());
        // The settings give neither product name nor serial number, so these two values are the
        // DeviceStandIn's own defaults.
        assertEquals("AMS501", info.productname);
        assertEquals("2.14.7", info.softwareversion);
        // "2.14.7" is split at the dots into 2, 14 and 7.
        assertEquals(2, info.softwareVersionH);
        assertEquals(14, info.softwareVersionM);
        assertEquals(7, info.softwareVersionL);
        assertEquals("SA501000001", info.serialnumber);
        assertTrue(info.hasBluetooth);
    }

    @Test
    public void carVolumeIsWrittenAndReadBack() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("volume", 17);
        Reply<DeviceResultInfo> set = new Reply<>();
        // The new volume is first confirmed with an ok result and then read back by a separate
        // call, which shows the write reached the device.
        DeviceClient.setCarVolume(params, set);
        assertEquals(DeviceResultInfo.RESULT.ok, set.ok().result);

        Reply<DeviceCarVolume> get = new Reply<>();
        DeviceClient.getCarVolume(new HashMap<String, Object>(), get);
        DeviceCarVolume volume = get.ok();
        assertTrue(volume.isValid());
        assertEquals(17, volume.volume);
    }

    @Test
    public void idleWatcherReportsAnInsertedUsbDisk() throws Exception {
        Reply<DeviceIdleInfoList> r = startIdleAndInsertUsb();
        DeviceIdleInfo first = r.ok().mIdleList.get(0);

        assertEquals(DeviceIdleInfo.TYPE.TYPE_UsbInsert, first.type);
        assertEquals("usb1", first.usbinsert);
    }

    @Test
    public void refusedConnectionReachesTheFailureCallback() throws Exception {
        // closedPort gives a port that was free a moment ago and has no listener, so the
        // connection is refused.
        DeviceClient.getInstance().setServer(device.getHost(), closedPort());

        Reply<DeviceCarVolume> r = new Reply<>();
        DeviceClient.getCarVolume(new HashMap<String, Object>(), r);
        r.error();

        // 1003 is the failure code that a refused connection produces.
        assertEquals(1003, r.code);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void idleWatcherReportsTheDeviceGoingAway() throws Exception {
        // Brings the idle client up and has it report one insert, so that it is waiting on a live
        // connection when the device stops.
        Reply<DeviceIdleInfoList> live = startIdleAndInsertUsb();
        live.ok();

        // The device goes away while the idle client waits: the app's callback must hear of it.
        Reply<DeviceIdleInfoList> dropped = new Reply<DeviceIdleInfoList>() {
            @Override
            public void onSuccess(DeviceIdleInfoList d) {
                // a late answer to one of the earlier inserts
            }
        };
        // The target is switched before the device stops, so the failure goes to dropped and not
        // to the Reply that has already finished.
        forward.target = dropped;
        device.stop();
        dropped.error();

        assertEquals(1009, dropped.code);
    }

    @Test(expected = RuntimeException.class)
    public void deviceInfoWithoutServerAddressThrowsOnTheCaller() {
        // No server address is ever set on the new DeviceRequest, and the test expects the
        // RuntimeException to come straight out of this call rather than through the callback.
        DeviceClient.getAllInfo(new DeviceRequest(), new HashMap<String, Object>(), new Reply<DeviceInfo2>());
    }

    // ------------------------------------------------------------------ helpers

    /** Hands every answer of the long-lived idle client to the current target. */
    static final class Forward extends Reply<DeviceIdleInfoList> {
        /**
         * This must be set before startIdleClient, because forwarding to a null target would
         * throw.
         */
        Reply<DeviceIdleInfoList> target;

        @Override
        public void onSuccess(DeviceIdleInfoList d) {
            target.onSuccess(d);
        }

        @Override
        public void onFailure(int c, String m) {
            target.onFailure(c, m);
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Forward.
     */
    private final Forward forward = new Forward();

    /**
     * Starts the app's idle client and inserts USB disk 1 until the client reports something (the
     * stand-in only pushes to connections that have already registered).
     */
    private Reply<DeviceIdleInfoList> startIdleAndInsertUsb() throws Exception {
        Reply<DeviceIdleInfoList> r = new Reply<>();
        forward.target = r;
        // The idle client keeps running and sends every answer to forward, and forward passes it
        // on to whatever target is current.
        DeviceClient.getInstance().startIdleClient(new HashMap<String, Object>(), forward);
        // The loop waits at most 10 seconds and inserts the disk again every 500 ms. nextInsert
        // starts at 0, so the first insert happens at once.
        long end = System.currentTimeMillis() + 10_000;
        long nextInsert = 0;
        while (!r.done && System.currentTimeMillis() < end) {
            if (System.currentTimeMillis() >= nextInsert) {
                device.insertUsb(1);
                nextInsert = System.currentTimeMillis() + 500;
            }
            // Callbacks posted to the main looper run only when Robolectric's looper is idled, so
            // r.done could not change without this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the loop ended on the deadline, this still waits for done before returning.
        Reply.idleUntil(() -> r.done);
        return r;
    }

    private static int closedPort() throws IOException {
        // try-with-resources closes the socket, so the port is free again but nothing listens on
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
