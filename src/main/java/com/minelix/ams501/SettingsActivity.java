/*
 * Settings screen on a fragment stack, starting with SettingsFragment. It finishes on a
 * network-config, enter-off-car-mode or lost-connection broadcast, and it passes device idle
 * reports on to a listener. AppContext state is restored in onCreate and onRestoreInstanceState
 * and saved in onSaveInstanceState. The receiver and idle listener added in onCreate are removed
 * in onDestroy.
 */
package com.minelix.ams501;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.minelix.ams501.fragment.SettingsFragment;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.dms500.AppContext;

import com.minelix.ams501.util.AppLog;
import app.prefs.AppSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SettingsActivity extends MediaBaseActivity
{
    public AppContext mAppContext;
    /**
     * All three actions lead to finish(); only the lost-connection case is logged.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.minelix.ams501.DeviceNetworkConfig".equals(action))
            {
                finish();
            }
            else if ("com.minelix.ams501.EnterOffCarMode".equals(action))
            {
                finish();
            }
            else if ("com.minelix.ams501.LossConnect".equals(action))
            {
                AppLog.debug("SettingsActivity", "receive " + intent.getAction());
                finish();
            }
        }
    };
    /**
     * A strong reference is kept here so onDestroy can remove the same instance it added.
     */
    public DeviceIdleWatcher.IdleListener mIdleListener;

    /**
     * Static and holding only a weak reference, so a listener still held by the idle manager does
     * not keep the activity alive.
     */
    public static class IdleInfoListener implements DeviceIdleWatcher.IdleListener
    {
        public WeakReference<SettingsActivity> activityRef;

        public IdleInfoListener(SettingsActivity settingsActivity)
        {
            activityRef = new WeakReference<SettingsActivity>(settingsActivity);
        }

        @Override
        public void onIdleInfo(DeviceIdleInfoList info)
        {
            SettingsActivity activity = activityRef.get();
            // The activity has been collected, so the report is dropped.
            if (activity == null)
                return;
            // Passes the report on to the activity's idleListener, if one is set.
            if (activity.idleListener != null)
            {
                activity.idleListener.onIdleInfo(info);
            }
            for (DeviceIdleInfo idleInfo : info.mIdleList)
            {
                if (idleInfo.type == DeviceIdleInfo.TYPE.TYPE_Upgrade)
                {

                }
            }
        }
    }

    @Override
    public int getWindowId()
    {
        return 1002;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mAppContext = AppContext.getInstance();
        AppSettings.getInstance();
        // On a fresh start savedInstanceState is null, and that null is passed straight to
        // AppContext.
        mAppContext.onRestoreInstanceState(savedInstanceState);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minelix.ams501.DeviceNetworkConfig");
        filter.addAction("com.minelix.ams501.EnterOffCarMode");
        filter.addAction("com.minelix.ams501.LossConnect");
        mAppContext.mLocalBroadcastManager.registerReceiver(mReceiver, filter);

        mIdleListener = new IdleInfoListener(this);
        // Added to the BCS idle manager; onDestroy removes it.
        mAppContext.mBcsIdleManager.addListener(mIdleListener);
        
        SettingsFragment settingsFragment = new SettingsFragment();

        // The settings fragment becomes the first entry, so the stack size is 1 until more are
        // pushed.
        fragmentController.pushFragment(settingsFragment);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // If the top fragment handles back itself, nothing else happens.
        if (fragmentController.handleBackPressed() == true)
            return;
        // With only the root fragment left, the default back runs; otherwise the top fragment is
        // popped. For example, with 2 fragments one is popped and 1 remains.
        if (fragmentController.getFragmentList().size() == 1)
        {
            super.onBackPressed();
        }
        else
        {
            fragmentController.getFragmentList().size();
            fragmentController.popFragment();
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mAppContext.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mAppContext.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mAppContext.mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mAppContext.mBcsIdleManager.removeListener(mIdleListener);
    }

    @Override
    public Object sendCommand(int name, HashMap<String, Object> params)
    {
        Object result = null;
        switch (name)
        {
            case 3:
                // As in the other screens, a missing "id" causes a NullPointerException when it is
                // unboxed.
                int id = (Integer) params.get("id");
                setRootBackground(id);
                break;
            // Commands 10003 and 10004 return null without reaching the base activity.
            case 10003:
                String title = (String) params.get("title");
                break;
            case 10004:

                break;
            default:
                result = super.sendCommand(name, params);
                break;
        }
        return result;

    }

    /**
     * Applies the app's language setting to this activity's and the application's resources, so
     * text loaded from now on is in the chosen language.
     */
    public void refreshLanguage()
    {
        mAppContext.updateLocale(this);
        mAppContext.updateLocale(getApplicationContext());
    }

    public void setRootBackground(int id)
    {
        // Nothing changes when the layout has no view with the root id.
        View root = this.findViewById(R.id.root);
        if (root != null)
            root.setBackgroundResource(id);
    }
}
