package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.mpd;
import static com.minelix.ams501.DeviceSession.query;
import static com.minelix.ams501.DeviceSession.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.SettingsActivity;
import com.minelix.ams501.util.EqSaveValue;
import com.minelix.ams501.util.EqSaveValueList;
import com.minelix.dms500.AppContext;
import com.quaronia.library_view.view.VerticalSeekbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppSettings;

import stubs.device.DeviceStandIn;

/**
 * Sound settings, reached as the user reaches them from MainActivity: the title
 * bar's DSP button or the player's EQ button opens the sound screen (its DSP page on a device
 * with a DSP, else its EQ, balance and delay pages), the sliding menu opens the settings screen
 * (car volume, line-in delay, S/PDIF, circle mode) and the player's subwoofer button its dialog.
 * Each screen is driven by taps and drags and the device stand-in's state read back afterwards.
 * On a phone-sized screen: on Robolectric's default 320x470 one the title bar leaves the sound
 * screen's pages no height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AudioSettingsTest {
    private static final File ROOT = new File("target/test-devices/audio");
    private static DeviceStandIn device;
    private static boolean deviceHasDsp;
    private MainActivity main;
    private ActivityController<SettingsActivity> settings;

    @BeforeClass
    public static void startDevice() throws Exception {
        startDevice(false);
    }

    /** The stand-in as a device with a DSP or without one (config HasDsp). */
    private static void startDevice(boolean dsp) throws Exception {
        System.setProperty("device.config.HasDsp", dsp ? "1" : "0");
        try {
            device = DeviceSession.start(ROOT);
        } finally {
            System.clearProperty("device.config.HasDsp");
        }
        deviceHasDsp = dsp;
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void openMain() throws Exception {
        DeviceSession.connect();
        main = DeviceSession.openMain();
    }

    @After
    public void closeMain() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        DeviceSession.closeMain();
    }

    /** MainActivity reopened on a device with a DSP or without one, the stand-in restarted if it is the other kind. */
    private void useDevice(boolean dsp) throws Exception {
        if (deviceHasDsp != dsp) {
            DeviceSession.closeMain();
            device.stop();
            startDevice(dsp);
            openMain();
        }
    }

    /** The bottom bar opens the player; its EQ button the sound screen; page i of it shown (a device without a DSP). */
    private <T extends Fragment> T audioPage(int i) throws Exception {
        useDevice(false);
        main.findViewById(R.id.parent_bottom_bar).performClick();
        PlayerFragment player = shown(main, PlayerFragment.class);
        player.getView().findViewById(R.id.btn_eq).performClick();
        AudioMainFragment audio = shown(main, AudioMainFragment.class);
        audio.viewPager.setCurrentItem(i);
        @SuppressWarnings("unchecked")
        T page = (T) audio.pages.get(i).fragment;
        until("page " + i + " shown", () -> page.getView() != null && page.getView().getHeight() > 0);
        return page;
    }

    /**
     * The EQ page once it has read the device's EQ: its sliders show the device's bands (they start
     * at -15, so a slider moved before that read would be set back) and its switch is on.
     */
    private AudioEqFragment eqPage() throws Exception {
        AudioEqFragment eq = audioPage(0);
        String bands = mpd("amsgeteqvalue").get("eq_value");
        until("EQ read", () -> eq.eqSwitchOn && bands.equals(sliders(eq)));
        return eq;
    }

    private static String sliders(AudioEqFragment eq) {
        int[] values = new int[eq.bandHolders.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = eq.progressToBand(eq.bandHolders.get(i).seekbar.getProgress());
        }
        return join(values);
    }

    /** The sliding menu's settings button; the SettingsActivity it starts opened with that intent; its row tapped. */
    private SettingsActivity settingsRow(int id) {
        main.findViewById(R.id.btn_menu).performClick();
        DeviceSession.run(500);
        main.findViewById(R.id.btn_settings).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DeviceSession.run(500);
        settings.get().findViewById(id).performClick();
        DeviceSession.run(500);
        return settings.get();
    }

    /** The last screen of that class the app pushed in the host, once its view is laid out. */
    private static <T extends Fragment> T shown(FragmentActivity host, Class<T> type) {
        until(type.getSimpleName() + " shown", () -> last(host, type) != null && last(host, type).getView() != null
                && last(host, type).getView().getHeight() > 0);
        DeviceSession.run(500);
        return last(host, type);
    }

    private static <T extends Fragment> T last(FragmentActivity host, Class<T> type) {
        T found = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        DeviceSession.run(300);
    }

    /** Runs the app until the device holds the expected value (at most 10 s), then checks it. */
    private static void holds(String expected, Callable<String> read) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!expected.equals(read.call()) && System.nanoTime() < end) {
            DeviceSession.run(100);
        }
        assertEquals(expected, read.call());
    }

    /**
     * A finger put down at (x0, y0), moved slowly in steps of about 2 px to (x1, y1), lifted there;
     * then a second of the app's time, as a wheel's snap takes 800 ms.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        send(v, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 2));
        for (int i = 1; i <= steps; i++) {
            send(v, t, t + i * 1000, MotionEvent.ACTION_MOVE,
                    Math.round(x0 + (x1 - x0) * i / steps), Math.round(y0 + (y1 - y0) * i / steps));
        }
        send(v, t, t + (steps + 1) * 1000, MotionEvent.ACTION_UP, x1, y1);
        DeviceSession.run(1000);
    }

    private static void send(View v, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void eqPresetIsSentToTheDevice() throws Exception {
        AudioEqFragment eq = eqPage();
        click(eq, R.id.btn_rock);

        holds(join(eq.rockBands), () -> mpd("amsgeteqvalue").get("eq_value"));
    }

    @Test
    public void customBandsAreSavedAndRecalled() throws Exception {
        // The page reads the device's saved modes last, SelfDefine2 after SelfDefine1: with a mark
        // in SelfDefine2, its arrival shows that no earlier read can overwrite the mode saved below.
        useDevice(false);
        mpd("amsseteqvalue 14 -4");
        mpd("amssetselfmode SelfDefine2");
        mpd("amsseteqvalue 14 0");
        AudioEqFragment eq = eqPage();
        until("saved modes read", () -> eq.selfDefine2Values.getEqs().get(14).getEq() == -4);
        dragBand(eq, 3, 6);
        dragBand(eq, 10, -9);
        String custom = "0,0,0,6,0,0,0,0,0,0,-9,0,0,0,0";
        holds(custom, () -> mpd("amsgeteqvalue").get("eq_value"));

        click(eq, R.id.btn_save_as);
        chooseInDialog(R.id.btn_self_define);
        holds(custom, () -> mpd("amsgetselfmode SelfDefine1").get("eq_value"));

        click(eq, R.id.btn_reset);
        holds("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", () -> mpd("amsgeteqvalue").get("eq_value"));
        click(eq, R.id.btn_self_define);
        holds(custom, () -> mpd("amsgeteqvalue").get("eq_value"));
    }

    @Test
    public void eqIsSwitchedOffAndOn() throws Exception {
        AudioEqFragment eq = eqPage();
        click(eq, R.id.btn_switch);
        holds("0", () -> mpd("amsgeteqstatus").get("eq"));
        // As a person does: the switch shown off (the app's poll caught up) before the next tap.
        until("switch shown off", () -> !eq.eqSwitchOn);
        click(eq, R.id.btn_switch);
        holds("1", () -> mpd("amsgeteqstatus").get("eq"));
    }

    /** On a device with a DSP the title bar's DSP button opens the sound screen's one page, the DSP modes. */
    @Test
    public void dspModeIsChosen() throws Exception {
        useDevice(true);
        View button = main.findViewById(R.id.btn_cur_dspmode);
        until("DSP button shown", button::isShown);
        button.performClick();
        AudioMainFragment audio = shown(main, AudioMainFragment.class);
        assertEquals(1, audio.pages.size());
        click(audio.pages.get(0).fragment, R.id.btn_mode_3);

        holds("11211100", () -> query("H read=DSPmode:").get("DSPmode"));
    }

    @Test
    public void balanceIsSetByTouch() throws Exception {
        AudioBalanceFragment f = audioPage(1);
        View pad = f.balanceView;
        // Max 10 on each axis, so twenty steps across and down: 0.77 across is +5, 0.27 down is -5.
        drag(pad, pad.getWidth() / 2f, pad.getHeight() / 2f, pad.getWidth() * 0.77f, pad.getHeight() * 0.27f);

        holds("5", () -> mpd("amsgetbalancevalue").get("balancex"));
        assertEquals("-5", mpd("amsgetbalancevalue").get("balancey"));
    }

    @Test
    public void speakerDelaysAreSetByTheWheels() throws Exception {
        useDevice(false);
        mpd("amssetdelayvalue 0 0 0 1");
        AudioDelayFragment f = audioPage(2);
        until("delays read", () -> f.spinRr.getValue() == 1);
        // Each wheel shows three rows; pulling it up by two rows turns it two steps up.
        float row = f.spinFl.getHeight() / 3f;
        drag(f.spinFl, 10, 2 * row, 10, 0);
        drag(f.spinRr, 10, 2 * row, 10, -row);

        holds("4", () -> mpd("amsgetdelayvalue").get("delayrr"));
        Map<String, String> d = mpd("amsgetdelayvalue");
        assertEquals("2", d.get("delayfl"));
        assertEquals("0", d.get("delayfr"));
    }

    @Test
    public void lineinDelayIsSetByTheWheel() throws Exception {
        settingsRow(R.id.btn_no_signal_time);
        LineinDelayFragment f = shown(settings.get(), LineinDelayFragment.class);
        assertEquals(8, f.spinTime.getValue());
        float row = f.spinTime.getHeight() / 3f;
        drag(f.spinTime, 10, row, 10, 2 * row);

        holds("7", () -> query("v read=lineindelay:").get("lineindelay"));
    }

    /** The device reports a subwoofer volume; the player's subwoofer button opens its dialog. */
    @Test
    public void subwooferVolumeIsStepped() throws Exception {
        device.pushIdle("exist_dsp_sb_vol", "1");
        device.pushIdle("use_dsp_sb_vol", "1");
        device.pushIdle("dsp_sb_vol", "8");
        AppContext app = AppContext.getInstance();
        until("subwoofer reported", () -> app.mHasDspSubwooferVolume && app.mEnableDspSubwooferVolume
                && app.mDspSubwooferVolume == 8);
        main.findViewById(R.id.parent_bottom_bar).performClick();
        View button = shown(main, PlayerFragment.class).getView().findViewById(R.id.btn_subwoofer);
        assertTrue(button.isShown());
        button.performClick();
        DeviceSession.run(500);
        chooseInDialog(R.id.btn_add);

        holds("9", () -> query("SET read=DSP_SB_VOLUME:").get("DSP_SB_VOLUME"));
    }

    @Test
    public void carVolumeIsSetByTheWheel() throws Exception {
        settingsRow(R.id.btn_car_volume);
        CarVolumeFragment f = shown(settings.get(), CarVolumeFragment.class);
        // The device's 30 % is step 18 of 60; one step up is 19, sent as 32 %.
        assertEquals(18, f.volumeSpin.getValue());
        float row = f.volumeSpin.getHeight() / 3f;
        drag(f.volumeSpin, 10, 2 * row, 10, row);

        holds("32", () -> query("s read=carvol:").get("carvol"));
    }

    /** The S/PDIF row of the settings screen offers the rates in a choice dialog. */
    @Test
    public void spdifRateIsChosen() throws Exception {
        SettingsActivity s = settingsRow(R.id.btn_spdif);
        chooseRow(2);

        holds("2", () -> mpd("amsgetforcedfrequency").get("forced_frequency"));
        TextView rate = s.findViewById(R.id.text_spdif);
        until("48KHz shown", () -> "48KHz".equals(rate.getText().toString()));
    }

    @Test
    public void circleModesAreChosen() throws Exception {
        settingsRow(R.id.btn_device_circle_mode);
        DeviceCircleModeFragment f = shown(settings.get(), DeviceCircleModeFragment.class);
        // Offered: device, car, aux, auto; the device cycles through device, car, auto.
        assertEquals(4, f.modeItems.size());
        assertTrue(f.modeItems.get(3).checkBox.isChecked());
        f.modeItems.get(3).checkBox.performClick();
        f.modeItems.get(2).checkBox.performClick();
        click(f, R.id.btn_set);

        holds("car,aux", () -> query("GETLINEINMODE").get("nextmode"));
        assertEquals("device", query("GETLINEINMODE").get("firstmode"));
    }

    // ------------------------------------------------------------------ rules

    /** Saved lists shorter than 15 bands are padded, so the device's saved modes load into them. */
    @Test
    public void shortStoredEqListsArePaddedAndTakeTheDevicesModes() throws Exception {
        useDevice(false);
        mpd("amsseteqvalue 0 4 14 -4");
        mpd("amssetselfmode SelfDefine2");
        mpd("amsseteqvalue 0 0 14 0");
        AppSettings prefs = AppSettings.getInstance();
        EqSaveValueList three = new EqSaveValueList();
        three.setEqs(new ArrayList<>(Arrays.asList(new EqSaveValue(), new EqSaveValue(), new EqSaveValue())));
        prefs.setEqSelfDefine(three);
        EqSaveValueList none = new EqSaveValueList();
        none.setEqs(new ArrayList<>());
        prefs.setEqSelfDefine2(none);

        AudioEqFragment eq = audioPage(0);
        until("SelfDefine2 read", () -> eq.selfDefine2Values.getEqs().get(14).getEq() == -4);
        for (EqSaveValueList l : Arrays.asList(eq.selfDefine1Values, eq.selfDefine2Values,
                eq.professionalValues, eq.savedProfessionalValues)) {
            assertEquals(15, l.getEqs().size());
        }
        assertEquals(4, eq.selfDefine2Values.getEqs().get(0).getEq());
    }

    /** No mode checked: nothing is sent and the user is told; one mode is enough. */
    @Test
    public void circleModesNeedAtLeastOne() throws Exception {
        settingsRow(R.id.btn_device_circle_mode);
        DeviceCircleModeFragment f = shown(settings.get(), DeviceCircleModeFragment.class);
        for (DeviceCircleModeFragment.ModeItem item : f.modeItems) {
            item.checkBox.setChecked(false);
        }
        click(f, R.id.btn_set);
        assertEquals("car,auto", query("GETLINEINMODE").get("nextmode"));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txt_info);
        assertEquals(main.getString(R.string.select_at_least_two_modes), toast.getText().toString());

        f.modeItems.get(1).checkBox.setChecked(true);
        click(f, R.id.btn_set);
        holds("car", () -> query("GETLINEINMODE").get("firstmode"));
        assertEquals(null, query("GETLINEINMODE").get("nextmode"));
    }

    // ------------------------------------------------------------------ helpers

    /** Drags band i's bar from its thumb to the value (bar 0..30 from bottom to top, value -15..15). */
    private static void dragBand(AudioEqFragment eq, int i, int value) {
        VerticalSeekbar bar = eq.bandHolders.get(i).seekbar;
        float h = bar.getHeight();
        float thumbY = h - bar.getProgress() * h / bar.getMax();
        drag(bar, bar.getWidth() / 2f, thumbY, bar.getWidth() / 2f, (15 - value) * h / 30);
    }

    /** Taps the view with that id in the dialog shown last. */
    private static void chooseInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        DeviceSession.run(500);
    }

    /** Taps row n of the choice dialog shown last. */
    private static void chooseRow(int n) {
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.parent_content);
        rows.getChildAt(n).performClick();
        DeviceSession.run(500);
    }

    private static String join(int[] values) {
        return Arrays.toString(values).replaceAll("[\\[\\] ]", "");
    }
}
