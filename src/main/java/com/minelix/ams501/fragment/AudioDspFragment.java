/*
 * Controls DSP mode selection, volume and mute for the device. Eight mode radio buttons start
 * disabled. refreshDspModes asks DeviceClient for the mode list, enables and checks buttons from
 * it, and then adds the mode names to the button labels. Mode changes reported by the device
 * arrive through the device idle listener. MPD status updates from MpdStatusManager drive the mute
 * icon and the volume bar. Local mute and volume actions send MPD requests and open a short ignore
 * window, during which incoming status does not overwrite that control.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.ams501.R;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501lib.communicate.data.DeviceDspMode;
import com.minelix.ams501lib.communicate.data.DeviceDspModeName;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.library.mpd.data.Status;

import api.DeviceCallback;
import api.DeviceDataCallback;
import api.DeviceClient;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

import com.minelix.library.mpd.util.MpdResponse;

public class AudioDspFragment extends BaseSupportFragment{

	/**
	 * Length in milliseconds of the window after a local mute or volume change during which
	 * onStatusUpdate leaves that control alone.
	 */
	public int ignoreWindowMillis = 1000;
	/**
	 * Absolute times from System.currentTimeMillis(). Both start at zero, so status updates apply
	 * from the first one.
	 */
	public long volumeIgnoreUntil, muteIgnoreUntil;
	
    /**
     * The position in this list equals the DSP mode number used by onModeClicked, the idle
     * listener and loadDspModes.
     */
    public ArrayList<RadioButton> modeButtons = new ArrayList<RadioButton>();
    public SeekBar volumeBar;
    public ImageButton muteButton;
    /**
     * True from the start to the stop of a volume drag; while it is set, status updates do not
     * move the bar.
     */
    public boolean draggingVolume = false;
    /**
     * Posts the completion runnable after a DSP load succeeds, so the next step runs as a separate
     * message rather than inside the callback.
     */
    public Handler handler = new Handler();
    
	public AudioDspFragment() {
		super();
	}

	@Override
	public String getFragmentName() {
		return "AudioDspFragment";
	}

	@Override
	public int getLayoutId(){
		return R.layout.fragment_audio_dsp;
	}

	@Override
	public void onViewCreated( View view) {
		super.onViewCreated(view);
		
		// add message handler first
		appContext.mMpdStatusManager.addStatusListener(statusListener);
		appContext.mBcsIdleManager.addListener(idleListener);
		// Consumed by the first onResume, so the mode list and names are loaded once per created
		// view.
		needsRefresh = true;
		initViews(view);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Swaps the root's children for a layout inflated for the new configuration. The new
	    // buttons start disabled with plain labels, so modes and names are loaded again. getView()
	    // must return a ViewGroup for this cast.
	    ViewGroup parent = (ViewGroup) getView();
	    parent.removeAllViews();
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    View newView = inflater.inflate(getLayoutId(), parent, false);
	    parent.addView(newView);
	    initViews(newView);
	    refreshDspModes();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		appContext.mMpdStatusManager.removeStatusListener(statusListener);
		appContext.mBcsIdleManager.removeListener(idleListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	public boolean needsRefresh;
	@Override
	public void onResume() {
		super.onResume();
		
		if(needsRefresh){
			needsRefresh = false;
			refreshDspModes();
		}
	}
	
	public void initViews(View view){
		volumeBar = (SeekBar)view.findViewById(R.id.bar_volume);
		
		// initViews runs again after a configuration change. Without this clear, the old buttons
		// would keep indices 0 to 7 and the new ones would be appended after them.
		modeButtons.clear();
	    
	    // Buttons are added in this order, so each one's position in modeButtons matches the mode
	    // index its click handler passes.
	    View v = view.findViewById(R.id.btn_mode_1);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 0);
			}
		});
	    addModeButton(v);
	    
	    v = view.findViewById(R.id.btn_mode_2);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 1);
			}
		});
	    addModeButton(v);
	    v = view.findViewById(R.id.btn_mode_3);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 2);
			}
		});
	    addModeButton(v);
	    v = view.findViewById(R.id.btn_mode_4);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 3);
			}
		});
	    addModeButton(v);
	    v = view.findViewById(R.id.btn_mode_5);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 4);
			}
		});
	    addModeButton(v);
	    v = view.findViewById(R.id.btn_mode_6);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 5);
			}
		});
	    addModeButton(v);
	    v = view.findViewById(R.id.btn_mode_7);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 6);
			}
		});
	    addModeButton(v);
	    v = view.findViewById(R.id.btn_mode_8);
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onModeClicked(v, 7);
			}
		});
	    addModeButton(v);
	    
	    muteButton = (ImageButton)view.findViewById(R.id.btn_mute);
	    muteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	HashMap<String,Object> args = new HashMap<>();
            	// Sends the opposite of the last status reported by the status manager, not of the
            	// current icon.
            	args.put("mute", !appContext.statusFromManager.mute);
            	MpdCommonRequest.setMute(args, new ResponseCallback<MpdResponse>() {
					
					@Override
					public void onSuccess(MpdResponse data) {
						if (isViewDestroyed()) return;
						
					}
					@Override
					public void onError(int code, String message) {
						if (isViewDestroyed()) return;
					}
				});
            	
            	// Shows the requested state at once and starts the ignore window, so a status
            	// arriving within ignoreWindowMillis does not revert the icon before the server
            	// applies the change.
            	updateMuteIcon(!appContext.statusFromManager.mute);
            	muteIgnoreUntil = System.currentTimeMillis() + ignoreWindowMillis;
            }
        });
        
	    volumeBar.setMax(GlobalConfig.volumeMax);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            	// The window starts even when the request below is skipped, so the bar keeps the
            	// dragged position until the window expires.
            	volumeIgnoreUntil = System.currentTimeMillis() + ignoreWindowMillis;
            	
            	draggingVolume = false;
            	// No request is sent while line-in plays or while system volume regulation is off.
            	// The bar then returns to the server value on the first status update after the
            	// window ends.
            	if(appContext.mLineinPlay){
            		 AppLog.log("AudioDspFragment", "warning:linein ,ignore volume seekbar");
            		 return;
            	}
            	if(!appContext.isMpdSystemVolumeRegulateEnabled()){
            		 AppLog.log("AudioDspFragment", "warning:regulate diable ,ignore volume seekbar");
            		 return;
            	}
            	
            	HashMap<String,Object> args = new HashMap<>();
            	// Progress is on the 0..GlobalConfig.volumeMax scale and is converted to 0..100
            	// before sending.
            	args.put("volume", toUiVolume(seekBar.getProgress()));
            	MpdCommonRequest.setVolume(args, new ResponseCallback<MpdResponse>() {
					
					@Override
					public void onSuccess(MpdResponse data) {
						if (isViewDestroyed()) return;
						
					}
					@Override
					public void onError(int code, String message) {
						if (isViewDestroyed()) return;
					}
				});

            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            	draggingVolume = true;
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean flag) {
            }
        });
	}
    
	public void addModeButton(View v) {
		RadioButton rb = (RadioButton)v;
		// Stays disabled until loadDspModes reports the mode as valid or selected.
		rb.setEnabled(false);
		modeButtons.add(rb);
	}
	
	public MpdStatusManager.StatusListener statusListener = new MpdStatusManager.StatusListener() {
		@Override
		public void onPollError() {
		}
		
		@Override
		public void onPollStart() {
		}

		@Override
		public void onStatusChanged(final Status status) {
			onStatusUpdate(status);	
		}
	};
	
	public DeviceIdleWatcher.IdleListener idleListener = new DeviceIdleWatcher.IdleListener() {
		@Override
		public void onIdleInfo(DeviceIdleInfoList list) {
			for(DeviceIdleInfo info: list.mIdleList){
				// uncheckOtherModes(null) clears every button, because none equals null. The
				// reported mode is then checked if it has a button; a mode outside the range
				// leaves all buttons unchecked.
				if(info.type == DeviceIdleInfo.TYPE.TYPE_DspMode){
					uncheckOtherModes(null);
					int mode = info.dspmode;
					if(mode >= 0 && mode < modeButtons.size()){
						RadioButton rb = modeButtons.get(mode);
						rb.setChecked(true);
					}
				}
			}
		}
	};
    
	public void refreshDspModes(){
		// Mode states load first, and the names load only from that request's success completion,
		// so a failed mode request also skips the names.
		loadDspModes(new Runnable() {
			
			@Override
			public void run() {
				loadDspModeNames(null);
			}
		});
	}
	
    public void loadDspModes(Runnable completion) {
    	DeviceClient.getDspMode(new HashMap<String, Object>(), new DeviceDataCallback<DeviceDspMode>(completion) {
            @Override
            public void onFailure(int code, String message) {
                if(isViewDestroyed()) return;
            }
            
            @Override
            public void onSuccess(DeviceDspMode data){
                if(isViewDestroyed()) return;
                // The completion was passed to the DeviceDataCallback constructor and is read back
                // from its value field.
                Runnable completion = (Runnable)this.value;
                // At most eight entries are applied, matching the eight buttons. A shorter list
                // leaves the remaining buttons as they were, and an entry matching none of the
                // three constants changes nothing.
                int len = Math.min(8, data.modelist.size());
                for(int i = 0;i<len;i++){
                	if(data.modelist.get(i) == DeviceDspMode.MODE_Valid){
                		modeButtons.get(i).setEnabled(true);
                	}else if(data.modelist.get(i) == DeviceDspMode.MODE_Selected){
                		modeButtons.get(i).setEnabled(true);
                		modeButtons.get(i).setChecked(true);
                	}else if(data.modelist.get(i) == DeviceDspMode.MODE_Invalid){
                		modeButtons.get(i).setEnabled(false);
                	}
                }
                
                if(completion != null){
                	// Posted rather than run directly, so the next request starts after this
                	// callback returns. On failure the completion is never run.
                	handler.post(completion);
                }
            }
        });
    }
    
	public void loadDspModeNames(Runnable completion) {
		DeviceClient.getDspModeName(new HashMap<String, Object>(), new DeviceDataCallback<DeviceDspModeName>(completion) {
            @Override
            public void onFailure(int code, String message) {
                if(isViewDestroyed()) return;
            }
            
            @Override
            public void onSuccess(DeviceDspModeName data){
                if(isViewDestroyed()) return;
                Runnable completion = (Runnable)this.value;
                
                int len = Math.min(8, data.modeNameList.size());
                for(int i = 0;i<len;i++){
                	// Appends the name below the button's current label after two line breaks.
                	modeButtons.get(i).setText(modeButtons.get(i).getText() + "\n\n" +data.modeNameList.get(i));
                }
                
                if(completion != null){
                	handler.post(completion);
                }
            }
        }); 
    }
	
	public void uncheckOtherModes(View checkedMode) {
		for (RadioButton other : modeButtons) {
			// The comparison is by reference. Passing null unchecks all buttons; passing a button
			// leaves that one unchanged.
			if (other != checkedMode) {
				other.setChecked(false);
			}
		}
	}
	
	public void updateMuteIcon(boolean isMuted) {
		muteButton.setImageResource(isMuted ? R.drawable.sbtn_mute_player : R.drawable.sbtn_unmute_player);
	}
	
	public void onStatusUpdate(Status status) {
		// Within the window after a local mute click, the icon keeps the requested state.
		if (System.currentTimeMillis() > muteIgnoreUntil) {
			updateMuteIcon(status.mute);
		}
		
		if(!draggingVolume){
			if (System.currentTimeMillis() > volumeIgnoreUntil) {
				// Status volume on 0..100 is scaled to the bar range and rounded; within the
				// window after a drag, the bar keeps its position.
				volumeBar.setProgress(toDeviceVolume(status.volume));
			}
		}else{
			AppLog.log("AudioDspFragment", "mDargingVolume");
		}
		
		// Runs on every status update, so the bar follows whether system volume regulation is on.
		volumeBar.setEnabled(appContext.isMpdSystemVolumeRegulateEnabled());
	}
	
	public static int toUiVolume(int value){
		// Rounds to nearest by adding 0.5 before truncating. With a maximum of 200, progress 101
		// gives 50.5 + 0.5 = 51. volumeMax must be positive for the scaling to hold.
		return (int)(value*100.0/GlobalConfig.volumeMax + 0.5);
	}
	
	public static int toDeviceVolume(int value){
		// Inverse scaling with the same rounding. With a maximum of 200, volume 51 gives 102, so a
		// round trip can move the bar by one step when volumeMax is not 100.
		return (int)(value*GlobalConfig.volumeMax/100.0+0.5);
	}
	
	public void onModeClicked(View v, int i) {
		// Unchecks all other buttons so only the clicked one stays checked. This happens locally,
		// before the device answers.
		uncheckOtherModes(v);
		// the mode is sent even if it is already checked
		setDspMode(i);
	}
	
	public void setDspMode(int i) {
		HashMap<String,Object> args = new HashMap<>();
    	// The mode index is sent as given. The result is ignored apart from the destroyed-view
    	// guard.
    	args.put("mode", i);
    	DeviceClient.setDspMode(args, new DeviceCallback<DeviceResultInfo>() {

			@Override
			public void onSuccess(DeviceResultInfo data) {
				if (isViewDestroyed()) return;
			}
			@Override
			public void onFailure(int code, String message) {
				if (isViewDestroyed()) return;
			}
		});
	}
}
