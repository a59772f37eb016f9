/*
 * Runs a compact now-playing bar: it shows the title, an artist/album subtitle, the cover and
 * playback progress, and sends play/pause, next and mute requests through MpdCommonRequest.
 * onViewCreated registers an MPD status listener and a current-song listener before binding views,
 * and onDestroyView removes both. Button handlers change their icon before the reply arrives and
 * set suppressStatusUntil, so polled status does not flip the icon back during that window. Play
 * and next share appContext.mTimeOperatePlay as a busy window that either response clears. Off-car
 * mode makes every click handler show a warning toast and hides the bar.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CurrentSongManager;
import com.minelix.ams501.util.MediaUrl;
import com.minelix.ams501.util.MpdStatusManager;
import com.minelix.ams501.util.PlaybackSwitchGuard;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.Status;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import com.minelix.library.util.ValueRunnable;

import com.minelix.library.mpd.util.MpdResponse;

import java.util.HashMap;

public class BottomBarFragment extends BaseSupportFragment {
	public TextView trackText;
	public TextView artistText;
	public ImageView coverView;
	public ImageButton playButton;
	public ImageButton muteButton;
	public ProgressBar playProgress;
	public View bottomBar;
	/**
	 * Last visibility passed to setBottomBarVisible; bindViews reapplies it after binding, and
	 * off-car mode forces it to false.
	 */
	public boolean savedVisible = true;
	public String artist, album;
	/**
	 * When above zero, onStatusChanged shows this as progress instead of the polled elapsed time
	 * and leaves the play icon alone; this class itself never changes it.
	 */
	public int seekPosition = 0;
	/**
	 * Wall-clock millis until which polled status may not overwrite the play and mute icons; a tap
	 * at 5000 with suppressDelay 1000 ignores status icon updates until after 6000.
	 */
	public long suppressStatusUntil;
	public int suppressDelay = 1000;
	/**
	 * Song last reported by the song listener; cover callbacks compare against it by reference to
	 * drop results for an earlier song.
	 */
	public Song currentSong = null;

	public static void refreshSong(BottomBarFragment fragment, Song song) {
		fragment.updateTrackInfo(song);
	}

	@Override
	public String getFragmentName() {
		return "BottomBarFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_bottom_bar;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		new ToastHelper(getActivity(), uiHandler);
		// Both registrations are undone in onDestroyView.
		appContext.mMpdStatusManager.addStatusListener(statusListener);
		appContext.mCurrentSongManager.addListener(songListener);
		bindViews(view);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Captured before the next call, because setBottomBarVisible(true) overwrites the field.
		boolean savedVisible = this.savedVisible ; 
		setBottomBarVisible(true);
		ViewGroup parent = (ViewGroup) getView();//view for this fragment
		 parent.removeAllViews();//release views of this fragment
		 LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View childView =inflater.inflate(getLayoutId(), parent, false);
		 parent.addView(childView);//create and add views for this fragment
		 bindViews(childView);
		// Removing before adding keeps the song listener from being registered twice.
		appContext.mCurrentSongManager.removeListener(songListener);
		appContext.mCurrentSongManager.addListener(songListener);
		// Restores the captured visibility on the newly bound bottomBar.
		setBottomBarVisible(savedVisible);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		appContext.mMpdStatusManager.removeStatusListener(statusListener);
		appContext.mCurrentSongManager.removeListener(songListener);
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

	/**
	 * Looks up every view and attaches all click handlers; it also runs again after a
	 * configuration change, with a freshly inflated view.
	 */
	public void bindViews(View mainView) {
		initialized = true;
		bottomBar = mainView.findViewById(R.id.parent_bottom_bar);
		trackText = (TextView) mainView.findViewById(R.id.text_track);
		// setTrackTitle and refreshSubtitle skip text equal to these caches, so they are cleared;
		// otherwise new TextViews would stay empty until the text changed.
		lastTitle = null;
		artistText = (TextView) mainView.findViewById(R.id.text_artist);
		lastSubtitle = null;
		coverView = (ImageView) mainView.findViewById(R.id.img_cover);
		playProgress = (ProgressBar) mainView.findViewById(R.id.bar_playtime);
		bottomBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(appContext.mInOffCarMode){
					showToast(getResources().getString(R.string.off_car_mode_warning));
					return;
				}
				PlayerFragment bottomFragment = new PlayerFragment();
				getMainController().pushFragment(bottomFragment);
			}
		});
		mainView.findViewById(R.id.btn_playlist).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(appContext.mInOffCarMode){
							showToast(getResources().getString(R.string.off_car_mode_warning));
							return;
						}
						QueueListFragment fragment = new QueueListFragment();
						getMainController().pushFragment(fragment);
					}
				});
		playButton = (ImageButton) mainView.findViewById(R.id.btn_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(appContext.mInOffCarMode){
					showToast(getResources().getString(R.string.off_car_mode_warning));
					return;
				}
				// The line-in flag is read at tap time; when true, togglePlayback sends play
				// whatever the current state is.
				boolean playOff = appContext.mLineinPlay;
				PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
				guard.setFragmentManager(getFragmentManager());
				guard.runGuardedWithDelay(new ValueRunnable(Boolean.valueOf(playOff)) {
                    @Override
                    public void run() {
                        boolean playPlay = (Boolean) value;
                        togglePlayback(playPlay);
                    }
                },
                        300);
			}
		});
		muteButton = (ImageButton) mainView.findViewById(R.id.btn_mute);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (appContext.mDspInsertStatus) {
					showToast(appContext.getString(R.string.setting_dsp_insert) + "\n"
							+ appContext.getString(R.string.unable_to_set_dsp_mode));
					return;
				}
				if(appContext.mInOffCarMode){
					showToast(getResources().getString(R.string.off_car_mode_warning));
					return;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Requests the opposite of the last polled mute state: a polled mute of false
				// sends mute=true.
				map.put("mute",
						!appContext.statusFromManager.mute);
				MpdCommonRequest.setMute(map, new ResponseCallback<MpdResponse>() {                  
                    @Override
                    public void onSuccess(MpdResponse mpdResponse) {
                    	// Neither callback uses the result; once suppression ends, later status
                    	// polls correct the icon.
                    	isViewDestroyed();
                    }
                    @Override
                    public void onError(int responseCode, String msg) {
                    	isViewDestroyed();
                    }
                });
				// The icon flips before the reply; the suppression window keeps a poll taken
				// before the device applied the change from reverting it.
				updateMuteIcon(!appContext.statusFromManager.mute);
				suppressStatusUntil = System.currentTimeMillis() + suppressDelay;
			}
		});
		mainView.findViewById(R.id.btn_next).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appContext.mInOffCarMode) {
							showToast(getResources().getString(R.string.off_car_mode_warning));
							return;
						}
						PlaybackSwitchGuard guard = new PlaybackSwitchGuard(getActivity());
						guard.setFragmentManager(getFragmentManager());
						guard.setEnabled(false);
						guard.runGuardedWithDelay(new ValueRunnable() {
							@Override
							public void run() {
								playNext();
							}
						}, 300);
					}
				});
		// Visibility is applied through the handler queue; posted Runnables run even though
		// handleMessage has no cases.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				setBottomBarVisible(savedVisible);
			}
		});
	}

	/**
	 * Refuses with a busy toast while the shared busy window is open; otherwise sends next and
	 * opens a window of TIMEOUT_OPERATE_PLAY ms, which either response resets to 0.
	 */
	public void playNext() {
		if (System.currentTimeMillis() < appContext.mTimeOperatePlay) {
			showToast(appContext.getString(R.string.busy));
			return;
		}
		MpdCommonRequest.next(null, new ResponseCallback<MpdResponse>() {
			@Override
			public void onSuccess(MpdResponse mpdResponse) {
				appContext.mTimeOperatePlay = 0;
				isViewDestroyed();
			}

			@Override
			public void onError(int responseCode, String msg) {
				appContext.mTimeOperatePlay = 0;
				isViewDestroyed();
			}
		});
		appContext.mTimeOperatePlay = System.currentTimeMillis()
				+ appContext.TIMEOUT_OPERATE_PLAY;
	}



	/**
	 * Sends play when forced or when paused or stopped, and sends pause when playing. Example:
	 * state PLAY with playPlay false sends pause and shows the play image. For any other state no
	 * request is sent, yet the busy window and icon suppression still open.
	 */
	public void togglePlayback(boolean playPlay) {
		if (System.currentTimeMillis() < appContext.mTimeOperatePlay) {
			showToast(appContext.getString(R.string.busy));
			return;
		}
		if (playPlay
				|| appContext.statusFromManager.getPlayState() == Status.PlayState.MPD_STATE_PAUSE
				|| appContext.statusFromManager.getPlayState() == Status.PlayState.MPD_STATE_STOP) {
			MpdCommonRequest.play(null, new ResponseCallback<MpdResponse>() {
				@Override
				public void onSuccess(MpdResponse mpdResponse) {
					appContext.mTimeOperatePlay = 0;
					isViewDestroyed();
				}

				@Override
				public void onError(int responseCode, String msg) {
					appContext.mTimeOperatePlay = 0;
					isViewDestroyed();
				}
			});
			updatePlayIcon(Status.PlayState.MPD_STATE_PLAY);
		} else if (appContext.statusFromManager.getPlayState() == Status.PlayState.MPD_STATE_PLAY) {
			MpdCommonRequest.pause(null, new ResponseCallback<MpdResponse>() {
				@Override
				public void onSuccess(MpdResponse mpdResponse) {
					appContext.mTimeOperatePlay = 0;
					isViewDestroyed();
				}

				@Override
				public void onError(int responseCode, String msg) {
					appContext.mTimeOperatePlay = 0;
					isViewDestroyed();
				}
			});
			updatePlayIcon(Status.PlayState.MPD_STATE_PAUSE);
		}
		// Opened after the request is issued; a response sets it to 0, and otherwise it lapses
		// after TIMEOUT_OPERATE_PLAY ms.
		appContext.mTimeOperatePlay = System.currentTimeMillis()
				+ appContext.TIMEOUT_OPERATE_PLAY;
		suppressStatusUntil = System.currentTimeMillis() + suppressDelay;
	}



	/**
	 * Only status changes are acted on; poll start and poll error are ignored.
	 */
	public MpdStatusManager.StatusListener statusListener = new MpdStatusManager.StatusListener() {
		@Override
		public void onPollStart() {
		}

		@Override
		public void onPollError() {
		}

		@Override
		public void onStatusChanged(Status status) {
			BottomBarFragment.this.onStatusChanged(status);
		}
	};

	public CurrentSongManager.CurrentSongListener songListener = new CurrentSongManager.CurrentSongListener() {
		@Override
		public void onSongChanged(Song song) {
			if (song != null) {
				refreshSong(BottomBarFragment.this, song);
				currentSong = song;
				// media of type 9 has no play button
				if (MediaUrl.parse(song.file).type == 9) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}

			} else {
				// A null song clears the title and subtitle and puts back the placeholder cover.
				currentSong = null;

				refreshSong(BottomBarFragment.this, null);
				setCoverBitmap(null);
			}
		}

		@Override
		public void onCoverLoaded(Song song, Bitmap bitmap) {
			// A reference check, so a cover loaded for a song that has since been replaced is
			// dropped.
			if (currentSong != song) {
				return;
			}
			// Scaled to a square of remote_small_icon_size pixels without filtering; a null bitmap
			// falls through to the placeholder.
			int iconSize = getResources().getDimensionPixelSize(R.dimen.remote_small_icon_size);
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
			}
			setCoverBitmap(bitmap);
		}

		@Override
		public void onCoverNotFound(Song song) {
			if (currentSong != song) {
				return;
			}
			setCoverBitmap(null);
		}

		@Override
		public void onStatusChanged(Status status) {
		}
	};

	/**
	 * Drops every message once the view is destroyed and handles no message codes itself.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(viewDestroyed){
			    return;
            }
			switch (msg.what) {

			}
		}
	};

	/**
	 * Sets the progress range to totalTime, or to twice the elapsed time when totalTime is 0:
	 * elapsed 40 gives max 80, so the bar sits half full. Stop or any other state zeroes both
	 * progress values.
	 */
	public void onStatusChanged(Status status) {
		if (status.getPlayState() == Status.PlayState.MPD_STATE_PLAY) {

		} else if (status.getPlayState() == Status.PlayState.MPD_STATE_PAUSE) {

		}
		if (status.getPlayState() == Status.PlayState.MPD_STATE_PLAY
				|| status.getPlayState() == Status.PlayState.MPD_STATE_PAUSE) {
			if (status.totalTime == 0) {
				playProgress.setMax(status.elapsedTime * 2);
			} else {
				playProgress.setMax(status.totalTime);
			}
			if(seekPosition > 0){
				playProgress.setProgress(seekPosition);
			}else{
				playProgress.setProgress(status.elapsedTime);
			}
		} else {
			playProgress.setProgress(0);
			playProgress.setSecondaryProgress(0);
		}
		// Icons follow the poll only after the suppression window has passed, and the play icon
		// only when no seek position is set.
		if(seekPosition == 0){
			if(System.currentTimeMillis() > suppressStatusUntil)
				updatePlayIcon(status.getPlayState());
		}
		if(System.currentTimeMillis() > suppressStatusUntil)
			updateMuteIcon(status.mute);
	}

	/**
	 * Off-car mode ignores the argument, hides the bar and records false, so a later restore of
	 * savedVisible keeps it hidden.
	 */
	public void setBottomBarVisible(boolean visible) {
		if(appContext.mInOffCarMode){
			savedVisible = false;
			bottomBar.setVisibility(View.GONE);
			return;
		}
		// Logs the previous value, before it is overwritten.
		AppLog.debug("BottomBarFragment", "mSavedBottomBarVisible="+savedVisible);
		savedVisible = visible;
		bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public String lastTitle = null;
	public String lastSubtitle = null;

	/**
	 * setArtist and setAlbum each rebuild the subtitle, so it is rebuilt twice per call; the title
	 * is set last.
	 */
	public final void updateTrackInfo(Song song) {
		String title = null;
		if (song == null) {
			title = null;
			setArtist(null);
			setAlbum(null);
		} else {
			setArtist(song.artist);
			setAlbum(song.album);
			title = song.getTitle();
		}
		setTrackTitle(title);
	}

	public void setTrackTitle(String text) {
		if (!StringUtils.isEqual(text, lastTitle)) {
			trackText.setText(text);
			lastTitle = text;
		}
	}

	public void setCoverBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			coverView.setImageBitmap(bitmap);
		} else {
			coverView.setImageResource(R.drawable.icon_music);
		}
	}

	public void setArtist(String artist) {
		this.artist = artist;
		refreshSubtitle();
	}

	public void setAlbum(String album) {
		this.album = album;
		refreshSubtitle();
	}

	/**
	 * Builds the artist, a space and the middle_dot string, then the album. For example, artist
	 * "Band" with no album gives "Band " followed by the dot string, and both null give an empty
	 * string. setText runs only when the result differs from lastSubtitle.
	 */
	public void refreshSubtitle() {
		String subtitle = "";
		if (artist != null) {
			subtitle += artist + " ";
			subtitle += getResources().getString(R.string.middle_dot);
		}
		if (album != null) {
			subtitle += album;
		}
		if (!StringUtils.isEqual(subtitle, lastSubtitle)) {
			artistText.setText(subtitle);
			lastSubtitle = subtitle;
		}
	}

	public void updateMuteIcon(boolean mute) {
		if (mute) {
			muteButton.setImageResource(R.drawable.sbtn_mute);
		} else {
			muteButton.setImageResource(R.drawable.sbtn_unmute);
		}
	}

	/**
	 * States other than play, pause and stop leave the icon as it is.
	 */
	public void updatePlayIcon(Status.PlayState state) {
		if (state == Status.PlayState.MPD_STATE_PLAY) {
			playButton.setImageResource(R.drawable.sbtn_pause);
		} else if (state == Status.PlayState.MPD_STATE_PAUSE || state == Status.PlayState.MPD_STATE_STOP) {
			playButton.setImageResource(R.drawable.sbtn_play);
		}
	}
}
