package com.minelix.library.util;

import android.content.Context;

/**
 * Converts between dp and pixels with the screen density, rounding to the nearest pixel or dp.
 */
public class DensityUtil {

    /**
     * With density 3, 30 dp gives 90 px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * With density 3, 90 px gives 30 dp.
     */
    public static int px2dp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
}
