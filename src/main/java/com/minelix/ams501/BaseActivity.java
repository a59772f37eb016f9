package com.minelix.ams501;

import android.app.Activity;
import android.os.Bundle;

import com.minelix.dms500.AppContext;

/**
 * Base for the plain screens shown before the device screens (splash and guide). Like
 * BaseSupportActivity, it applies the app's language when the screen is created.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().updateLocale(this);
    }
}
