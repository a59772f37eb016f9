/*
 * Shows a two-axis balance control for the MPD audio output and keeps it in step with the server.
 * The first onResume after the view is created, a configuration change, and each idle event naming
 * the options subsystem all call refreshBalance. refreshBalance copies a valid server reply into
 * the shared appContext.mAudioBalance and into the Balance view. User edits flow the other way:
 * releasing the control or pressing reset writes the shared state first and then sends
 * setBalanceValue. A failed send shows the message and reads the server value again, and every
 * callback returns early once the view is destroyed.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.toast.ToastHelper;
import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.ams501.R;
import com.minelix.ams501.util.MpdIdleWatcher;
import com.minelix.library.mpd.data.AudioBalance;
import com.minelix.library.mpd.data.Idle;
import com.quaronia.library_view.view.Balance;

import java.util.HashMap;

import com.minelix.library.mpd.util.MpdResponse;

public class AudioBalanceFragment extends BaseSupportFragment{

	public Balance balanceView;
    
	public AudioBalanceFragment() {
		super();
	}

	@Override
	public String getFragmentName() {
		return "AudioBalanceFragment";
	}

	@Override
	public int getLayoutId(){
		return R.layout.fragment_audio_balance;
	}
	
	@Override
	public void onViewCreated( View view) {
		super.onViewCreated(view);
		// Consumed by the first onResume, so the server is queried once per created view rather
		// than on every resume.
		needsRefresh = true;

		new ToastHelper(getActivity());
		initViews(view);
		
		// Paired with removeListener in onDestroyView, so idle events only reach this fragment
		// while its views exist.
		appContext.mMpdIdleManager.addListener(idleListener);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Replaces the children of the existing root with a layout inflated for the new
	    // configuration instead of recreating the fragment. The fresh views hold defaults, so
	    // listeners are bound again and the balance is fetched again. getView() must return a
	    // ViewGroup for this cast.
	    ViewGroup parent = (ViewGroup) getView();
	    parent.removeAllViews();
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    View newView = inflater.inflate(getLayoutId(), parent, false);
	    parent.addView(newView);
	    initViews(newView);
	    refreshBalance();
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

	public boolean needsRefresh;	// refresh once after the view is created
	@Override
	public void onResume() {
		super.onResume();
		
		if(needsRefresh){
			needsRefresh = false;
			refreshBalance();
		}
	}
	
	
	public void initViews(View view){
		balanceView = (Balance)view.findViewById(R.id.balance);
		balanceView.setOnBalanceChangeListener(new Balance.OnBalanceChangeListener() {
			
			@Override
			public void onTouchReleased(final Balance v) {
				// Only the release sends a request; the press and change callbacks are empty, so
				// one drag gesture produces one request.
				appContext.mAudioBalance.balancex = v.getBalanceX();
				appContext.mAudioBalance.balancey = v.getBalanceY();
				HashMap<String,Object> args = new HashMap<>();
				args.put("balancex", v.getBalanceX());
				args.put("balancey", v.getBalanceY());
				MpdCommonRequest.setBalanceValue(args, new ResponseCallback<MpdResponse>(){

					@Override
					public void onError(int code, String message) {
						if(isViewDestroyed()) return;
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						// Reads the server value again so the control stops showing a position the
						// server rejected.
						refreshBalance();
					}

					@Override
					public void onSuccess(MpdResponse data) {
						if(isViewDestroyed()) return;
					}
				});
			}
			
			@Override
			public void onTouchPressed(Balance v) {
				
			}
			
			@Override
			public void onBalanceChanged(Balance v, int balancex, int balancey,
					boolean flag) {
				
			}
		});
		
		view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shared state and view are set to 0,0 before the request is answered, so the
				// control shows the centre while the send is in flight.
				appContext.mAudioBalance.balancex = 0;
				appContext.mAudioBalance.balancey = 0;
				
				balanceView.setBalanceX(0);
				balanceView.setBalanceY(0);
				HashMap<String,Object> args = new HashMap<>();
				args.put("balancex", 0);
				args.put("balancey", 0);
				MpdCommonRequest.setBalanceValue(args, new ResponseCallback<MpdResponse>() {
					
					@Override
					public void onSuccess(MpdResponse data) {
						if (isViewDestroyed()) return;
					}
					
					@Override
					public void onError(int code, String message) {
						if (isViewDestroyed()) return;
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						refreshBalance();
					}
				});
			}
		});
	}

	public MpdIdleWatcher.MpdIdleListener idleListener = new MpdIdleWatcher.MpdIdleListener() {
		
		@Override
		public void onIdle(Idle idle) {
			boolean flag  = false;
			// Any options entry in the reported list triggers one refresh; other subsystems are
			// ignored.
			for(Idle.SUBSYSTEM item : idle.mSubSystemList){
				if(item == Idle.SUBSYSTEM.options){
					flag = true;
					break;
				}
			}
			
			if(flag){
				refreshBalance();
			}
		}
	};
	
	public void refreshBalance(){
    	MpdCommonRequest.getAudioBalance(null, new ResponseCallback<AudioBalance>() {
    		@Override
    		public void onSuccess(AudioBalance data) {
    			if(isViewDestroyed()){
    				return;
    			}
    			// An invalid reply leaves both the shared state and the view unchanged, as does an
    			// error.
    			if(data.isValid()){
    				appContext.mAudioBalance.balancex = data.balancex;
    				appContext.mAudioBalance.balancey = data.balancey;
    				balanceView.setBalanceX(data.balancex);
    				balanceView.setBalanceY(data.balancey);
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

}
