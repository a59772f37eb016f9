package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.mpd;
import static com.minelix.ams501.DeviceSession.query;
import static com.minelix.ams501.DeviceSession.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minelix.ams501.DeviceSession;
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

/**
 * Issue 8, the sound settings: each screen hosted as the app hosts it where that needs no
 * MainActivity (a plain FragmentActivity), driven by taps and drags, and the device stand-in's
 * state read back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {
    private static DeviceStandIn device;
    private FragmentActivity activity;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = DeviceSession.start(new File("target/test-devices/audio"));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void connect() throws Exception {
        DeviceSession.connect();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private <T extends Fragment> T show(T fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment;
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        settle();
    }

    /** A finger put down at (x0, y0), moved slowly in steps of about 2 px to (x1, y1), lifted there. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        send(v, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 2));
        for (int i = 1; i <= steps; i++) {
            send(v, t, t + i * 1000, MotionEvent.ACTION_MOVE,
                    Math.round(x0 + (x1 - x0) * i / steps), Math.round(y0 + (y1 - y0) * i / steps));
        }
        send(v, t, t + (steps + 1) * 1000, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    private static void send(View v, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void eqPresetIsSentToTheDevice() throws Exception {
        AudioEqFragment eq = show(new AudioEqFragment());
        click(eq, R.id.btn_rock);

        assertEquals(join(eq.rockBands), mpd("amsgeteqvalue").get("eq_value"));
    }

    @Test
    public void customBandsAreSavedAndRecalled() throws Exception {
        AudioEqFragment eq = show(new AudioEqFragment());
        dragBand(eq, 3, 6);
        dragBand(eq, 10, -9);
        String custom = "0,0,0,6,0,0,0,0,0,0,-9,0,0,0,0";
        assertEquals(custom, mpd("amsgeteqvalue").get("eq_value"));

        click(eq, R.id.btn_save_as);
        chooseInDialog(R.id.btn_self_define);
        assertEquals(custom, mpd("amsgetselfmode SelfDefine1").get("eq_value"));

        click(eq, R.id.btn_reset);
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", mpd("amsgeteqvalue").get("eq_value"));
        click(eq, R.id.btn_self_define);
        assertEquals(custom, mpd("amsgeteqvalue").get("eq_value"));
    }

    @Test
    public void eqIsSwitchedOffAndOn() throws Exception {
        AudioEqFragment eq = show(new AudioEqFragment());
        click(eq, R.id.btn_switch);
        assertEquals("0", mpd("amsgeteqstatus").get("eq"));
        click(eq, R.id.btn_switch);
        assertEquals("1", mpd("amsgeteqstatus").get("eq"));
    }

    @Test
    public void dspModeIsChosen() throws Exception {
        AudioDspFragment dsp = show(new AudioDspFragment());
        click(dsp, R.id.btn_mode_3);

        assertEquals("11211100", query("H read=DSPmode:").get("DSPmode"));
    }

    @Test
    public void balanceIsSetByTouch() throws Exception {
        AudioBalanceFragment f = show(new AudioBalanceFragment());
        View pad = f.balanceView;
        // Max 10 on each axis: three quarters across is +5, a quarter down is -5.
        drag(pad, pad.getWidth() / 2f, pad.getHeight() / 2f, pad.getWidth() * 3 / 4f, pad.getHeight() / 4f);

        assertEquals("5", mpd("amsgetbalancevalue").get("balancex"));
        assertEquals("-5", mpd("amsgetbalancevalue").get("balancey"));
    }

    @Test
    public void speakerDelaysAreSetByTheWheels() throws Exception {
        AudioDelayFragment f = show(new AudioDelayFragment());
        // Each wheel shows three rows; pulling it up by two rows turns it two steps up.
        float row = f.spinFl.getHeight() / 3f;
        drag(f.spinFl, 10, 2 * row, 10, 0);
        drag(f.spinRr, 10, 2 * row, 10, -row);

        Map<String, String> d = mpd("amsgetdelayvalue");
        assertEquals("2", d.get("delayfl"));
        assertEquals("0", d.get("delayfr"));
        assertEquals("3", d.get("delayrr"));
    }

    @Test
    public void lineinDelayIsSetByTheWheel() throws Exception {
        LineinDelayFragment f = show(new LineinDelayFragment());
        assertEquals(8, f.spinTime.getValue());
        float row = f.spinTime.getHeight() / 3f;
        drag(f.spinTime, 10, row, 10, 2 * row);

        assertEquals("7", query("v read=lineindelay:").get("lineindelay"));
    }

    @Test
    public void subwooferVolumeIsStepped() throws Exception {
        AppContext app = AppContext.getInstance();
        // What MainActivity keeps from the device's idle reports.
        app.mHasDspSubwooferVolume = true;
        app.mEnableDspSubwooferVolume = true;
        app.mDspSubwooferVolume = 8;
        new SubwooferVolumeDialogFragment().showDialog(activity.getSupportFragmentManager());
        settle();
        chooseInDialog(R.id.btn_add);

        assertEquals("9", query("SET read=DSP_SB_VOLUME:").get("DSP_SB_VOLUME"));
    }

    @Test
    public void carVolumeIsSetByTheWheel() throws Exception {
        CarVolumeFragment f = show(new CarVolumeFragment());
        // The device's 30 % is step 18 of 60; one step up is 19, sent as 32 %.
        assertEquals(18, f.volumeSpin.getValue());
        float row = f.volumeSpin.getHeight() / 3f;
        drag(f.volumeSpin, 10, 2 * row, 10, row);

        assertEquals("32", query("s read=carvol:").get("carvol"));
    }

    /** The S/PDIF row is on the settings screen, hosted by SettingsActivity (not MainActivity). */
    @Test
    public void spdifRateIsChosen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        settings.findViewById(R.id.btn_spdif).performClick();
        settle();
        chooseRow(2);

        assertEquals("2", mpd("amsgetforcedfrequency").get("forced_frequency"));
        assertEquals("48KHz", ((TextView) settings.findViewById(R.id.text_spdif)).getText().toString());
    }

    @Test
    public void circleModesAreChosen() throws Exception {
        DeviceCircleModeFragment f = show(new DeviceCircleModeFragment());
        // Offered: device, car, aux, auto; the device cycles through device, car, auto.
        assertEquals(4, f.modeItems.size());
        assertTrue(f.modeItems.get(3).checkBox.isChecked());
        f.modeItems.get(3).checkBox.performClick();
        f.modeItems.get(2).checkBox.performClick();
        click(f, R.id.btn_set);

        Map<String, String> modes = query("GETLINEINMODE");
        assertEquals("device", modes.get("firstmode"));
        assertEquals("car,aux", modes.get("nextmode"));
    }

    // ------------------------------------------------------------------ rules

    /** Saved lists shorter than 15 bands are padded, so the device's saved modes load into them. */
    @Test
    public void shortStoredEqListsArePaddedAndTakeTheDevicesModes() throws Exception {
        mpd("amsseteqvalue 0 4 14 -4");
        mpd("amssetselfmode SelfDefine2");
        mpd("amsseteqvalue 0 0 14 0");
        AppSettings settings = AppSettings.getInstance();
        EqSaveValueList three = new EqSaveValueList();
        three.setEqs(new ArrayList<>(Arrays.asList(new EqSaveValue(), new EqSaveValue(), new EqSaveValue())));
        settings.setEqSelfDefine(three);
        EqSaveValueList none = new EqSaveValueList();
        none.setEqs(new ArrayList<>());
        settings.setEqSelfDefine2(none);

        AudioEqFragment eq = show(new AudioEqFragment());
        for (EqSaveValueList l : Arrays.asList(eq.selfDefine1Values, eq.selfDefine2Values,
                eq.professionalValues, eq.savedProfessionalValues)) {
            assertEquals(15, l.getEqs().size());
        }
        assertEquals(4, ((EqSaveValue) eq.selfDefine2Values.getEqs().get(0)).getEq());
        assertEquals(-4, ((EqSaveValue) eq.selfDefine2Values.getEqs().get(14)).getEq());
    }

    /** No mode checked: nothing is sent and the user is told; one mode is enough. */
    @Test
    public void circleModesNeedAtLeastOne() throws Exception {
        DeviceCircleModeFragment f = show(new DeviceCircleModeFragment());
        for (DeviceCircleModeFragment.ModeItem item : f.modeItems) {
            item.checkBox.setChecked(false);
        }
        click(f, R.id.btn_set);
        assertEquals("car,auto", query("GETLINEINMODE").get("nextmode"));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txt_info);
        assertEquals(activity.getString(R.string.select_at_least_two_modes), toast.getText().toString());

        f.modeItems.get(1).checkBox.setChecked(true);
        click(f, R.id.btn_set);
        Map<String, String> modes = query("GETLINEINMODE");
        assertEquals("car", modes.get("firstmode"));
        assertEquals(null, modes.get("nextmode"));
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
        settle();
    }

    /** Taps row n of the choice dialog shown last. */
    private static void chooseRow(int n) {
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.parent_content);
        rows.getChildAt(n).performClick();
        settle();
    }

    private static String join(int[] values) {
        return Arrays.toString(values).replaceAll("[\\[\\] ]", "");
    }
}
