/*
 * Hosts the phone-as-hotspot screen by placing a CellphoneAsHotspotFragment in the content area.
 * When AppContext says the off-car-mode button should show, it also places an
 * OffCarModeBarFragment in the bottom bar and forwards the bar's clicks to the hotspot fragment. A
 * local EnterOffCarMode broadcast finishes the activity. The receiver for it is registered in
 * onCreate and removed in onDestroy. Volume keys are left to the platform, and the window id is 0.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.CellphoneAsHotspotFragment;
import com.minelix.ams501.fragment.OffCarModeBarFragment;
import com.minelix.dms500.AppContext;

public class CellphoneAsHotspotActivity extends BaseSimpleSupportFragmentActivity {
    public AppContext appContext;
    public CellphoneAsHotspotFragment hotspotFragment;
    public OffCarModeBarFragment offCarModeBar;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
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

        hotspotFragment = new CellphoneAsHotspotFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content, hotspotFragment);
        // commitAllowingStateLoss lets the change go through even after state has been saved; the
        // change is then lost on restore instead of throwing.
        ft.commitAllowingStateLoss();

        if (appContext.mShowBtnOffcarMode) {
            offCarModeBar = new OffCarModeBarFragment();
            offCarModeBar.addClickListener(new OffCarModeBarFragment.OnBarClickListener() {

                @Override
                public void onBarClick() {
                    hotspotFragment.onOffCarModeBarClick();
                }
            });
            FragmentTransaction ft1 = fragmentManager.beginTransaction();
            ft1.replace(R.id.bottom_bar, offCarModeBar);
            ft1.commitAllowingStateLoss();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minelix.ams501.EnterOffCarMode");
        appContext.mLocalBroadcastManager.registerReceiver(exitReceiver, filter);
    }

    @Override
    public boolean isVolumeKeyHandled() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the receiver from the app-wide local broadcast manager stops it from reaching a
        // destroyed activity.
        appContext.mLocalBroadcastManager.unregisterReceiver(exitReceiver);
    }


    @Override
    public int getWindowId() {
        return 0;
    }
}
