/*
 * Hosts the screen for choosing a third-party hotspot around a ChooseThirdHotspotFragment. When
 * AppContext enables the off-car-mode button, a bottom bar is added, and tapping it stops the
 * fragment's connection attempt. An EnterOffCarMode local broadcast finishes the activity. Back
 * first goes to the fragment controller. The default back handling runs only after the connection
 * attempt has been stopped. Lifecycle steps are logged, and the window id is 0.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.ChooseThirdHotspotFragment;
import com.minelix.ams501.fragment.OffCarModeBarFragment;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;

public class ChooseThirdHotspotActivity extends BaseSimpleSupportFragmentActivity {
    public AppContext appContext;
    public ChooseThirdHotspotFragment thirdHotspotFragment;
    public OffCarModeBarFragment offCarModeBar;

    public BroadcastReceiver exitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.minelix.ams501.EnterOffCarMode".equals(action)) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        appContext = AppContext.getInstance();

        thirdHotspotFragment = new ChooseThirdHotspotFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, thirdHotspotFragment);
        ft.commitAllowingStateLoss();

        if (appContext.mShowBtnOffcarMode) {
            offCarModeBar = new OffCarModeBarFragment();
            offCarModeBar.addClickListener(new OffCarModeBarFragment.OnBarClickListener() {

                @Override
                public void onBarClick() {
                    // Tapping the bar stops whatever connection attempt the fragment has under
                    // way.
                    thirdHotspotFragment.stopConnecting();
                }
            });
            FragmentTransaction ft1 = fragmentManager.beginTransaction();
            ft1.replace(R.id.bottom_bar, offCarModeBar);
            ft1.commitAllowingStateLoss();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minelix.ams501.EnterOffCarMode");
        // Registered for the whole life of the activity and removed in onDestroy.
        appContext.mLocalBroadcastManager.registerReceiver(exitReceiver, filter);
    }

    @Override
    public boolean isVolumeKeyHandled() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLog.debug("ChooseThirdHotspot", "onDestroy");
        // The same receiver instance must be passed here that was registered in onCreate.
        appContext.mLocalBroadcastManager.unregisterReceiver(exitReceiver);
    }

    @Override
    public int getWindowId() {
        return 0;
    }

    @Override
    public void onStop() {
        super.onStop();

        AppLog.debug("ChooseThirdHotspot", "onStop");
    }

    /**
     * If the fragment controller consumes back, nothing else happens; otherwise the connection
     * attempt is stopped before the default handling, so leaving the screen does not leave it
     * running.
     */
    @Override
    public void onBackPressed() {
        AppLog.debug("ChooseThirdHotspot", "onBackPressed");

        if (fragmentController.handleBackPressed()) {
            return;
        }

        AppLog.debug("ChooseThirdHotspot", "super.onBackPressed");
        thirdHotspotFragment.stopConnecting();
        super.onBackPressed();
    }
}
