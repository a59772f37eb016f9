/*
 * Common base for the app's screens. onCreate binds the AppContext and AppSettings singletons,
 * builds a MainController over the support fragment manager for the content container, reports the
 * opening to MainApplication and applies the locale. Subclasses supply getWindowId, which onResume
 * records in AppContext as the active window. The inherited stopped and paused flags drive the
 * answers stateChecker gives.
 */
package com.minelix.ams501;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.minelix.ams501.util.RenewPolicy;
import com.minelix.dms500.AppContext;
import com.quaronia.library.framework.MySupportActivity;

import com.minelix.ams501.util.AppLog;

import app.prefs.AppSettings;


import java.util.HashMap;

public abstract class BaseSupportActivity extends MySupportActivity implements MainHost {
    public AppContext appContext;
    public AppSettings settings;
    public FragmentManager fragmentManager;
    public MainController fragmentController;
    /**
     * Answers retry questions from lifecycle state: the failure dialog is wanted only while the
     * activity is stopped, and a retry is allowed only while it is neither stopped nor paused.
     */
    public RenewPolicy stateChecker = new RenewPolicy() {
        @Override
        public boolean shouldShowFailedDialog() {
            if (!isReady(BaseSupportActivity.this)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldRetry() {
            if (!isVisible(BaseSupportActivity.this) || isPaused(BaseSupportActivity.this)) {
                return false;
            }
            return true;
        }
    };

    /**
     * isVisible and isReady both reduce to "not stopped"; isPaused reads the paused flag directly.
     */
    public static boolean isVisible(BaseSupportActivity activity) {
        return !activity.stopped;
    }

    public static boolean isPaused(BaseSupportActivity activity) {
        return activity.paused;
    }

    public static boolean isReady(BaseSupportActivity activity) {
        return !activity.stopped;
    }

    /**
     * Through the host interface, command 10000 hands out the fragment controller, and every other
     * key returns null.
     */
    @Override
    public Object sendCommand(int key, HashMap<String, Object> param) {
        if (key != 10000) {
            return null;
        }
        return fragmentController;
    }

    public abstract int getWindowId();

    public void showToast(String msg) {
        appContext.toast(msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppLog.debug("BaseSupportActivity", "onConfigurationChanged=" + newConfig);

        appContext.updateLocale(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = AppContext.getInstance();
        settings = AppSettings.getInstance();
        fragmentController = new MainController(getSupportFragmentManager(), R.id.content);

        // Paired with onActivityClosed in onDestroy, so MainApplication sees each open matched by
        // a close.
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.onActivityOpened();

        fragmentManager = getSupportFragmentManager();

        appContext.updateLocale(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.onActivityClosed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so AppContext holds the window id of the activity resumed most
        // recently.
        appContext.setCurrentActivateWindowId(getWindowId());
    }
}
