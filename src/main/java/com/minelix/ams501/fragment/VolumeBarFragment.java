/*
 * Shows a vertical volume seekbar with plus, minus and mute buttons, sends MPD volume and mute
 * requests, and keeps the controls in step with the status that MpdStatusManager delivers to
 * mStatusListener. onViewCreated registers that listener and wires the views, and onDestroyView
 * removes it. Each local change sets a lock time so that refreshFromStatus ignores status for
 * mLockDelayMs, which keeps an older poll from snapping a control back. Holding plus or minus
 * repeats the step every 100 ms through mHandler until the finger lifts, and every request resets
 * the status manager's client whether it succeeds or fails.
 */
package com.minelix.ams501.fragment;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.library.mpd.data.Status;
import com.quaronia.library_view.view.VerticalSeekbar;

import com.minelix.ams501.util.AppLog;

import java.util.HashMap;

import app.mpd.ResponseCallback;
import app.mpd.MpdCommonRequest;
import com.minelix.library.mpd.util.MpdResponse;

public class VolumeBarFragment extends BaseSupportFragment
{
	public VerticalSeekbar mVolumeSeekbar;
	public ImageView mMuteButton;
	public ViewGroup mRootView;
	public boolean mFirstLoad;
	public boolean mDragging = false;
	/**
	 * Until this time in milliseconds, refreshFromStatus leaves the seekbar alone; it is set when
	 * a drag ends and on every plus or minus step.
	 */
	public long mSeekbarLockUntil;
	public long mMuteLockUntil;
	/**
	 * Length of both locks; a step at t=5000 blocks status volume until the clock passes 6000.
	 */
	public int mLockDelayMs = 1000;
	public boolean mMute = false;
	public boolean mIsLargeScreen;
	
	/**
	 * Created with the field initializer, so it is bound to the looper of the thread that
	 * constructs the fragment, and the repeaters run there.
	 */
	public Handler mHandler = new Handler();
	
