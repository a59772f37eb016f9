package com.minelix.ams501;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.prefs.AppSettings;
import com.minelix.ams501.fragment.PhoneMusicTest;
import stubs.device.DeviceStandIn;
import stubs.hifi.HifiShopServer;
import stubs.hifi.OuramsServer;
import stubs.upgrade.UpgradeServer;

/**
 * The start command (see README): runs the app as the launcher intent would, from SplashActivity,
 * against the device stand-in and a phone that sees the device's Wi-Fi network, lets the main
 * looper run, and reports each screen reached (activity, texts and controls, a PNG under
 * target/start/). Settings: -Dstart.skipGuide=true starts past the first-launch guide;
 * -Dstart.do=STEP,STEP,... are taps a person would make, one each time the screen has been still
 * for a while: "ID" taps the view with that id, "ID:N" taps row N of that list (or of the list
 * inside it, as in a pull-to-refresh list), "ID=TEXT" types into that field, "BACK" presses the
 * phone's back key (the default is
 * "btn_start", the guide's button); a step ending in "@NameActivity" waits until that screen shows
 * (one that a search in the background opens after a while); "ID:N" on a plain group taps its
 * child N; -Dstart.locale=zh-CN is the phone's language and region (the Hi-Fi shop is offered
 * in China); -Dstart.connectedBefore=true is a launch after the phone once connected to the
 * device (the app then checks the Hi-Fi account at once); -Dstart.seconds=S is how long the
 * app runs in all; -Dstart.log=true prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.WifiShadow.class)
public class AppStart {
    private static DeviceStandIn device;
    private static HifiShopServer shop;
    private static OuramsServer ourams;
    private static UpgradeServer upgrades;
    private int shown;

    /**
     * Before the app starts: the device, the Hi-Fi shop, the account server and the upgrade
     * server; their address settings are read when AppContext and ApiClient load.
     */
    @BeforeClass
    public static void startDevice() throws Exception {
        device = Phone.startDevice(new File("target/start/device"));
        shop = HifiShopServer.start(new HashMap<String, String>());
        Map<String, String> account = new HashMap<>();
        if (Boolean.getBoolean("start.connectedBefore")) {
            // The account server as that first connection left it: the device activated.
            File data = new File("target/start/ourams-data.json");
            String json = new String(AppStart.class.getResourceAsStream(OuramsServer.DATA).readAllBytes(), StandardCharsets.UTF_8);
            Files.write(data.toPath(), json.replaceFirst("\"activated\": false", "\"activated\": true").getBytes(StandardCharsets.UTF_8));
            account.put("ourams.data", data.getPath());
        }
        ourams = OuramsServer.start(account);
        upgrades = UpgradeServer.start(java.util.Collections.singletonMap("upgrade.root", "target/start/upgrade"));
        System.setProperty("ams501.hifi.url", shop.getBaseUrl());
        System.setProperty("ams501.ourams.url", ourams.getBaseUrl());
        System.setProperty("ams501.upgrade.url", upgrades.getBaseUrl());
    }

    @AfterClass
    public static void stopDevice() {
        upgrades.stop();
        ourams.stop();
        shop.stop();
        device.stop();
    }

    @Test
    public void start() throws Exception {
        run();
    }

    private void run() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        if (System.getProperty("start.locale") != null) {
            // The phone's language and region, which the app follows by default.
            java.util.Locale locale = java.util.Locale.forLanguageTag(System.getProperty("start.locale"));
            java.util.Locale.setDefault(locale);
            RuntimeEnvironment.setQualifiers(locale.getLanguage() + "-r" + locale.getCountry());
        }
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.skipGuide")) {
            app.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
                    .putString("guide_activity", "false").commit();
        }
        if (Boolean.getBoolean("start.connectedBefore")) {
            // A launch after the phone has once reached the main screen connected to the device.
            AppSettings.getInstance().setConnectDeviceEver(true);
        }
        // The phone's user has allowed music access; two tagged songs lie in its Music folder,
        // indexed by its media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        shared.mkdirs();
        Robolectric.setupContentProvider(PhoneMusicTest.PhoneMediaStore.class, MediaStore.AUTHORITY);
        PhoneMusicTest.placeTagged(new File(shared, "harbour.mp3"), "Harbour Lights", "Delta Quay", "Night Ferries");
        PhoneMusicTest.placeTagged(new File(shared, "tidal.mp3"), "Tidal Clock", "Marsh Wren", "Low Water");
        Phone phone = Phone.nearDevice(app);
        Deque<String> steps = new ArrayDeque<>(Arrays.asList(
                System.getProperty("start.do", "btn_start").split(",")));
        long ticks = Integer.getInteger("start.seconds", 40) * 10L;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        ActivityController<? extends Activity> current = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Activity activity = current.get();
        Deque<ActivityController<? extends Activity>> back = new ArrayDeque<>();
        int still = 0;
        for (long t = 0; t < ticks; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            String joined = phone.answerConnect();
            if (joined != null) {
                System.out.println("   (the phone joined Wi-Fi " + joined + ")");
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                report(activity);
                ActivityController<? extends Activity> left = current.pause();
                current = open(next);
                activity = current.get();
                // As Android does: the left activity stops once the next one shows, and goes when
                // it has finished.
                if (left.get().isFinishing()) {
                    left.stop().destroy();
                } else {
                    left.stop();
                    back.push(left);
                }
                still = 0;
            } else if (activity.isFinishing() && !back.isEmpty()) {
                // Finished with nothing started: the screen below it shows again.
                report(activity);
                current.pause().stop().destroy();
                current = back.pop().restart().resume();
                activity = current.get();
                still = 0;
            } else if (++still >= 30 && !steps.isEmpty() && onScreen(activity, steps.peek())) {
                report(activity);
                String step = steps.poll().trim().replaceFirst("@\\w+Activity$", "");
                System.out.println("   > " + step + (apply(activity, step) ? "" : " (not on this screen)"));
                still = 0;
            }
        }
        report(activity);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Whether the step may apply now: one ending in "@NameActivity" only on that screen. */
    private static boolean onScreen(Activity activity, String step) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("@(\\w+Activity)$").matcher(step.trim());
        return !m.find() || m.group(1).equals(activity.getClass().getSimpleName());
    }

    /** The view with that id name in the shown dialog, else in the activity's window. */
    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return v != null ? v : activity.findViewById(id);
    }

    private static boolean apply(Activity activity, String step) {
        if (step.equals("BACK")) {
            // A shown dialog gets the key first.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
            return true;
        }
        String[] typed = step.split("=", 2);
        String[] row = step.split(":", 2);
        View v = find(activity, typed.length == 2 ? typed[0] : row[0]);
        if (v == null) {
            return false;
        }
        if (typed.length == 2) {
            ((TextView) v).setText(typed[1]);
        } else if (row.length == 2) {
            AdapterView<?> list = listIn(v);
            int n = Integer.parseInt(row[1]);
            if (list == null) {
                ((ViewGroup) v).getChildAt(n).performClick();
                return true;
            }
            list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
        } else {
            v.performClick();
        }
        return true;
    }

    /** The list itself, or the first list inside it (a pull-to-refresh list holds one). */
    private static AdapterView<?> listIn(View v) {
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private void report(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        shown++;
        System.out.println("== screen " + shown + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
        for (String line : ScreenReport.describe(activity)) {
            System.out.println("   " + line);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            for (String line : ScreenReport.describe(dialog.getWindow())) {
                System.out.println("     " + line);
            }
        }
        File png = ScreenReport.shoot(activity, new File(String.format("target/start/%02d-%s.png", shown, name)));
        System.out.println("   picture: " + png.getPath());
    }
}
