/*
 * Shows the hotspot-type choice screen, with a ChooseHotspotTypeFragment in the content container.
 * When off-car mode is offered, it adds a bottom bar whose click asks that fragment to refresh. An
 * EnterOffCarMode local broadcast closes the screen, through a receiver that lives from onCreate
 * to onDestroy. The screen does not take the volume keys.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.ChooseHotspotTypeFragment;
import com.minelix.ams501.fragment.OffCarModeBarFragment;
import com.minelix.dms500.AppContext;

public class ChooseHotspotTypeActivity extends BaseSimpleSupportFragmentActivity {
    public AppContext appContext;
    public ChooseHotspotTypeFragment hotspotTypeFragment;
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

        hotspotTypeFragment = new ChooseHotspotTypeFragment();
        // The fragment goes in through a transaction that may commit after the state has been
        // saved, so a late onCreate does not throw.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, hotspotTypeFragment);
        ft.commitAllowingStateLoss();

        if (appContext.mShowBtnOffcarMode) {
            offCarModeBar = new OffCarModeBarFragment();
            offCarModeBar.addClickListener(new OffCarModeBarFragment.OnBarClickListener() {

                @Override
                public void onBarClick() {
                    // A bar click runs the fragment's onRefresh.
                    hotspotTypeFragment.onRefresh();
                }
            });
            FragmentTransaction ft1 = fragmentManager.beginTransaction();
            ft1.replace(R.id.bottom_bar, offCarModeBar);
            ft1.commitAllowingStateLoss();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minelix.ams501.EnterOffCarMode");
        // The receiver is added to AppContext's shared local broadcast manager, so it must be
        // removed in onDestroy.
        appContext.mLocalBroadcastManager.registerReceiver(exitReceiver, filter);
    }

    @Override
    public boolean isVolumeKeyHandled() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here keeps the shared manager from holding this activity or finishing it
        // after destruction.
        appContext.mLocalBroadcastManager.unregisterReceiver(exitReceiver);
    }

    @Override
    public int getWindowId() {
        return 0;
    }
}
