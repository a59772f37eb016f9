/*
 * Robolectric tests pinning the conversions and touch rules behind the sound screens:
 * VolumeScale's raw-to-percent mapping and steps, AudioEqFragment's band-to-bar mapping, and the
 * Balance, VerticalSeekbar and Spin views inflated from the app's layouts and driven by synthetic
 * touch events. The helpers layout, tap and press build each view in a fresh activity and send it
 * a down/up pair, while the Spin test borrows AudioSettingsTest.drag for slow multi-step moves.
 * GlobalConfig.volumeMax is static state shared with other tests, so the volume test changes it
 * only inside try/finally.
 */
package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;

import com.bramenex.view.Spin;
import com.minelix.ams501.R;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.VolumeScale;
import com.quaronia.library_view.view.Balance;
import com.quaronia.library_view.view.VerticalSeekbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the sound screens rest on: volume scaling, the EQ bar positions, and how the
 * three custom controls turn a touch into a value (each in the app's own layout).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControlsTest {

    @Test
    public void volumeScaleRoundsHalfUpAndStepsWithinTheRange() {
        // Kept so the finally block can put the shared static back whether or not an assertion
        // fails.
        int max = GlobalConfig.volumeMax;
        try {
            GlobalConfig.volumeMax = 60;
            // With 60 steps, raw 19 is 31.67 % and shows as 32, and raw 1 is 1.67 % and shows as
            // 2; going back, 32 % is 19.2 steps and becomes 19.
            assertEquals(32, VolumeScale.toPercent(19));
            assertEquals(2, VolumeScale.toPercent(1));
            assertEquals(19, VolumeScale.toRaw(32));
            assertEquals(30, VolumeScale.toRaw(50));
            // Every step from 0 to 60 survives the round trip, so each percent the app shows maps
            // back to its own step.
            for (int raw = 0; raw <= 60; raw++) {
                assertEquals(raw, VolumeScale.toRaw(VolumeScale.toPercent(raw)));
            }
            // A step moves one raw unit and then converts back: 32 % is raw 19, so up gives raw 20
            // (33 %) and down gives raw 18 (30 %); 0 goes up to raw 1 (2 %) and 100 goes down to
            // raw 59 (98 %); the ends do not move past 100 or 0.
            assertEquals(33, VolumeScale.stepUp(32));
            assertEquals(30, VolumeScale.stepDown(32));
            assertEquals(100, VolumeScale.stepUp(100));
            assertEquals(0, VolumeScale.stepDown(0));
            assertEquals(2, VolumeScale.stepUp(0));
            assertEquals(98, VolumeScale.stepDown(100));

            // Under the legacy maximum the same percentages land on different steps, so one step
            // down from 100 gives 97.
            GlobalConfig.volumeMax = GlobalConfig.legacyVolumeMax;
            assertEquals(97, VolumeScale.stepDown(100));
            assertEquals(15, VolumeScale.toRaw(50));
        } finally {
            GlobalConfig.volumeMax = max;
        }
    }

    @Test
    public void eqBandsMapToBarPositionsAndBack() {
        AudioEqFragment eq = new AudioEqFragment();
        // Every band from -15 to 15 maps to a bar position and back unchanged.
        for (int band = -15; band <= 15; band++) {
            assertEquals(band, eq.progressToBand(eq.bandToProgress(band)));
        }
        // Band -8 sits at bar position 7, and band 20 lies past the range and is held at the top
        // position, 30.
        assertEquals(7, eq.bandToProgress(-8));
        assertEquals(30, eq.bandToProgress(20));
        assertEquals(-15, eq.progressToBand(0));
        // The bar's label formats position 12 as the band value -3.
        assertEquals("-3", eq.new BandTextFormatter().formatProgress(12));
    }

    /** Balance: x and y from -max at the inset edge to +max at the other, clamped outside. */
    @Test
    public void balanceTouchMapsToValuesClampedAtTheEdges() {
        Balance pad = (Balance) layout(R.layout.fragment_audio_balance).findViewById(R.id.balance);
        int w = pad.getWidth();
        int h = pad.getHeight();
        // With a maximum of 10 on each axis, a quarter of the way from the centre toward an edge
        // is half of the maximum.
        tap(pad, w * 3 / 4f, h / 4f);
        assertEquals(5, pad.getBalanceX());
        assertEquals(-5, pad.getBalanceY());
        // Points outside the view are held at the extremes instead of running past them.
        tap(pad, -3, h + 3);
        assertEquals(-10, pad.getBalanceX());
        assertEquals(10, pad.getBalanceY());
        tap(pad, w, 0);
        assertEquals(10, pad.getBalanceX());
        assertEquals(-10, pad.getBalanceY());

        // Padding is in background pixels (200 wide), scaled to the view's width.
        pad.setPadding(40, 0, 40, 0);
        int inset = 40 * w / pad.getBackground().getIntrinsicWidth();
        // One pixel inside the inset is still left of the active area, so it is held at -10.
        tap(pad, inset - 1, h / 2f);
        assertEquals(-10, pad.getBalanceX());
        tap(pad, w / 2f, h / 2f);
        assertEquals(0, pad.getBalanceX());
        // A quarter of the active width past the inset is halfway from -10 to 0, which gives -5.
        tap(pad, inset + (w - 2 * inset) / 4f, h / 2f);
        assertEquals(-5, pad.getBalanceX());
    }

    /** VerticalSeekbar: top is max, bottom 0; a press away from the thumb is ignored. */
    @Test
    public void verticalBarTouchMapsToProgressFromTheThumbOnly() {
        VerticalSeekbar bar = (VerticalSeekbar) layout(R.layout.eq_bar_item).findViewById(R.id.bar);
        // Records the listener calls in order, so the test can show that the declined press
        // triggered none of them.
        List<String> heard = new ArrayList<>();
        bar.setOnVerticalSeekbarChangeListener(new VerticalSeekbar.OnVerticalSeekbarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekbar seekbar, int progress, boolean fromUser) {
                heard.add("progress " + progress);
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekbar seekbar) {
                heard.add("stop");
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekbar seekbar) {
                heard.add("start");
            }
        });
        float h = bar.getHeight();
        float x = bar.getWidth() / 2f;
        assertEquals(30, bar.getMax());

        // Each press starts where the previous one left the thumb, because a press away from the
        // thumb is ignored; here the up at half height gives 15 of 30.
        press(bar, x, h, x, h / 2);
        assertEquals(15, bar.getProgress());
        // Releasing above the top is held at max, and releasing below the bottom is held at 0.
        press(bar, x, h / 2, x, -20);
        assertEquals(30, bar.getProgress());
        press(bar, x, 0, x, h + 50);
        assertEquals(0, bar.getProgress());
        // Partial steps go toward max: 1 px below the top is still 30.
        press(bar, x, h, x, 1);
        assertEquals(30, bar.getProgress());

        // The thumb is now at the top: a press at the bottom is declined, the bar keeps 30.
        heard.clear();
        long t = SystemClock.uptimeMillis();
        MotionEvent away = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h, 0);
        // The bar returns false here, so it did not take the gesture.
        assertFalse(bar.dispatchTouchEvent(away));
        assertEquals(30, bar.getProgress());
        assertTrue(heard.toString(), heard.isEmpty());
    }

    /** Spin: a drag turns the wheel by the rows moved, rounded to the nearest, wrapping around. */
    @Test
    public void spinDragSnapsToTheNearestRowAndWraps() {
        Spin spin = (Spin) layout(R.layout.fragment_linein_delay).findViewById(R.id.spin_time);
        List<Integer> heard = new ArrayList<>();
        spin.setOnSpinChangeListener((s, value, fromUser) -> heard.add(value));
        // The wheel shows three rows, so one row is a third of its height.
        float row = spin.getHeight() / 3f;
        // The wheel turns by what the finger moves past the touch slop.
        float slop = ViewConfiguration.get(spin.getContext()).getScaledTouchSlop() + 2;
        assertEquals(0, spin.getValue());

        // Moving 0.6 of a row past the slop rounds to one step, while 0.4 of a row rounds to none
        // and leaves 1.
        AudioSettingsTest.drag(spin, 10, 2 * row, 10, 2 * row - 0.6f * row - slop);
        assertEquals(1, spin.getValue());
        AudioSettingsTest.drag(spin, 10, 2 * row, 10, 2 * row - 0.4f * row - slop);
        assertEquals(1, spin.getValue());
        // Dragging down two rows from 1 passes below 0 and wraps around to 10.
        AudioSettingsTest.drag(spin, 10, row, 10, 3 * row);
        assertEquals(10, spin.getValue());
        // The listener's last report matches the final value.
        assertEquals(Integer.valueOf(10), heard.get(heard.size() - 1));
    }

    // ------------------------------------------------------------------ helpers

    private static View layout(int id) {
        // Each call builds a new activity, so a view never keeps state from an earlier test.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(id);
        // Lets layout run so that the views have the widths and heights the tests compute touch
        // points from.
        settle();
        // The decor view is returned so findViewById can search the whole window.
        return activity.getWindow().getDecorView();
    }

    private static void tap(View v, float x, float y) {
        press(v, x, y, x, y);
    }

    /** Down at (x0, y0), up at (x1, y1). */
    private static void press(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0);
        // The up event shares the down event's downTime, so the view treats the pair as one
        // gesture lasting 500 ms.
        MotionEvent up = MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x1, y1, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
