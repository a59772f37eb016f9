package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.query;
import static com.minelix.ams501.DeviceSession.run;
import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.Phone;
import com.minelix.ams501.R;
import com.minelix.ams501.ServerMessageActivity;
import com.minelix.ams501.SettingsActivity;
import com.minelix.ams501.WaitForDeviceConnectInActivity;
import com.minelix.ams501.util.AndroidUpgradeChecker;
import com.minelix.ams501.util.DeviceUpgrade;
import com.minelix.ams501.util.FirmwareUpgrade;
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
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.AppSettings;

import stubs.device.DeviceStandIn;
import stubs.upgrade.UpgradeServer;

/**
 * Settings screens, reached as the app reaches them: MainActivity connected to the
 * device stand-in, its sliding menu's settings button, and the SettingsActivity it starts; the
 * upgrade server stand-in serves the versions and images.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static DeviceStandIn device;
    private static UpgradeServer upgrades;
    private static String upgradeUrl;
    private ActivityController<SettingsActivity> settings;
    private SettingsActivity activity;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // A car with a CAN-bus box (car type 12) and a small screen (car type 5/1), both at 1.0.
        System.setProperty("device.info.can_car", "12");
        System.setProperty("device.info.display_car_type", "5");
        System.setProperty("device.info.display_car_subtype", "1");
        try {
            device = DeviceSession.start(new File("target/test-devices/settings"));
        } finally {
            System.clearProperty("device.info.can_car");
            System.clearProperty("device.info.display_car_type");
            System.clearProperty("device.info.display_car_subtype");
        }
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

    /** The main screen's sliding menu, its settings button, and the screen that starts. */
    @Before
    public void openSettings() throws Exception {
        DeviceSession.connect();
        MainActivity main = DeviceSession.openMain();
        main.findViewById(R.id.btn_menu).performClick();
        run(500);
        main.findViewById(R.id.btn_settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        activity = settings.get();
        run(500);
    }

    @After
    public void leave() {
        if (!activity.isDestroyed()) {
            settings.pause().stop().destroy();
        }
        DeviceSession.closeMain();
        // FileProvider keeps the folders of the first data folder it served; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        run(500);
    }

    /** The screen on top of the settings stack. */
    private BaseSupportFragment top() {
        List<BaseSupportFragment> shown = activity.fragmentController.getFragmentList();
        return shown.get(shown.size() - 1);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void systemInfoIsReadFromTheDevice() throws Exception {
        AppContext.getInstance().mDeviceInfo2 = null;
        tap(R.id.btn_about);

        SystemInfoFragment about = (SystemInfoFragment) top();
        until("device info shown", () -> about.infoText.getText().toString().contains("AMS501-0E0F"));
        String text = about.infoText.getText().toString();
        assertTrue(text, text.contains("AMS501"));
        assertTrue(text, text.contains("SA501000001"));
        assertTrue(text, text.contains("3.3.5-4.9.118"));
        assertTrue(text, text.contains("12-0-1.0-1.0-20200101"));
    }

    @Test
    public void hiddenSettingsOpenAfterEightTapsAndSwitchEqOff() throws Exception {
        HiddenAdvancedFragment hidden = openHiddenSettings();
        // As a person does: the device's EQ shown (on) before the tap; a reply still under way
        // would set the label back.
        until("EQ shown on", () -> activity.getString(R.string.on).equals(hidden.eqFunctionText.getText().toString()));
        hidden.getView().findViewById(R.id.btn_eq_function).performClick();
        until("EQ off on the device", () -> "0".equals(deviceEq()));
        until("EQ shown off", () -> activity.getString(R.string.off).equals(hidden.eqFunctionText.getText().toString()));
    }

    /** The device keeps its play state (it reports 1): the hidden settings say On. */
    @Test
    public void savedPlayStateShownAsTheDeviceReportsIt() {
        HiddenAdvancedFragment hidden = openHiddenSettings();
        until("shown on", () -> activity.getString(R.string.on).equals(hidden.saveMpdStatusText.getText().toString()));
    }

    /**
     * Feed problem: an empty description is refused; a typed one, zipped with the log, reaches the
     * upgrade server's feedback folder.
     */
    @Test
    public void problemReportReachesTheServer() throws Exception {
        File kept = new File(upgrades.getRoot(), "if/ams501/log_AMS501-0E0F.zip");
        kept.delete();
        tap(R.id.btn_feed_problem);
        View edit = dialog(activity, BigEditDialogFragment.class).getView();
        edit.findViewById(R.id.btn_ok).performClick();
        run(500);
        assertEquals(activity.getString(R.string.tip_description_cannot_be_empty), lastToast());

        ((TextView) edit.findViewById(R.id.edit_1)).setText("Sound drops out on the highway");
        edit.findViewById(R.id.btn_ok).performClick();
        until("report kept", kept::isFile);
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(Files.newInputStream(kept.toPath()))) {
            zip.getNextEntry();
            String log = new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(log.contains("Sound drops out on the highway"));
        }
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
     * The upgrade screen checks four kinds on the server: the small screen (1.3 for car type 5/1,
     * the device has 1.0), the CAN-bus box (1.5 for car type 12, the device has 1.0), the device's
     * firmware (3.4.0 for hardware type 1, it runs 3.3.5) and the phone app (2.3.0, code 230, this
     * build is 80). OK has the device run the three upgrades in turn, each with its progress, then
     * downloads the app.
     */
    @Test
    public void upgradesAreCheckedAndRunOnTheDevice() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        tap(R.id.btn_upgrade);
        until("upgrade offered", () -> dialog(activity, UpgradeDialogFragment.class) != null);
        UpgradeDialogFragment offer = dialog(activity, UpgradeDialogFragment.class);
        until("offer listed", () -> offer.contentText.getText().length() > 0);
        String content = offer.contentText.getText().toString();
        for (String part : new String[] {"小屏 1.3", "CANBUS 1.5", "主板固件 3.4.0", "新增Hi-Fi音乐续费记录"}) {
            assertTrue(content, content.contains(part));
        }

        // Each step's end and the next step's start fall in one pass of the looper: every text
        // the dialog shows is recorded as it is set.
        List<String> shown = new ArrayList<>();
        record(offer.titleText, shown);
        record(offer.contentText, shown);
        offer.getDialog().findViewById(R.id.btn_ok).performClick();
        until("upgrade over", () -> shown.contains(activity.getString(R.string.upgrade_is_over)));
        String steps = String.join("|", shown);
        String small = activity.getString(R.string.finished_to_upgrade_the_small_screen_firmware);
        String canbus = activity.getString(R.string.upgrade_CANBUS) + activity.getString(R.string.finished);
        String board = activity.getString(R.string.upgrade_device) + activity.getString(R.string.finished);
        assertTrue(steps, steps.matches("(?s).*50%.*\\|" + small + "\\|.*50%.*\\|" + canbus + "\\|.*50%.*\\|"
                + board + "\\|.*\\|100%\\|.*"));
        File served = new File(upgrades.getRoot(), "firmware/ams501/stable/ams501-v2.3.0-230.apk");
        File fetched = new File(activity.getFilesDir(), "ams501-v2.3.0-230.apk");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(fetched.toPath()));
    }

    /**
     * Without leave to install apps, the downloaded app sends the phone to that settings page;
     * back from it without the leave, the upgrade still ends.
     */
    @Test
    public void upgradeEndsWhenTheLeaveToInstallIsNotGiven() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        tap(R.id.btn_upgrade);
        until("upgrade offered", () -> dialog(activity, UpgradeDialogFragment.class) != null);
        UpgradeDialogFragment offer = dialog(activity, UpgradeDialogFragment.class);
        until("offer listed", () -> offer.contentText.getText().length() > 0);
        List<String> shown = new ArrayList<>();
        record(offer.titleText, shown);
        offer.getDialog().findViewById(R.id.btn_ok).performClick();
        Intent[] page = new Intent[1];
        until("settings page opened", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && "android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(next.getAction())) {
                page[0] = next;
            }
            return page[0] != null;
        });
        shadowOf(activity).receiveResult(page[0], Activity.RESULT_CANCELED, null);
        until("upgrade over", () -> shown.contains(activity.getString(R.string.upgrade_is_over)));
    }

    /**
     * An internal test build (the marker file in the phone's storage sets AppContext.mIsTestInternal)
     * checks the phone app on the firmware server's internal channel: the beta 2.4.0.
     */
    @Test
    public void internalBuildChecksTheFirmwareChannel() throws Exception {
        AppContext.getInstance().mIsTestInternal = true;
        try {
            tap(R.id.btn_upgrade);
            until("upgrade offered", () -> dialog(activity, UpgradeDialogFragment.class) != null);
            UpgradeDialogFragment offer = dialog(activity, UpgradeDialogFragment.class);
            assertTrue(offer.phoneUpgradeInfo instanceof FirmwareUpgrade);
            until("offer listed", () -> offer.contentText.getText().toString().contains("内部测试版：新的升级流程"));
        } finally {
            AppContext.getInstance().mIsTestInternal = false;
        }
    }

    /**
     * With automatic checks on, the main screen checks the same four kinds once the device first
     * reports its upgrade state, and offers them there.
     */
    @Test
    public void mainScreenChecksForUpgradesOnConnect() throws Exception {
        DeviceSession.closeMain();
        AppSettings.getInstance().setAutoCheckUpgrade(true);
        AppContext.getInstance().mUpgradeChecked = false;
        MainActivity main = DeviceSession.openMain();
        device.pushIdle("upgrade", "normal");
        until("upgrade offered", () -> dialog(main, UpgradeDialogFragment.class) != null);
        UpgradeDialogFragment offer = dialog(main, UpgradeDialogFragment.class);
        until("offer listed", () -> offer.contentText.getText().toString().contains("新增Hi-Fi音乐续费记录"));
        String content = offer.contentText.getText().toString();
        for (String part : new String[] {"小屏 1.3", "CANBUS 1.5", "主板固件 3.4.0"}) {
            assertTrue(content, content.contains(part));
        }
    }

    /**
     * Clearing the device's network in the hidden settings restarts the app at the server message
     * screen; at the first start it shows the legal page, and accepting it for good is remembered.
     */
    @Test
    public void legalPageIsShownAtTheServerMessageScreen() throws Exception {
        ServerMessageActivity start = serverMessageScreen(() -> { });
        LegalDialogFragment legal = start.serverMessageFragment.legalDialog;
        until("legal page shown", () -> legal.getDialog() != null && legal.getDialog().isShowing());
        legal.acceptBox.setChecked(true);
        legal.getDialog().findViewById(R.id.btn_ok).performClick();

        assertEquals(WaitForDeviceConnectInActivity.class.getName(), nextScreen(start));
        assertTrue(AppSettings.getInstance().isNoLongerShowLegal());
    }

    /** On Wi-Fi the server message screen asks the upgrade server and offers the newer app. */
    @Test
    public void serverMessageScreenOffersTheNewerApp() throws Exception {
        AppSettings.getInstance().setNoLongerShowLegal(true);
        AppSettings.getInstance().setAutoCheckUpgrade(true);
        ServerMessageActivity start = serverMessageScreen(
                () -> Phone.nearDevice(activity.getApplication()).connect(Phone.OTHER_SSID));

        until("upgrade offered", () -> start.serverMessageFragment.queryDialog != null
                && start.serverMessageFragment.queryDialog.getDialog() != null);
        Dialog query = start.serverMessageFragment.queryDialog.getDialog();
        String message = ((TextView) query.findViewById(R.id.txt_content)).getText().toString();
        assertTrue(message, message.contains("2.3.0"));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        query.findViewById(R.id.btn_cancel).performClick();
        assertEquals(WaitForDeviceConnectInActivity.class.getName(), nextScreen(start));
    }

    // ------------------------------------------------------------------ rules

    /**
     * Two different entries are refused before the caller's check; its refusal keeps the dialog.
     * (No screen of the app opens this dialog: nothing in the sources creates one.)
     */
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
        run(300);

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
     * than the device's version is an upgrade (1), the same none (0), older refused (-1); none
     * before the device's info has come.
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
        app.mDeviceInfo2 = null;
        assertEquals(0, UpgradeDialogFragment.compareDeviceVersion(check));
        app.mDeviceInfo2 = info;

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
            UpgradeFragment screen = (UpgradeFragment) top();
            until("error shown", () -> activity.getString(R.string.error).equals(screen.titleText.getText().toString()));
            assertTrue(screen.contentText.getText().toString().startsWith(activity.getString(R.string.detect_new_version_errors)));
        } finally {
            System.setProperty("ams501.upgrade.url", upgrades.getBaseUrl());
        }
        assertEquals(null, dialog(activity, UpgradeDialogFragment.class));
    }

    /** Eight taps under a second apart open the hidden page; a longer pause starts the count again. */
    @Test
    public void hiddenSettingsNeedEightQuickTaps() throws Exception {
        tap(R.id.btn_about);
        BaseSupportFragment about = top();
        View title = about.getView().findViewById(R.id.txt_title);
        for (int i = 0; i < 7; i++) {
            title.performClick();
        }
        Thread.sleep(1100);
        for (int i = 0; i < 7; i++) {
            title.performClick();
        }
        run(300);
        assertEquals(about, top());
        title.performClick();
        run(300);
        assertTrue(top() instanceof HiddenAdvancedFragment);
    }

    // ------------------------------------------------------------------ helpers

    /** The about page, and eight quick taps on its title. */
    private HiddenAdvancedFragment openHiddenSettings() {
        tap(R.id.btn_about);
        View title = top().getView().findViewById(R.id.txt_title);
        for (int i = 0; i < 8; i++) {
            title.performClick();
        }
        run(500);
        return (HiddenAdvancedFragment) top();
    }

    /**
     * Clear network settings in the hidden settings: the device's network is reset and the
     * settings close, starting the server message screen, which opens here (every permission the
     * app asks for already granted).
     */
    private ServerMessageActivity serverMessageScreen(Runnable before) throws Exception {
        openHiddenSettings().getView().findViewById(R.id.btn_clear_network_settings).performClick();
        until("settings closed", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(700, next.getIntExtra("delay", 0));
        before.run();
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ServerMessageActivity start = Robolectric.buildActivity(ServerMessageActivity.class, next).setup().get();
        run(300);
        return start;
    }

    /** The class name of the screen the given one starts next. */
    private static String nextScreen(Activity screen) {
        Intent[] next = new Intent[1];
        until("next screen started", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** The dialog fragment of that class the screen shows, or null. */
    private static <D extends Fragment> D dialog(FragmentActivity screen, Class<D> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Adds each text set on the view to the list. */
    private static void record(TextView view, List<String> shown) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });
    }

    /** The device's EQ switch, as it reports it. */
    private static String deviceEq() {
        try {
            return query("SET read=EQ_ENABLESTATUS:").get("EQ_ENABLESTATUS");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps row n of the choice dialog shown last. */
    private static void chooseRow(int n) {
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.parent_content);
        rows.getChildAt(n).performClick();
        run(500);
    }

    private static void enter(ChangePasswordDialogFragment dialog, String first, String second) {
        dialog.passwordEdit.setText(first);
        dialog.confirmEdit.setText(second);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        run(300);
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
