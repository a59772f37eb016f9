/*
 * Gives a screen of eight buttons that each send one request through the audio SDK's static
 * CommonRequest methods and write the response or error to AppLog. The buttons cover track, radio
 * and album searches, loading an album's tracks, posting one track play record and one live play
 * record, and fetching a radio's program list; the eighth has an empty handler. Results are only
 * logged, and nothing on screen changes. The helper methods build a String parameter map, leave
 * out optional parameters that are null, and pass an anonymous IDataCallBack.
 */
package com.minelix.ams501.fragment;

import android.view.View;

import com.minelix.ams501.R;
import com.ximalaya.ting.android.opensdk.model.PostResponse;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.live.program.ProgramList;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import com.minelix.ams501.util.AppLog;

import app.hifi.api.ResultCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XmTestFragment extends BaseSupportFragment {
	/**
	 * Set true when the buttons are wired and cleared on the next onResume; nothing else in this
	 * class reads it.
	 */
	public boolean initialized;
	
	@Override
	public String getFragmentName() {
		return "XmTestFragment";
	}
	@Override
	public int getLayoutId() {
		return R.layout.fragment_xm_test;
	}
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		
		initButtons(view);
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
		if(initialized){
			initialized = false;
		}
	}
	
	public void initButtons(View view){
		initialized = true;
		
		View btn1 = view.findViewById(R.id.btn_1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searches tracks with a fixed query on page 1 and no category filter.
				searchTracks("老虎","1",null);
			}
		});
		
		View btn2 = view.findViewById(R.id.btn_2);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searches radios with a fixed query on page 1.
				searchRadios("山西","1");
			}
		});
		
		View btn3 = view.findViewById(R.id.btn_3);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Album search with no page or category, so the map carries only q.
				searchAlbums("电子",null,null);
			}
		});
		
		View btn4 = view.findViewById(R.id.btn_4);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the page held in the page field for a fixed album id.
				loadTracks(269472);
			}
		});
		
		View btn5 = view.findViewById(R.id.btn_5);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Configures the shared instance returned by getInstanse before posting. The live
		    	// record handler below repeats the same setup.
		    	CommonRequest reporter = CommonRequest.getInstanse();
		    	reporter.setAppSecret("YOUR_APP_SECRET");
		    	reporter.setPackageName(getActivity().getPackageName());
		    	reporter.setClientOsType("2");
		    	reporter.setDeviceName(appContext.mDeviceInfo2.devicename);
		    	String version = CommonRequest.getInstanse().getSdkVersion();

		    	HashMap<String, String> map = new HashMap<String, String>();
		    	map.put("track_id","1");
		    	map.put("duration", "10");
		    	map.put("played_secs", "10");
		    	Date date = new Date();
		    	// started_at is the current time in milliseconds since the epoch, as Date.getTime
		    	// returns it, written as a decimal string.
		    	long unixTime = date.getTime();
		    	map.put("started_at", "" + unixTime);
		    	// The track record uses fixed ids, with a 10 second duration and 10 seconds
		    	// played.
		    	map.put("play_type", "0");
		    	CommonRequest.postTrackSingleRecord(map, new IDataCallBack<PostResponse>(){

					@Override
					public void onSuccess(PostResponse result) {
						AppLog.log("XmTestFragment", "result="+result);
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						AppLog.log("XmTestFragment", "errorCode = " + errorCode + " errorMsg = " + errorMsg);
					}
		    	});
			}
		});
		
		View btn6 = view.findViewById(R.id.btn_6);
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	CommonRequest reporter = CommonRequest.getInstanse();
		    	reporter.setAppSecret("YOUR_APP_SECRET");
		    	reporter.setPackageName(getActivity().getPackageName());
		    	reporter.setClientOsType("2");
		    	reporter.setDeviceName(appContext.mDeviceInfo2.devicename);
		    	String version = CommonRequest.getInstanse().getSdkVersion();

		    	HashMap<String, String> map = new HashMap<String, String>();
		    	map.put("radio_id", "1");
		    	map.put("program_schedule_id", "1");
		    	map.put("program_id", "1");
		    	map.put("duration", "10");
		    	map.put("played_secs", "10");
		    	Date date = new Date();
		    	long unixTime = date.getTime();
		    	map.put("started_at", "" + unixTime);
		    	// The live record carries radio, schedule and program ids instead of a track id,
		    	// and has no play_type. Errors are not logged here.
		    	CommonRequest.postLiveSingleRecord(map, new IDataCallBack<PostResponse>(){
					@Override
					public void onSuccess(PostResponse result) {
						AppLog.log("XmTestFragment", "result="+result);
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
					}
		    	});
			}
		});
		
		View btn7 = view.findViewById(R.id.btn_7);
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		        HashMap<String,String> map = new HashMap<String,String>();
		        map.put("radio_id","792");
		        // Fetches the program list of a fixed radio id; only success is logged.
		        CommonRequest.getProgram(map, new IDataCallBack<ProgramList>() {
					
					@Override
					public void onSuccess(ProgramList object) {
						AppLog.log("XmTestFragment", "result="+object);
					}
					
					@Override
					public void onError(int code, String message) {
						
					}
		        });
            }
		});
		
		View btn8 = view.findViewById(R.id.btn_8);
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

            }
		});
	}
	
	/**
	 * Guards loadTracks so that a second call while a request is outstanding returns at once; both
	 * callbacks clear it.
	 */
	public boolean loadingTracks = false;
	/**
	 * Page number sent by loadTracks; it starts at 1 and is a public field.
	 */
	public int page = 1;
    public void loadTracks(final int albumId){
        if (loadingTracks) {
            return;
        }

        loadingTracks = true;

        final Map<String,String> map =  new HashMap<String,String>();
        // album_id and page are sent as decimal strings. For album 5 on page 1 the map holds
        // album_id=5, sort=asc, page=1.
        map.put("album_id", "" + albumId);
        map.put("sort", "asc");
        map.put("page", "" + page);
        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
            //when request be successfully
            @Override
            public void onSuccess(TrackList object) {
                
                AppLog.log("XmTestFragment", "getRadios ok,object="+object);
                
                
                // Tracks are logged only when both the result and its track list are non-null.
                if (object != null && object.getTracks() != null) {
                	
                    AppLog.log("XmTestFragment", "getRadios ok,object.getTracks()="+object.getTracks());
                    
                }
                // Cleared in onSuccess and onError alike. If neither callback runs, every later
                // call keeps returning early.
                loadingTracks = false;
            }

            //when an error occurs
            @Override
            public void onError(int code, String message) {
                AppLog.log("XmTestFragment", "getRadios error,code="+code+",message="+message);
                
                loadingTracks = false;
            }
        });
    }
	
	public void searchTracks(String query,String page,String category_id) {
        Map<String,String> map =  new HashMap<String,String>();
        // A null query returns before any request is sent; the map created above is discarded.
        if(query == null) return;
        map.put("q",query);

        // Optional parameters are added only when non-null, so searchTracks(q, null, null) sends
        // just q.
        if(page != null) {
        	map.put("page",page);
        }

        if (category_id != null) {
        	map.put("category_id",category_id);
        }
        CommonRequest.getSearchedTracks(map,new IDataCallBack<SearchTrackList>() {
            @Override
            public void onSuccess(SearchTrackList object) {
            	
            	AppLog.log("XmTestFragment", "searchTrackList = " + object);
            }
            @Override
            public void onError(int errorcode,String message) {
            	
            	AppLog.log("XmTestFragment", "errorcode = " + errorcode + " message = " + message);
            }
        });
    }
	
	public void searchAlbums(String query,String page,String category_id){
        Map<String,String> map =  new HashMap<String,String>();
        // Same rules as searchTracks: a null query sends nothing, and a null page or category is
        // left out.
        if(query == null) return;
        map.put("q",query);
        if(page != null)
        	map.put("page",page);
        if (category_id != null){
        	map.put("category_id",category_id);
        }
        CommonRequest.getSearchedAlbums(map,new IDataCallBack<SearchAlbumList>() {
            @Override
            public void onSuccess(SearchAlbumList object) {
            	
            	AppLog.log("XmTestFragment","searchalbumList = " + object);
            }
            @Override
            public void onError(int errorcode,String message) {
            	
            	AppLog.log("XmTestFragment", "errorcode = " + errorcode + " message = " + message);
            }
        });
    }
	
	public void searchRadios(String query,String page){
        Map<String,String> map =  new HashMap<String,String>();
        // Unlike the track and album searches, a null query is not rejected. The request goes out
        // with whichever parameters are non-null, possibly an empty map.
        if(page != null) map.put("page",page);
        if (query != null) map.put("q", query);
        CommonRequest.getSearchedRadios(map,new IDataCallBack<RadioList>() {
            @Override
            public void onSuccess(RadioList object) {
            	
            	AppLog.log("XmTestFragment", "radios = " + object);
            }
            // Errors from the radio search are not logged.
            @Override
            public void onError(int errorcode,String message) {
            	
            }
        });
    }
}
