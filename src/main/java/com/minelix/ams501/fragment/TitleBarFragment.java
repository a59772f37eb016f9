/*
 * Runs the app's title bar, which shows a title and optional icon set by the host, plus menu,
 * back, search, line-in mode and DSP mode buttons. When its view is created it registers a
 * listener with the device idle watcher and a local receiver for the device-config broadcast. Both
 * are removed in onDestroyView. Idle updates redraw the line-in icon, the DSP mode number and the
 * Bluetooth icon. The config broadcast shows or hides the line-in and DSP buttons according to
 * what the device supports. Other screens call the public setters to change the title or hide
 * single buttons.
 */
package com.minelix.ams501.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.FragmentActions;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import api.DeviceCallback;
import api.DeviceClient;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import app.toast.ToastHelper;

import java.util.HashMap;

public class TitleBarFragment extends BaseSupportFragment {

    /**
     * Assigned in initViews. setParentVisible uses it without a null check, so that method may
     * only be called after the view has been built.
     */
    public View parentTitleBar;

    public TextView titleText;

    public ImageView titleImage;

    public ImageButton lineinModeButton;

    public Button dspModeButton;

    public View btConnectedIcon;

    /**
     * Last known line-in mode. It is seeded from appContext in onViewCreated, overwritten by each
     * TYPE_LineinMode idle entry, and drawn at the end of initViews.
     */
    public DeviceIdleInfo.LINEIN_MODE lineinMode;

    @Override
    public String getFragmentName() {
        return "TitleBarFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_title_bar;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        new ToastHelper(getActivity());
        lineinMode = appContext.mLineinMode;
        AppLog.debug("TitleBarFragment", "appContext=" + appContext);
        AppLog.debug("TitleBarFragment", "appContext.mBcsIdleManager=" + appContext.mBcsIdleManager);
        // Paired with removeListener in onDestroyView. The listener also checks isViewDestroyed
        // before it touches any view.
        appContext.mBcsIdleManager.addListener(idleInfoListener);

        IntentFilter intentDownFilter = new IntentFilter();
        intentDownFilter.addAction("com.minelix.ams501.GetDeviceConfig");
        // Registered on the app's local broadcast manager, so only in-process broadcasts of this
        // action arrive. It is unregistered in onDestroyView.
        appContext.mLocalBroadcastManager.registerReceiver(configReceiver, intentDownFilter);

        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        appContext.mBcsIdleManager.removeListener(idleInfoListener);
        appContext.mLocalBroadcastManager.unregisterReceiver(configReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set true by initViews and cleared by the next onResume.
     */
    public boolean pendingRefresh;

    @Override
    public void onResume() {
        super.onResume();

        if (pendingRefresh) {
            pendingRefresh = false;
        }
    }

    public void initViews(View parent) {
        pendingRefresh = true;
        parentTitleBar = parent.findViewById(R.id.parent_title_bar);
        titleText = (TextView) parent.findViewById(R.id.text_title);
        titleImage = (ImageView) parent.findViewById(R.id.titleImageView);
        // The icon starts disabled. setTitleAndIcon enables it only when it is given a positive
        // resource id.
        titleImage.setEnabled(false);
        lineinModeButton = (ImageButton) parent.findViewById(R.id.btn_linein_mode);
        dspModeButton = (Button) parent.findViewById(R.id.btn_cur_dspmode);
        btConnectedIcon = parent.findViewById(R.id.img_bt_connected);

        parent.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host, through FragmentActions, to make the title bar visible.
                FragmentActions.setTitleBarVisible(getMainHost(), true);
            }
        });

        parent.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        parent.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllSearchResultFragment fragment = new AllSearchResultFragment();

                // Removes any fragment held under the search screen's tag before a fresh instance
                // is pushed.
                getMainController().removeFragmentByTag(fragment.getFragmentName());