	@Override
	public void onViewCreated(View rootView)
	{
		super.onViewCreated(rootView);

		mFirstLoad = true;
		// Paired with removeStatusListener in onDestroyView so the listener never outlives the
		// views it updates.
		appContext.mMpdStatusManager.addStatusListener(mStatusListener);
		initViews(rootView);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
        // On a configuration change only orientation decides visibility; unlike initViews,
        // mInOffCarMode is not consulted here.
        mIsLargeScreen = CommonUtils.isLandscape(getActivity());
		if(mIsLargeScreen)
		{
			mRootView.setVisibility(View.VISIBLE);
		}
		else
		{
			mRootView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		appContext.mMpdStatusManager.removeStatusListener(mStatusListener);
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
		if(mFirstLoad)
		{
			mFirstLoad = false;
		}
	}

	@Override
	public String getFragmentName()
	{
		return "VolumeBarFragment";
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_volume_bar;
	}

	public MpdStatusManager.StatusListener mStatusListener = new MpdStatusManager.StatusListener()
	{
		@Override
		public void onStatusChanged(Status status)
		{
			refreshFromStatus(status);
		}

		@Override
		public void onPollStart()
		{
		}

		@Override
		public void onPollError()
		{
		}
	};

	public void initViews(View rootView)
	{
        mIsLargeScreen = CommonUtils.isLandscape(getActivity());
        
		mMuteButton = (ImageView) rootView.findViewById(R.id.btn_mute);
		
		mRootView = (ViewGroup) rootView.findViewById(R.id.root);
		if(mIsLargeScreen && !appContext.mInOffCarMode)
		{
			mRootView.setVisibility(View.VISIBLE);
		}
		else
		{
			mRootView.setVisibility(View.GONE);			
		}
		
		mVolumeSeekbar = (VerticalSeekbar) rootView.findViewById(R.id.bar_volume_vertical);
		// The seekbar label shows the raw progress step, not the converted MPD volume.
		mVolumeSeekbar.setOnTextFormat(new VerticalSeekbar.ProgressFormatter() {
			@Override
			public String formatProgress(int progress)
			{
				return String.format("%d", progress);
			}
		});
		// Progress runs from 0 to volumeMax; AudioEqFragment.toVolume and toProgress convert
		// between it and MPD volume.
		mVolumeSeekbar.setMax(GlobalConfig.volumeMax);
		mVolumeSeekbar.setOnVerticalSeekbarChangeListener(new VerticalSeekbar.OnVerticalSeekbarChangeListener(){

			@Override
			public void onProgressChanged(VerticalSeekbar seekBar, int progress, boolean fromUser)
			{
			}

			@Override
			public void onStartTrackingTouch(VerticalSeekbar seekBar)
			{
				// While this is true, refreshFromStatus does not move the thumb under the finger.
				mDragging = true;
			}

			@Override
			public void onStopTrackingTouch(VerticalSeekbar seekBar)
			{
				// The lock is set before the request goes out, so a poll that comes back right
				// after still holding the old volume cannot undo the drag.
				mSeekbarLockUntil = System.currentTimeMillis() + mLockDelayMs;
				mDragging = false;
				setVolume(seekBar.getProgress());
			}			
		});
				
		View addButton = rootView.findViewById(R.id.btn_add);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				increaseVolume();
			}
		});
		addButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				increaseVolume();		
				// Returning true consumes the long press, so the click does not fire again on
				// release; the repeater takes over after 100 ms.
				mHandler.postDelayed(mAddRepeater, 100);
				return true;
			}
		});
		addButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returns false so the click and long-click listeners still get the events; this
				// listener only stops the repeater on lift or cancel.
				if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				{
					mHandler.removeCallbacks(mAddRepeater);
				}
				return false;
			}
		});
		
		View decButton = rootView.findViewById(R.id.btn_dec);
		decButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				decreaseVolume();			
			}
		});
		decButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				decreaseVolume();		
				mHandler.postDelayed(mDecRepeater, 100);
				return true;
			}
		});
		decButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				{
					mHandler.removeCallbacks(mDecRepeater);
				}
				return false;
			}
		});
		
		mMuteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While DSP insert is active, mute is refused with a toast and mMute stays
				// unchanged.
				if(appContext.mDspInsertStatus)
				{
					showToast(appContext.getString(R.string.setting_dsp_insert) + "\n" + appContext.getString(R.string.unable_to_set_mute));
					return;
				}
				
				// The toggle is applied at once: the request carries the new value, setMute
				// updates the icon, and the lock keeps a status with the old value from flipping
				// it back.
				mMute = !mMute;
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("mute", mMute);
				MpdCommonRequest.setMute(hashMap, new ResponseCallback<MpdResponse>()
				{
					@Override
					public void onSuccess(MpdResponse response)
					{
						appContext.mMpdStatusManager.resetClient();
					}

					@Override
					public void onError(int errorCode, String errorMessage)
					{
						appContext.mMpdStatusManager.resetClient();
					}
				});
				setMute(mMute);
				mMuteLockUntil = System.currentTimeMillis() + mLockDelayMs;
			}
		});
	}

	/**
	 * Shared by the user toggle and refreshFromStatus; it swaps the icon and stores the value in
	 * mMute.
	 */
	public void setMute(boolean mute)
	{
		AppLog.log("VolumeBarFragment", "mute=" + mute);
		AppLog.log("VolumeBarFragment", "mMute=" + mMute);
		if(mute)
		{
			mMuteButton.setImageResource(R.drawable.sbtn_mute_player);
		}
		else
		{
			mMuteButton.setImageResource(R.drawable.sbtn_unmute_player);
		}
		mMute = mute;
	}

	// Status updates are ignored for a short time after a local change so the UI does not jump back.
	public final void refreshFromStatus(Status status)
	{
		// A null status changes nothing.
		if(status == null)
		{
			return;
		}
		
		if(mMute != status.mute)
		{
			// The server's mute value is adopted only when it differs and the mute lock has
			// expired.
			if(System.currentTimeMillis() > mMuteLockUntil)
			{
				setMute(status.mute);
			}
		}
		if(mVolumeSeekbar != null)
		{
			if(mDragging == false)
			{
				if(System.currentTimeMillis() > mSeekbarLockUntil)
				{
					// Converts MPD volume back to a progress step; skipped while dragging or while
					// a local change is still locked.
					mVolumeSeekbar.setProgress(AudioEqFragment.toProgress(status.volume));
				}
			}
			else
			{
				AppLog.log("VolumeBarFragment", "mDargingVolume");
			}
			
			// The enabled state is refreshed on every status, whatever the locks say.
			mVolumeSeekbar.setEnabled(appContext.isMpdSystemVolumeRegulateEnabled());
		}
	}

	public Runnable mDecRepeater = new Runnable()
	{
		@Override
		public void run()
		{
			decreaseVolume();
			// Reposts itself every 100 ms until removeCallbacks runs; at 0 or at the maximum each
			// run changes nothing but keeps rescheduling.
			mHandler.postDelayed(this, 100);
		}
	};

	public Runnable mAddRepeater = new Runnable()
	{
		@Override
		public void run()
		{
			increaseVolume();
			mHandler.postDelayed(this, 100);
		}
	};
	
	public void increaseVolume()
	{
		// The lock is renewed even when the bar is already at the top and nothing is sent.
		mSeekbarLockUntil = System.currentTimeMillis() + mLockDelayMs;

		int progress = mVolumeSeekbar.getProgress();
		progress++;
		// Stops at getMax(), which is GlobalConfig.volumeMax. At the top no request is sent, but
		// the status lock above is still renewed.
		if(progress <= mVolumeSeekbar.getMax())
		{
			mVolumeSeekbar.setProgress(progress);
		}
		else
		{
			return;
		}
		
		setVolume(progress);
	}

	public void decreaseVolume()
	{
		mSeekbarLockUntil = System.currentTimeMillis() + mLockDelayMs;

		int progress = mVolumeSeekbar.getProgress();
		// At 0 the method returns without a request, so the bar never goes negative.
		if(progress > 0)
		{
			progress--;
			mVolumeSeekbar.setProgress(progress);
		}
		else
		{
			return;
		}
		
		setVolume(progress);

	}
	
	public void setVolume(int progress)
	{
		// Three checks in order: DSP insert (with a toast), line-in play, then disabled volume
		// regulation; any of them drops the request, while the seekbar keeps the local value the
		// caller already set.
		if(appContext.mDspInsertStatus)
		{
			AppLog.log("VolumeBarFragment", "warning:dsp insert ,ignore volume key");
			appContext.toast(appContext.getString(R.string.setting_dsp_insert) + "\n" + appContext.getString(R.string.unable_to_adjust_volume));
			return;
		}
		
	    if(appContext.mLineinPlay)
	    {
			AppLog.log("VolumeBarFragment", "warning:linein ,ignore volume seekbar");
	    	return;
	    }

	    if(!appContext.isMpdSystemVolumeRegulateEnabled())
	    {
			AppLog.log("VolumeBarFragment", "warning:regulate diable ,ignore volume seekbar");
	    	return;
	    }
	    
		// This time, 1500 ms ahead, is stored only when a request is actually about to be sent.
		appContext.mTimeEnablePopupVolumeDialog = 1500 + System.currentTimeMillis();
		
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("volume", AudioEqFragment.toVolume(progress));
		MpdCommonRequest.setVolume(hashMap, new ResponseCallback<MpdResponse>()
		{
			@Override
			public void onSuccess(MpdResponse response)
			{
				// Reset on both success and error, so the next poll starts with a fresh client.
				appContext.mMpdStatusManager.resetClient();
			}

			@Override
			public void onError(int errorCode, String errorMessage)
			{
				appContext.mMpdStatusManager.resetClient();
			}
		});

	}
	
}
