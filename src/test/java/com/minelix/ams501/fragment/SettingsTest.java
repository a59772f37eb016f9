package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.query;
import static com.minelix.ams501.DeviceSession.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.Phone;
import com.minelix.ams501.R;
import com.minelix.ams501.ServerMessageActivity;
import com.minelix.ams501.SettingsActivity;
import com.minelix.ams501.WaitForConnectToDeviceActivity;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501.util.DeviceUpgrade;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.dms500.AppContext;
import com.quaronia.library.network.UpgradeBase;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppSettings;

import stubs.device.DeviceStandIn;
import stubs.upgrade.UpgradeServer;

/**
 * Issue 9, the settings screens, in SettingsActivity (the app's host for them, not MainActivity)
 * against the device stand-in and the upgrade server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static DeviceStandIn device;
    private static UpgradeServer upgrades;
    private static String upgradeUrl;
    private SettingsActivity activity;

    @BeforeClass
    public static void startStandIns() throws Exception {
        device = DeviceSession.start(new File("target/test-devices/settings"));
        upgrades = UpgradeServer.start(Collections.singletonMap("upgrade.root", "target/test-upgrade"));
        upgradeUrl = System.getProperty("ams501.upgrade.url");
        System.setProperty("ams501.upgrade.url", upgrades.getBaseUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        System.setProperty("ams501.upgrade.url", upgradeUrl);
        upgrades.stop();
        device.stop();
    }

    @Before
    public void openSettings() throws Exception {
        DeviceSession.connect();
        activity = open(SettingsActivity.class);
    }

    private static <A extends Activity> A open(Class<A> screen) {
        A a = Robolectric.buildActivity(screen).setup().get();
        settle();
        return a;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The screen on top of the settings stack. */
    private Fragment top() {
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void systemInfoIsReadFromTheDevice() throws Exception {
        AppContext.getInstance().mDeviceInfo2 = null;
        tap(R.id.btn_about);

        SystemInfoFragment about = (SystemInfoFragment) top();
        String text = about.infoText.getText().toString();
        assertTrue(text, text.contains("AMS501"));
        assertTrue(text, text.contains("SA501000001"));
        assertTrue(text, text.contains("AMS501-0E0F"));
        assertTrue(text, text.contains("3.3.5-4.9.118"));
        assertEquals("AMS501-0E0F", AppContext.getInstance().mDeviceInfo2.devicename);
    }

    @Test
    public void hiddenSettingsOpenAfterEightTapsAndSwitchEqOff() throws Exception {
        tap(R.id.btn_about);
        View title = top().getView().findViewById(R.id.txt_title);
        for (int i = 0; i < 8; i++) {
            title.performClick();
        }
        settle();

        HiddenAdvancedFragment hidden = (HiddenAdvancedFragment) top();
        hidden.getView().findViewById(R.id.btn_eq_function).performClick();
        settle();
        assertEquals("0", query("SET read=EQ_ENABLESTATUS:").get("EQ_ENABLESTATUS"));
        assertEquals(activity.getString(R.string.off), hidden.eqFunctionText.getText().toString());
    }

    @Test
    public void languageIsChosen() throws Exception {
        tap(R.id.btn_language);
        // Offered: auto, Chinese, English.
        chooseRow(1);

        assertEquals("zh_CN", AppSettings.getInstance().getLanguage());
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().locale);
        assertEquals(activity.getString(R.string.language_chinese),
                ((TextView) activity.findViewById(R.id.text_language)).getText().toString());
    }

    /**
     * The upgrade screen finds the device's firmware 3.4.0 (it runs 3.3.5) and the phone app
     * 2.3.0 (code 230, this build is 80) on the server; OK has the device upgrade itself from the
     * server's image, then downloads the app.
     */
    @Test
    public void upgradeIsOfferedAndRun() throws Exception {
        AppContext app = AppContext.getInstance();
        // Once connected, MainActivity watches the device's idle reports (upgrade progress).
        app.mBcsIdleManager.start();
        try {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            tap(R.id.btn_upgrade);

            Dialog offer = ShadowDialog.getLatestDialog();
            String content = ((TextView) offer.findViewById(R.id.txt_content)).getText().toString();
            assertTrue(content, content.contains("主板固件 3.4.0"));
            assertTrue(content, content.contains("新增Hi-Fi音乐续费记录"));

            offer.findViewById(R.id.btn_ok).performClick();
            DeviceSession.until("the upgrade dialog closes", () -> !offer.isShowing());
        } finally {
            app.mBcsIdleManager.stop();
        }
        File served = new File(upgrades.getRoot(), "firmware/ams501/stable/ams501-v2.3.0-230.apk");
        File fetched = new File(activity.getFilesDir(), "ams501-v2.3.0-230.apk");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(fetched.toPath()));
    }

    /** At the first start the legal page is shown; accepting it for good is remembered. */
    @Test
    public void legalPageIsAcceptedAtStart() throws Exception {
        ServerMessageActivity start = startScreen();
        Dialog legal = ShadowDialog.getLatestDialog();
        ((CheckBox) legal.findViewById(R.id.btn_accept)).setChecked(true);
        legal.findViewById(R.id.btn_ok).performClick();
        settle();

        assertTrue(AppSettings.getInstance().isNoLongerShowLegal());
        assertEquals(WaitForConnectToDeviceActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** On Wi-Fi the start screen asks the upgrade server and offers the newer app. */
    @Test
    public void startScreenOffersTheNewerApp() throws Exception {
        AppSettings.getInstance().setNoLongerShowLegal(true);
        AppSettings.getInstance().setAutoCheckUpgrade(true);
        Phone.nearDevice(activity.getApplication()).connect(Phone.OTHER_SSID);
        ServerMessageActivity start = startScreen();

        Dialog query = ShadowDialog.getLatestDialog();
        String message = ((TextView) query.findViewById(R.id.txt_content)).getText().toString();
        assertTrue(message, message.contains("2.3.0"));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        query.findViewById(R.id.btn_cancel).performClick();
        settle();
        assertEquals(WaitForConnectToDeviceActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ rules

    /** Two different entries are refused before the caller's check; its refusal keeps the dialog. */
    @Test
    public void passwordChangeNeedsTwoEqualEntriesTheCallerAccepts() throws Exception {
        ChangePasswordDialogFragment dialog = new ChangePasswordDialogFragment();
        List<String> heard = new ArrayList<>();
        dialog.setListener(new ChangePasswordDialogFragment.PasswordChangeListener() {
            @Override
            public String validatePassword(String password) {
                heard.add("check " + password);
                return password.isEmpty() ? "empty" : null;
            }

            @Override
            public void onPasswordChanged(String password) {
                heard.add("changed " + password);
            }
        });
        dialog.showDialog(activity.getSupportFragmentManager());
        settle();

        enter(dialog, "abc", "abd");
        assertEquals(activity.getString(R.string.tip_two_password_not_same), lastToast());
        enter(dialog, "", "");
        assertEquals("empty", lastToast());
        assertTrue(dialog.getDialog().isShowing());
        enter(dialog, "abc", "abc");
        assertEquals(Arrays.asList("check ", "check abc", "changed abc"), heard);
        assertEquals(null, dialog.getDialog());
    }

    /**
     * The device firmware offered for hardware type 1 is 3.4.0, for types 1-9 and 100-199: newer
     * than the device's version is an upgrade (1), the same none (0), older refused (-1).
     */
    @Test
    public void deviceUpgradeDependsOnVersionAndHardwareType() throws Exception {
        AppContext app = AppContext.getInstance();
        DeviceInfo2 info = app.mDeviceInfo2;
        DeviceUpgrade check = new DeviceUpgrade(activity, null);
        check.setDeviceNo(info.devicename);
        check.setBoardVersion(info.softwareversion);
        check.setHardwareType("" + info.hardwaretype);
        assertEquals(UpgradeBase.ERROR.none, check.new VersionThread(6).fetchVersionInfo());
        assertEquals(upgrades.getBaseUrl() + "/if/ams501/device/AMS501_t1-9+100-199_hw1.0_v3.4.0.img",
                UpgradeDialogFragment.findDevicePackage(check).file);

        int[][] versions = {{3, 3, 5, 1}, {3, 3, 99, 1}, {2, 9, 9, 1}, {3, 4, 0, 0}, {3, 4, 1, -1}, {3, 5, 0, -1}, {4, 0, 0, -1}};
        for (int[] v : versions) {
            info.softwareVersionH = v[0];
            info.softwareVersionM = v[1];
            info.softwareVersionL = v[2];
            assertEquals(Arrays.toString(v), v[3], UpgradeDialogFragment.compareDeviceVersion(check));
        }
        info.softwareVersionH = 3;
        info.softwareVersionM = 3;
        info.softwareVersionL = 5;
        for (int type : new int[] {9, 100, 199}) {
            info.hardwaretype = type;
            assertEquals("type " + type, 1, UpgradeDialogFragment.compareDeviceVersion(check));
        }
        for (int type : new int[] {0, 10, 99, 200}) {
            info.hardwaretype = type;
            assertEquals("type " + type, 0, UpgradeDialogFragment.compareDeviceVersion(check));
        }
        info.hardwaretype = 1;
        app.mInOffCarMode = true;
        assertEquals(0, UpgradeDialogFragment.compareDeviceVersion(check));
        app.mInOffCarMode = false;

        check.setHardwareType("10");
        assertEquals(UpgradeBase.ERROR.none, check.new VersionThread(6).fetchVersionInfo());
        assertEquals(null, UpgradeDialogFragment.findDevicePackage(check));
    }

    /** The phone app: the server's version code against this build's (80). */
    @Test
    public void phoneUpgradeComparesVersionCodes() throws Exception {
        AndroidUpgradeChecker check = new AndroidUpgradeChecker(activity, null);
        assertEquals(0, UpgradeDialogFragment.comparePhoneVersion(check));
        assertEquals(UpgradeBase.ERROR.none, check.new VersionThread(3).fetchVersionInfo());
        assertEquals(230, check.androidVerCode);
        assertEquals("2.3.0", check.androidVerName);
        assertEquals(1, UpgradeDialogFragment.comparePhoneVersion(check));
        check.androidVerCode = 80;
        assertEquals(0, UpgradeDialogFragment.comparePhoneVersion(check));
        check.androidVerCode = 79;
        assertEquals(-1, UpgradeDialogFragment.comparePhoneVersion(check));
    }

    /** Without the server the upgrade screen reports the error and offers nothing. */
    @Test
    public void upgradeCheckWithoutTheServerShowsTheError() throws Exception {
        System.setProperty("ams501.upgrade.url", "http://127.0.0.1:" + closedPort());
        try {
            tap(R.id.btn_upgrade);
        } finally {
            System.setProperty("ams501.upgrade.url", upgrades.getBaseUrl());
        }
        UpgradeFragment screen = (UpgradeFragment) top();
        assertEquals(activity.getString(R.string.error), screen.titleText.getText().toString());
        assertTrue(screen.contentText.getText().toString().startsWith(activity.getString(R.string.detect_new_version_errors)));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** Eight taps under a second apart open the hidden page; a longer pause starts the count again. */
    @Test
    public void hiddenSettingsNeedEightQuickTaps() throws Exception {
        tap(R.id.btn_about);
        Fragment about = top();
        View title = about.getView().findViewById(R.id.txt_title);
        for (int i = 0; i < 7; i++) {
            title.performClick();
        }
        Thread.sleep(1100);
        for (int i = 0; i < 7; i++) {
            title.performClick();
        }
        settle();
        assertEquals(about, top());
        title.performClick();
        settle();
        assertTrue(top() instanceof HiddenAdvancedFragment);
    }

    // ------------------------------------------------------------------ helpers

    /** The start screen, every permission the app asks for already granted. */
    private ServerMessageActivity startScreen() throws Exception {
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        return open(ServerMessageActivity.class);
    }

    /** Taps row n of the choice dialog shown last. */
    private static void chooseRow(int n) {
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.parent_content);
        rows.getChildAt(n).performClick();
        settle();
    }

    private static void enter(ChangePasswordDialogFragment dialog, String first, String second) {
        dialog.passwordEdit.setText(first);
        dialog.confirmEdit.setText(second);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        settle();
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_info)).getText().toString();
    }

    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