                getMainController().pushFragment(fragment);
            }
        });



        // Only the starting state. updateLineinMode and the config receiver decide visibility from
        // device capability alone, so either one can show the button again.
        if (appContext.mInOffCarMode) {
            lineinModeButton.setVisibility(View.GONE);
        }

        lineinModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Checked again at click time, because the button can be visible in off-car mode
                // after updateLineinMode or a config broadcast has run.
                if (appContext.mInOffCarMode) {
                    showToast(getResources().getString(R.string.off_car_mode_warning));
                    return;
                }

                HashMap<String, Object> params = new HashMap<String, Object>();
                // Only asks the device to toggle the mode. The icon changes later, when the idle
                // watcher reports a TYPE_LineinMode entry, not in these callbacks.
                params.put("mode", "toggle");
                DeviceClient.setLineinInputMode(params, new DeviceCallback<DeviceResultInfo>() {

                    @Override
                    public void onFailure(int errorId, String errorMessage) {
                        if (isViewDestroyed()) {
                            return;
                        }
                    }

                    @Override
                    public void onSuccess(DeviceResultInfo object) {
                        if (isViewDestroyed()) {
                            return;
                        }
                    }
                });
            }

        });
        dspModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // While a DSP is inserted the mode screen is not opened. The toast joins two
                // strings with a newline.
                if (appContext.mDspInsertStatus) {
                    showToast(appContext.getString(R.string.setting_dsp_insert) + "\n" + appContext.getString(R.string.unable_to_set_dsp_mode));
                    return;
                }
                getMainController().pushFragment(new AudioMainFragment());
            }

        });

        // Draws the icon for the mode copied from appContext and sets the button's visibility from
        // device capability.
        updateLineinMode(lineinMode);
    }

    /**
     * Entries are applied in list order. If one batch holds two entries of the same type, the last
     * one decides what is shown.
     */
    public DeviceIdleWatcher.IdleListener idleInfoListener = new DeviceIdleWatcher.IdleListener() {

        @Override
        public void onIdleInfo(DeviceIdleInfoList deviceIdleInfoList) {
            if (isViewDestroyed()) {
                return;
            }


            for (DeviceIdleInfo deviceIdleInfo : deviceIdleInfoList.mIdleList) {
                if (deviceIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_LineinMode) {
                    // Stores the mode in the field and redraws in one step, so the field always
                    // matches the icon on screen.
                    updateLineinMode(lineinMode = deviceIdleInfo.lineinMode);
                } else if (deviceIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_DspMode) {
                    updateDspMode(deviceIdleInfo.dspmode);
                } else if (deviceIdleInfo.type == DeviceIdleInfo.TYPE.TYPE_BtConnected) {
                    if (deviceIdleInfo.btConnected) {
                        btConnectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        btConnectedIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Re-reads device capabilities whenever the config action arrives. It has no off-car check,
     * unlike the setup in initViews.
     */
    public BroadcastReceiver configReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.isEqual(action, "com.minelix.ams501.GetDeviceConfig")) {

                if (appContext.isDeviceHasLineinMode()) {
                    lineinModeButton.setVisibility(View.VISIBLE);
                } else {
                    lineinModeButton.setVisibility(View.GONE);
                }

                if (appContext.isDeviceHasDsp()) {
                    dspModeButton.setVisibility(View.VISIBLE);
                } else {
                    dspModeButton.setVisibility(View.GONE);
                }
            }
        }

    };

    public void onIndexSelected(int index) {

    }


    /**
     * A titleIcon of zero or less clears the image and disables the view, and a positive value is
     * used as a drawable resource. The image view is used without a null check, so this must run
     * after initViews.
     */
    public void setTitleAndIcon(String title, int titleIcon) {
        if (titleText != null) {
            titleText.setText(title);
        }
        if (titleIcon > 0) {
            titleImage.setEnabled(true);
            titleImage.setImageResource(titleIcon);
        } else {
            titleImage.setEnabled(false);
            titleImage.setImageDrawable(null);
        }
    }

    /**
     * Sets the title text. BaseSupportFragment's version asks the host, which hands the text back
     * to this bar, so the bar sets its own view.
     */
    @Override
    public void setTitleText(String text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Shows or hides the back button. Nothing happens before the view exists.
     */
    public void setBackVisible(boolean visible) {
        // getView is null before the view is created and after it is destroyed. In those cases the
        // call is ignored.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.btn_back).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the search button. Nothing happens before the view exists.
     */
    public void setSearchVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.btn_search).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the menu button. Nothing happens before the view exists.
     */
    public void setMenuVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.btn_menu).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setParentVisible(boolean visible) {
        parentTitleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden in off-car mode, when no DeviceInfo2 is known, or when the device has no DSP. The
     * mode index is shown one-based: dspmode 0 shows "1" and dspmode 2 shows "3". A value of -1
     * clears the text.
     */
    public void updateDspMode(int dspmode) {
        if (appContext.mInOffCarMode || (appContext.mDeviceInfo2 == null) || !appContext.isDeviceHasDsp()) {
            dspModeButton.setVisibility(View.GONE);
        }
        else {
            dspModeButton.setVisibility(View.VISIBLE);
        }
        if (dspmode != -1) {
            dspmode++;
            dspModeButton.setText(String.format("%d", dspmode));
        } else {
            dspModeButton.setText("");
        }
    }

    /**
     * A null or unlisted mode leaves the previous image on the button. Only the visibility is
     * refreshed in that case.
     */
    public void updateLineinMode(DeviceIdleInfo.LINEIN_MODE mode) {
        if (appContext.isDeviceHasLineinMode()) {
            lineinModeButton.setVisibility(View.VISIBLE);
        } else {
            lineinModeButton.setVisibility(View.GONE);
        }

        if (mode == DeviceIdleInfo.LINEIN_MODE.auto) {
            lineinModeButton.setImageResource(R.drawable.sbtn_linein_mode_auto);
        } else if (mode == DeviceIdleInfo.LINEIN_MODE.car) {
            lineinModeButton.setImageResource(R.drawable.sbtn_linein_mode_car);
        } else if (mode == DeviceIdleInfo.LINEIN_MODE.device) {
            lineinModeButton.setImageResource(R.drawable.sbtn_linein_mode_device);
        } else if (mode == DeviceIdleInfo.LINEIN_MODE.aux) {
            lineinModeButton.setImageResource(R.drawable.sbtn_linein_mode_aux);
        }
    }
}
