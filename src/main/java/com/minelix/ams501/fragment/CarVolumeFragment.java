/*
 * Edits the car preset volume. onViewCreated places a settings title bar child fragment and binds
 * a Spin. The current device volume is read through DeviceClient and converted by VolumeScale from
 * percent to raw spin units. User changes and the reset button send a value converted back to
 * percent. Callbacks return early once the view is destroyed.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.R;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.VolumeScale;
import com.minelix.ams501lib.communicate.data.DeviceCarVolume;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.bramenex.view.Spin;

import api.DeviceCallback;
import api.DeviceClient;

import java.util.HashMap;

public class CarVolumeFragment  extends BaseSupportFragment {
    public CarVolumeFragment() {
        new Handler();
    }

    public Spin volumeSpin;

    @Override
    public String getFragmentName() {
        return "CarVolumeFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_car_volume;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        SettingsTitleBarFragment settingsTitleBarFragment = new SettingsTitleBarFragment();
        settingsTitleBarFragment.setTitleText(appContext.getString(R.string.car_preset_volume));

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        int titleBarId = R.id.title_bar;
        ft.replace(titleBarId, settingsTitleBarFragment);
        // Allowing state loss lets the title bar be committed even if state was already saved.
        ft.commitAllowingStateLoss();
        initialized = true;
        bindViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
	public void onPause() {
        super.onPause();
    }

    @Override
	public void onResume() {
        super.onResume();
        if (initialized) {
            initialized = false;
        }
    }

    public boolean initialized;

    public void bindViews(View mainView) {
        volumeSpin = (Spin) mainView.findViewById(R.id.spin_volume);
        // Values are shown zero-padded to two digits, and formatValueAt shows the value minus one:
        // value 7 at any position displays "06".
        volumeSpin.setOnSpinFormat(new Spin.Formatter() {
            @Override
            public String formatValue(int value) {
                return String.format("%02d", value);
            }

			@Override
			public String formatValueAt(int position, int value) {
				return formatValue(value - 1);
			}
		});
        volumeSpin.setOnSpinChangeListener(new Spin.OnSpinChangeListener() {
            @Override
            public void onValueChanged(Spin spin, int newVal, boolean fromUser) {
                // Only user-driven changes are sent, so the reset handler sends its own value.
                if (!fromUser)
                    return;
                setCarVolume(newVal);
            }
        });
		// A reply that arrives after the view is destroyed, or is not valid, leaves the spin as it
		// is.
		DeviceClient.getCarVolume(null, new DeviceCallback<DeviceCarVolume>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
				isViewDestroyed();
            }

            @Override
            public void onSuccess(DeviceCarVolume info) {
				if(isViewDestroyed())
					return;
                if (info.isValid()) {
                    volumeSpin.setValue(VolumeScale.toRaw(info.volume));
                }
            }
        });
        mainView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeSpin.setValue(GlobalConfig.volumeDefault);
                setCarVolume(GlobalConfig.volumeDefault);
            }
        });
        // These run right after the request is issued, so the spin shows volumeMax until a valid
        // device reply overwrites it.
        volumeSpin.setMax(GlobalConfig.volumeMax);
        volumeSpin.setValue(GlobalConfig.volumeMax);
	}

	/**
	 * Sends the raw spin value converted to percent under the "volume" key; both result branches
	 * are empty, so success or failure is not shown to the user.
	 */
	public void setCarVolume(final  int newVal) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("volume", VolumeScale.toPercent(newVal));
		DeviceClient.setCarVolume(map, new DeviceCallback<DeviceResultInfo>() {
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				isViewDestroyed();
			}

			@Override
            public void onSuccess(DeviceResultInfo info) {
				if(isViewDestroyed())
					return;
				if (info.result == DeviceResultInfo.RESULT.ok) {

                } else {

                }
            }
        });
	}
}
