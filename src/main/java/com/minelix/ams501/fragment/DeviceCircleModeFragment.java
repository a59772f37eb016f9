/*
 * Shows the device's line-in modes as checkboxes, reads which are enabled and sends the checked
 * set back. onViewCreated installs the title bar and fills modeItems: device and car always, aux
 * and auto only when the device reports them. initViews then inflates one CheckBox per item,
 * checks boxes from DeviceClient.getCircleMode, and wires the set button to
 * DeviceClient.setLineinModes. modeItems must be filled before initViews, because addModeCheckBox
 * reads items by index and stores each box back into its item.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.R;
import com.minelix.ams501lib.communicate.data.DeviceCircleMode;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;

import api.DeviceCallback;
import api.DeviceClient;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceCircleModeFragment extends BaseSupportFragment {



    public boolean isFirstShow;

    /**
     * Pairs the shown title with the mode string sent to the device; checkBox stays null until
     * addModeCheckBox fills it.
     */
    public class ModeItem{
        public String title;
        public String mode;
        public CheckBox checkBox;

        public ModeItem( String title, String mode){
            this.title = title;
            this.mode = mode;
        }
    }

    /**
     * Created in the constructor and kept across view recreation.
     */
    public List<ModeItem> modeItems;

    public DeviceCircleModeFragment() {
        new Handler();
        modeItems = new ArrayList<ModeItem>();
    }

    @Override
    public String getFragmentName() {
        return "DeviceCircleModeFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_circle_mode;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        SettingsTitleBarFragment titleBarFragment = new SettingsTitleBarFragment();
        titleBarFragment.setTitleText(appContext.getString(R.string.device_circle_mode));

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.title_bar, titleBarFragment);
        transaction.commitAllowingStateLoss();

        isFirstShow = true;

        // Cleared so a recreated view does not add the modes twice.
        modeItems.clear();
        ModeItem item = new ModeItem(appContext.getString(R.string.mode_device), "device");
        modeItems.add(item);
        item = new ModeItem(appContext.getString(R.string.mode_car), "car");
        modeItems.add(item);
        if(appContext.isDeviceHasLineinModeAux()){
            item = new ModeItem(appContext.getString(R.string.mode_aux), "aux");
            modeItems.add(item);
        }
        if(appContext.isDeviceHasLineinModeAuto()){
            item = new ModeItem(appContext.getString(R.string.mode_auto), "auto");
            modeItems.add(item);
        }

        initViews(view);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

        if(isFirstShow) {
            isFirstShow = false;
        }
    }

    public void initViews(View view) {

        ViewGroup parentViewGroup = (ViewGroup)view.findViewById(R.id.parent_mode);
        // Empties the container so a rebuilt view does not stack old checkboxes under the new
        // ones.
        parentViewGroup.removeAllViews();

        int index = 0;
        for (ModeItem item:modeItems) {
            addModeCheckBox(parentViewGroup, index);
            index++;
        }
        view.findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> modeList = new ArrayList<String>();
                for (ModeItem item:modeItems) {
                    // Depends on every item having its checkBox set by addModeCheckBox.
                    if(item.checkBox.isChecked()){
                        modeList.add(item.mode);
                    }
                }
                // Nothing checked: show a toast and send no request.
                if(modeList.size() < 1){
                    showToast(appContext.getString(R.string.select_at_least_two_modes));
                    return;
                }

                HashMap<String, Object> params = new HashMap<String, Object>();
                // Sent as the mode strings of the checked boxes, for example ["device","aux"]; a
                // failure is ignored silently.
                params.put("modelist", modeList);
                DeviceClient.setLineinModes(params, new DeviceCallback<DeviceResultInfo>() {
                    @Override
                    public void onFailure(int code, String description) {

                    }
                    @Override
                    public void onSuccess(DeviceResultInfo obj) {
                        if(isViewDestroyed())
                            return;
                        showToast(appContext.getString(R.string.set_up_successfully));
                    }
                });

            }
        });

        DeviceClient.getCircleMode(null, new DeviceCallback<DeviceCircleMode>() {
            @Override
            public void onFailure(int code, String description) {
                AppLog.debug("DeviceCircleModeFragment", "getCircleMode error,errorCode=" + code + ",message=" + description);
            }

            @Override
            public void onSuccess(DeviceCircleMode obj) {

                if (isViewDestroyed()) {
                    return;
                }

                // Each mode string the device returns checks the matching box; unknown strings are
                // ignored, and boxes with no match stay as inflated.
                if (obj != null && obj.mModeList != null && obj.mModeList.size() >= 1) {
                    for (String mode :obj.mModeList) {
                        for (ModeItem item: modeItems) {
                            if(StringUtils.isEqual(mode,item.mode)){
                                item.checkBox.setChecked(true);
                                break;
                            }
                        }
                    }
                }
                else {
                    // A null or empty reply checks every box.
                    for (ModeItem item: modeItems) {
                        item.checkBox.setChecked(true);
                    }
                }

            }
        });


    }

    /**
     * Inflates without attaching to the parent so the result can be cast to CheckBox, then adds it
     * explicitly and stores it in the item at that index.
     */
    public void addModeCheckBox(ViewGroup parentViewGroup, int index) {

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckBox checkBox = (CheckBox)inflater.inflate(R.layout.item_device_circle_mode, parentViewGroup, false);
        ModeItem item = modeItems.get(index);
        checkBox.setText(item.title);
        parentViewGroup.addView(checkBox);
        item.checkBox = checkBox;

    }

}
