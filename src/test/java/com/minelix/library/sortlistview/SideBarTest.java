package com.minelix.library.sortlistview;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The letter bar beside the device library lists: 27 letters ("#", A-Z) over the whole
 * height, each reported once when the finger reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    @Test
    public void touchReportsTheLetterUnderTheFingerOncePerChange() {
        SideBar bar = new SideBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 30, 270);                        // 10 px per letter
        TextView shown = new TextView(RuntimeEnvironment.getApplication());
        bar.setTextView(shown);
        List<String> letters = new ArrayList<>();
        bar.setOnTouchingLetterChangedListener(letters::add);

        touch(bar, MotionEvent.ACTION_DOWN, 5);           // "#"
        touch(bar, MotionEvent.ACTION_MOVE, 8);           // still "#"
        touch(bar, MotionEvent.ACTION_MOVE, 15);          // "A"
        touch(bar, MotionEvent.ACTION_MOVE, 265);         // "Z"
        assertEquals("Z", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        touch(bar, MotionEvent.ACTION_MOVE, 300);         // below the bar: nothing
        touch(bar, MotionEvent.ACTION_UP, 300);
        assertEquals(View.INVISIBLE, shown.getVisibility());
        touch(bar, MotionEvent.ACTION_DOWN, 265);         // a new touch reports again

        assertEquals(Arrays.asList("#", "A", "Z", "Z"), letters);
    }

    private static void touch(SideBar bar, int action, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
        bar.dispatchTouchEvent(e);
        e.recycle();
    }
}
