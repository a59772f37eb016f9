package com.minelix.ams501;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Describes the screen an activity shows: its texts and controls, and a PNG of its window. */
public final class ScreenReport {
    private ScreenReport() {
    }

    /** The shown texts and controls of the activity's window, one per entry. */
    public static List<String> describe(Activity activity) {
        return describe(activity.getWindow());
    }

    /** The shown texts and controls of a window. */
    public static List<String> describe(Window window) {
        return describe(window.getDecorView());
    }

    /** The shown texts and controls under a view. */
    public static List<String> describe(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** What a person sees: shown views with some part inside the window. */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (v.getParent() instanceof AdapterView) {
            // A list's row, numbered as the start command's "ID:N" step counts it.
            out.add("row " + ((AdapterView<?>) v.getParent()).getPositionForView(v) + ":");
        }
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString().trim();
            String kind = v instanceof EditText ? "edit" : v instanceof CompoundButton ? "check"
                    : v.isClickable() ? "button" : "text";
            if (!text.isEmpty() || !"text".equals(kind)) {
                out.add(kind + ": " + text + ("check".equals(kind) && ((CompoundButton) v).isChecked() ? " (on)" : ""));
            }
        } else if (v.isClickable() && v.getId() != View.NO_ID) {
            out.add("control: " + v.getResources().getResourceEntryName(v.getId()) + picture(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The name of the picture an image control shows, as " (name)", else "". */
    private static String picture(View v) {
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        int res = d != null ? Shadows.shadowOf(d).getCreatedFromResId() : 0;
        return res > 0 ? " (" + v.getResources().getResourceEntryName(res) + ")" : "";
    }

    /**
     * Draws the windows into a PNG file, the last (an activity's) first and each one before it
     * over it where it lies on the screen, and returns the file.
     */
    public static File shoot(List<View> windows, File file) throws Exception {
        View root = windows.get(windows.size() - 1);
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            // A dialog lies where its gravity puts it, over the screen dimmed behind it.
            if (i < windows.size() - 1 && window.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
                }
                if ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    at[0] = (w - window.getWidth()) / 2;
                }
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                    at[1] = (h - window.getHeight()) / 2;
                }
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
