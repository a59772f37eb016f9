package com.minelix.ams501;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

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
        List<String> out = new ArrayList<>();
        collect(window.getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString().trim();
            String kind = v instanceof EditText ? "edit" : v instanceof CompoundButton ? "check"
                    : v.isClickable() ? "button" : "text";
            if (!text.isEmpty() || !"text".equals(kind)) {
                out.add(kind + ": " + text);
            }
        } else if (v.isClickable() && v.getId() != View.NO_ID) {
            out.add("control: " + v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file and returns it. */
    public static File shoot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
