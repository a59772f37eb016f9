package com.minelix.library.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while a finger is down on it and restores it on release or cancel. It returns
 * false, so the view's click handling still runs. Disabled views get no feedback.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    public static final float PRESSED_ALPHA = 0.5f;
    public static final float DISABLED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!v.isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return false;
    }

    /**
     * Enables or disables the view and shows it at full or dimmed alpha to match.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : DISABLED_ALPHA);
    }

    /**
     * Same as setViewEnabled.
     */
    public static void setEnabled(View view, boolean enabled) {
        setViewEnabled(view, enabled);
    }
}
