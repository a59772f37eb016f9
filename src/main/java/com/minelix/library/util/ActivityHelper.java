package com.minelix.library.util;

import android.app.Activity;
import android.os.Handler;

/**
 * Keeps the activity a list screen works for and, optionally, the handler that receives its
 * messages. The handler is null when none is given.
 */
public class ActivityHelper {
    public Activity activity;
    public Handler handler;

    public ActivityHelper(Activity activity) {
        this(activity, null);
    }

    public ActivityHelper(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }
}
