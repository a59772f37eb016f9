package com.minelix.ams501;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.minelix.ams501.fragment.BaseSupportFragment;
import com.minelix.ams501.util.FileProgressNotifier;
import com.minelix.ams501lib.communicate.data.DeviceConfig;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.util.BcsRequestThread;
import com.minelix.dms500.AppContext;
import com.minelix.library.mpd.util.MpdRequestThread2;
import com.quaronia.library.network.UpgradeBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import api.DeviceCallback;
import api.DeviceClient;
import app.mpd.MpdCommonRequest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.device.DeviceStandIn;

/**
 * A test's connection to the device stand-in: started through Phone, the app's clients pointed
 * at it and its config and info read the way MainActivity does once connected, and what the
 * device then holds read back over the device's own protocols (not through the app's parsers).
 */
public final class DeviceSession {
    private static DeviceStandIn device;
    private static ActivityController<MainActivity> main;

    private DeviceSession() {
    }

    /** In @BeforeClass: starts the stand-in and sets the app's device address settings. */
    public static DeviceStandIn start(File root) throws Exception {
        device = Phone.startDevice(root);
        // AppContext reads these when it loads; an earlier test class of this JVM may have
        // loaded it already, with another stand-in's ports.
        AppContext.mMpdPort = device.getMpdPort();
        AppContext.mQueryPort = device.getQueryPort();
        AppContext.FTP_PORT = device.getFtpPort();
        return device;
    }

    /**
     * In @Before: the device back to its factory state, the app's MPD and query clients pointed
     * at it as MainActivity points them, and its config and info stored where MainActivity puts
     * them (AppContext.mDeviceConfig with checkDeviceVolumeFeature, AppContext.mDeviceInfo2).
     */
    public static void connect() throws Exception {
        // As in a new process: nothing of an earlier test's application (its receivers gone, its
        // request threads told to quit when its last screen closed) is left over.
        FileProgressNotifier.sInstance = null;
        MpdRequestThread2.forceQuit = false;
        BcsRequestThread.quit = false;
        query("1");
        AppContext app = AppContext.getInstance();
        MpdCommonRequest.getInstance().setIpPort(app.mQueryIpAddr, AppContext.mMpdPort);
        DeviceClient.getInstance().setServer(app.mQueryIpAddr, AppContext.mQueryPort);
        final Object[] got = new Object[2];
        DeviceClient.getConfigValue(null, new DeviceCallback<DeviceConfig>() {
            @Override
            public void onSuccess(DeviceConfig data) {
                got[0] = data;
            }

            @Override
            public void onFailure(int code, String message) {
                fail("config: " + message);
            }
        });
        DeviceClient.getAllInfoDefault(null, new DeviceCallback<DeviceInfo2>() {
            @Override
            public void onSuccess(DeviceInfo2 data) {
                got[1] = data;
            }

            @Override
            public void onFailure(int code, String message) {
                fail("info: " + message);
            }
        });
        until("device config and info", () -> got[0] != null && got[1] != null);
        app.mDeviceConfig = (DeviceConfig) got[0];
        app.checkDeviceVolumeFeature();
        app.mDeviceInfo2 = (DeviceInfo2) got[1];
    }

    /**
     * After connect(): MainActivity opened as the connect screen opens it once it found the
     * device (AppContext.mAddrDevice set, a plain intent), shown, and run for a second.
     */
    public static MainActivity openMain() throws Exception {
        AppContext app = AppContext.getInstance();
        app.mAddrDevice = InetAddress.getByName(app.mQueryIpAddr);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        run(1000);
        return main.get();
    }

    /**
     * In @After of a test that opened it: MainActivity closed as when the app is left (its
     * servers freed, and the session state it resets a moment later reset).
     */
    public static void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
            run(100);
        }
    }

    /** The fragment pushed through MainActivity's MainController (as the app pushes one), run for half a second. */
    public static <T extends BaseSupportFragment> T show(T fragment) {
        ((MainController) main.get().sendCommand(10000, null)).pushFragment(fragment);
        run(500);
        return fragment;
    }

    /**
     * Runs the main looper for about that much of the app's time (MainActivity, once open,
     * keeps polling the device and never settles).
     */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Runs the main looper (its clock too) until the condition holds, at most 10 s. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("not reached within 10 s: " + what);
            }
            step();
        }
    }

    /** Runs the main looper until no request of the app is under way and nothing is due. */
    public static void settle() {
        int quiet = 0;
        long end = System.nanoTime() + 10_000_000_000L;
        while (quiet < 3) {
            assertTrue("the app did not settle within 10 s", System.nanoTime() < end);
            step();
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    /**
     * 50 ms of the app's time, and a frame of every window drawn, as a display would draw it
     * (Robolectric draws none by itself), so that scroll and snap animations run.
     */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getWidth() > 0 && v.getHeight() > 0) {
                v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean busy() {
        // The idle watcher's connection stays open while the app is connected: it is no request.
        Thread idle = DeviceClient.getInstance().idleClient;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t != idle && (t instanceof MpdRequestThread2 || t instanceof BcsRequestThread
                    || t instanceof UpgradeBase.VersionThread || t instanceof UpgradeBase.DownloadThread)) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** One MPD command: its "key: value" lines (ACK as "ACK"). */
    public static Map<String, String> mpd(String command) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        try (Socket s = new Socket(DeviceStandIn.HOST, device.getMpdPort())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            in.readLine();
            OutputStream os = s.getOutputStream();
            os.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            for (String line = in.readLine(); line != null && !line.equals("OK"); line = in.readLine()) {
                if (line.startsWith("ACK")) {
                    out.put("ACK", line);
                    break;
                }
                int colon = line.indexOf(": ");
                out.put(line.substring(0, colon), line.substring(colon + 2));
            }
        }
        return out;
    }

    /** One query-service request line: its "key=value:" pairs, a repeated key's values joined by ','. */
    public static Map<String, String> query(String line) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        try (Socket s = new Socket(DeviceStandIn.HOST, device.getQueryPort())) {
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            for (String pair : reply.split(":")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.merge(pair.substring(0, eq), pair.substring(eq + 1), (a, b) -> a + "," + b);
                }
            }
        }
        return out;
    }
}
