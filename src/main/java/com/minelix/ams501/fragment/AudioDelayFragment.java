/*
 * Edits four delay values with Spin controls and keeps them in step with the MPD server.
 * refreshDelay reads the values on the first resume, after a configuration change and on idle
 * events naming the options subsystem. It copies a valid reply into appContext.mAudioDelay and the
 * spins. Any spin change or the reset button writes all four values to the shared state and sends
 * them together through setDelayValue. A failed send shows the message and reloads from the
 * server. The spins display their integer values through spinFormat.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.toast.ToastHelper;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.ams501.R;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.library.mpd.data.AudioDelay;
import com.minelix.library.mpd.data.Idle;
import com.bramenex.view.Spin;

import java.util.HashMap;

import com.minelix.library.mpd.util.MpdResponse;

public class AudioDelayFragment extends BaseSupportFragment{
	public Spin spinFl;
	public Spin spinFr;
	public Spin spinRl;
	public Spin spinRr;
    
	public AudioDelayFragment() {
		super();
	}

	@Override
	public String getFragmentName() {
		return "AudioDelayFragment";
	}

	@Override
	public int getLayoutId(){
		return R.layout.fragment_audio_delay;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		
		new ToastHelper(getActivity());
		// Consumed by the first onResume, so the delays are fetched once per created view rather
		// than on every resume.
		needsRefresh = true;
		initViews(view);
		
		// Removed again in onDestroyView, so idle events only arrive while the spins exist.
		appContext.mMpdIdleManager.addListener(idleListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Swaps the root's children for a layout inflated for the new configuration. initViews
	    // binds the listeners and formatter to the new spins, and refreshDelay replaces their
	    // default values. getView() must return a ViewGroup for this cast.
	    ViewGroup parent = (ViewGroup) getView();
	    parent.removeAllViews();
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    View newView = inflater.inflate(getLayoutId(), parent, false);
	    parent.addView(newView);
	    initViews(newView);
	    refreshDelay();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		appContext.mMpdIdleManager.removeListener(idleListener);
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
			refreshDelay();
		}
	}
	
	/**
	 * All four spins share this one listener. Whichever spin changed, it reads every spin, so the
	 * shared state and the request always carry the complete set of four. The value and fromUser
	 * arguments are not used.
	 */
	public Spin.OnSpinChangeListener delayChangeListener = new Spin.OnSpinChangeListener() {
		
		@Override
		public void onValueChanged(Spin v, int value, boolean fromUser) {
			appContext.mAudioDelay.delayfl = spinFl.getValue();
			appContext.mAudioDelay.delayfr = spinFr.getValue();
			appContext.mAudioDelay.delayrl = spinRl.getValue();
			appContext.mAudioDelay.delayrr = spinRr.getValue();
			
			HashMap<String,Object> args = new HashMap<>();
			args.put("delayfl", spinFl.getValue());
			args.put("delayfr", spinFr.getValue());
			args.put("delayrl", spinRl.getValue());
			args.put("delayrr", spinRr.getValue());
			MpdCommonRequest.setDelayValue(args, new ResponseCallback<MpdResponse>() {
				@Override
				public void onSuccess(MpdResponse data) {
					if (isViewDestroyed()) return;
				}
				@Override
				public void onError(int code, String message) {
					if (isViewDestroyed()) return;
					// Reloading from the server puts back the values the server still holds after
					// the rejected change.
					showToast(message);
					refreshDelay();
				}
			});
		}
	};
	
	public void initViews(View view){
		spinFl = (Spin)view.findViewById(R.id.spin_fl);
		spinFr = (Spin)view.findViewById(R.id.spin_fr);
		spinRl = (Spin)view.findViewById(R.id.spin_rl);
		spinRr = (Spin)view.findViewById(R.id.spin_rr);
		spinFl.setOnSpinChangeListener(delayChangeListener);
		spinFr.setOnSpinChangeListener(delayChangeListener);
		spinRl.setOnSpinChangeListener(delayChangeListener);
		spinRr.setOnSpinChangeListener(delayChangeListener);
		
		spinFl.setOnSpinFormat(spinFormat);
		spinFr.setOnSpinFormat(spinFormat);
		spinRl.setOnSpinFormat(spinFormat);
		spinRr.setOnSpinFormat(spinFormat);
		
		
		view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shared state and spins are zeroed before the request is answered; an error
				// reloads the server values.
				appContext.mAudioDelay.delayfl = 0;
				appContext.mAudioDelay.delayfr = 0;
				appContext.mAudioDelay.delayrl = 0;
				appContext.mAudioDelay.delayrr = 0;
				
				spinFl.setValue(0);
				spinFr.setValue(0);
				spinRl.setValue(0);
				spinRr.setValue(0);
				
				HashMap<String,Object> args = new HashMap<>();
				args.put("delayfl", 0);
				args.put("delayfr", 0);
				args.put("delayrl", 0);
				args.put("delayrr", 0);
				
				MpdCommonRequest.setDelayValue(args, new ResponseCallback<MpdResponse>() {
					@Override
					public void onSuccess(MpdResponse data) {
						if (isViewDestroyed()) return;
						
					}
					@Override
					public void onError(int code, String message) {
						if (isViewDestroyed()) return;
						showToast(message);
						refreshDelay();
					}
				});
			}
		});
	}

	public MpdIdleWatcher.MpdIdleListener idleListener = new MpdIdleWatcher.MpdIdleListener() {
		
		@Override
		public void onIdle(Idle idle) {
			boolean flag  = false;
			// Only an options entry in the idle list triggers a refresh; one match is enough.
			for(Idle.SUBSYSTEM item : idle.mSubSystemList){
				if(item == Idle.SUBSYSTEM.options){
					flag = true;
					break;
				}
			}
			
			if(flag){
				refreshDelay();
			}
		}
	};
	
	public void refreshDelay(){
    	MpdCommonRequest.getAudioDelay(null, new ResponseCallback<AudioDelay>() {
    		@Override
    		public void onSuccess(AudioDelay data) {
    			if(isViewDestroyed()){
    				return;
    			}
    			// An invalid reply leaves the shared state and the spins as they were; errors are
    			// dropped.
    			if(data.isValid()){
    				appContext.mAudioDelay.delayfl = data.delayfl;
    				appContext.mAudioDelay.delayfr = data.delayfr;
    				appContext.mAudioDelay.delayrl = data.delayrl;
    				appContext.mAudioDelay.delayrr = data.delayrr;
    				spinFl.setValue(data.delayfl);
    				spinFr.setValue(data.delayfr);
    				spinRl.setValue(data.delayrl);
    				spinRr.setValue(data.delayrr);
    			}
    		}
    		@Override
    		public void onError(int code, String message) {
    			if(isViewDestroyed()){
    				return;
    			}
    		}
    	});
	}

	// values are in tenths, shown with one decimal place when needed
	public Spin.Formatter spinFormat = new Spin.Formatter(){

		@Override
		public String formatValue(int value) {
			// A value divisible by ten prints as a whole number, otherwise as quotient and
			// remainder joined by a dot: 30 gives "3", 25 gives "2.5".
			if((value % 10) == 0){
				return String.format("%d", value/10);
			}else{
				return String.format("%d.%d", value/10,value % 10);
			}
		}

		@Override
		public String formatValueAt(int index, int value) {
			// The index is ignored and the value is lowered by one before formatting, so a value
			// of 26 is shown as "2.5".
			return formatValue(value - 1);
		}
	};
}
