/*
 * Test screen whose buttons run single Xiami and artist-update actions. onViewCreated sets up
 * XiamiCommonRequest and takes the artist update manager before bindButtons wires the buttons. The
 * first four buttons each send an artist wordbook request with a fixed type, page and limit. Each
 * one logs the total, every artist with an index and the index of the last artist with at least
 * 1000 likes. The fifth and sixth buttons change and log limit, the seventh starts an artist
 * update, and the eighth opens the collection tags screen.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.R;
import com.minelix.ams501.util.XiamiArtistUpdateManager;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.data.Artist;
import com.minelix.ams501.xiami.data.ArtistList;
import com.minelix.library.mpd.MpdCommonRequest;

import java.util.HashMap;

public class XiamiTestFragment extends BaseSupportFragment {
    /**
     * Set to true when the buttons are bound and cleared on the next onResume.
     */
    private boolean initialized;
    private boolean active = false;
    /**
     * Shared instance taken from appContext in onViewCreated; button 7 starts an update through
     * it.
     */
    XiamiArtistUpdateManager artistUpdateManager;
    @Override
    public String getFragmentName() {
        return "XiamiTestFragment";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(intent.getAction())) {
            intent.getIntExtra("CMD", 0);
        }
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // XiamiCommonRequest is set up with the activity and two credential strings before any
        // button can send a request.
        XiamiCommonRequest.getInstance().init(getActivity(), "YOUR_APP_KEY", "YOUR_APP_SECRET");
        MpdCommonRequest.getInstance();
        artistUpdateManager=appContext.mXiamiArtistUpdateManager;
        bindButtons(view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_test;
    }

    /**
     * Starts at 20 and is changed only by buttons 5 and 6, which log the new value.
     */
    int limit=20;

    protected void bindButtons(View v) {
        initialized = true;

        // Asks for page 1 of type chinese_B with a limit of 100000.
        v.findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> condition = new HashMap<String, Object>();
                condition.put("type", "chinese_B");
                condition.put("page", 1);
                condition.put("limit",100000);
                XiamiCommonRequest.getArtistWordbook(condition, new IXiamiDataCallback<ArtistList>() {
                    @Override
                    public void onSuccess(ArtistList artistList) {
                        AppLog.debug("XiamiTestFragment", "artistList.getTotal()="+artistList.getTotal());
                        int i=0;
                        // Logs every artist as [index] artist, starting at 0, so the log lines up
                        // with positions in getArtists().
                        for (Artist artist : artistList.getArtists()) {
                            AppLog.debug("XiamiTestFragment", "["+i+"]"+artist+"\n");
                            i++;
                        }
                        AppLog.debug("XiamiTestFragment", "end--------------------");
                        // Scans from the end so the logged index is the last artist with at least
                        // 1000 likes. For example, likes of 2000, 900, 1500 and 10 log index 2.
                        // Nothing is logged if none qualify.
                        for (int j=artistList.getArtists().size()-1;j>=0;j--) {
                            if (artistList.getArtists().get(j).getCountLikes()>=1000) {
                                AppLog.debug("XiamiTestFragment", "1000 likes i="+j);
                                break;
                            }

                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.debug("XiamiTestFragment", "errorCode="+errorCode+",message="+message);
                    }
                });
            }
        });

        // Same flow as button 1, but for type chinese_F.
        v.findViewById(R.id.btn_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> condition = new HashMap<String, Object>();
                condition.put("type", "chinese_F");
                condition.put("page", 1);
                condition.put("limit",100000);
                XiamiCommonRequest.getArtistWordbook(condition, new IXiamiDataCallback<ArtistList>() {
                    @Override
                    public void onSuccess(ArtistList artistList) {
                        AppLog.debug("XiamiTestFragment", "artistList.getTotal()="+artistList.getTotal());
                        int i=0;
                        for (Artist artist : artistList.getArtists()) {
                            AppLog.debug("XiamiTestFragment", "["+i+"]"+artist+"\n");
                            i++;
                        }
                        AppLog.debug("XiamiTestFragment", "end--------------------");
                        for (int j=artistList.getArtists().size()-1;j>=0;j--) {
                            if (artistList.getArtists().get(j).getCountLikes()>=1000) {
                                AppLog.debug("XiamiTestFragment", "1000 likes i="+j);
                                break;
                            }

                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.debug("XiamiTestFragment", "errorCode="+errorCode+",message="+message);
                    }
                });
            }
        });
        // Same flow for type chinese_M, with 3000 per page; button 4 asks for the next page.
        v.findViewById(R.id.btn_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> condition = new HashMap<String, Object>();
                condition.put("type", "chinese_M");
                condition.put("page", 1);
                condition.put("limit",3000);
                XiamiCommonRequest.getArtistWordbook(condition, new IXiamiDataCallback<ArtistList>() {
                    @Override
                    public void onSuccess(ArtistList artistList) {
                        AppLog.debug("XiamiTestFragment", "artistList.getTotal()="+artistList.getTotal());
                        int i=0;
                        for (Artist artist : artistList.getArtists()) {
                            AppLog.debug("XiamiTestFragment", "["+i+"]"+artist+"\n");
                            i++;
                        }
                        AppLog.debug("XiamiTestFragment", "end--------------------");

                        for (int j=artistList.getArtists().size()-1;j>=0;j--) {
                            if (artistList.getArtists().get(j).getCountLikes()>=1000) {
                                AppLog.debug("XiamiTestFragment", "1000 likes i="+j);
                                break;
                            }

                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.debug("XiamiTestFragment", "errorCode="+errorCode+",message="+message);
                    }
                });
            }
        });
        // Page 2 of chinese_M with a limit of 3000. The first artist in this response is logged as
        // [3000].
        v.findViewById(R.id.btn_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> condition = new HashMap<String, Object>();
                condition.put("type", "chinese_M");
                condition.put("page", 2);
                condition.put("limit",3000);
                XiamiCommonRequest.getArtistWordbook(condition, new IXiamiDataCallback<ArtistList>() {
                    @Override
                    public void onSuccess(ArtistList artistList) {
                        AppLog.debug("XiamiTestFragment", "artistList.getTotal()="+artistList.getTotal());
                        int i=0;
                        // second page: indices continue after the first 3000
                        for (Artist artist : artistList.getArtists()) {
                            AppLog.debug("XiamiTestFragment", "["+(i+3000)+"]"+artist+"\n");
                            i++;
                        }
                        AppLog.debug("XiamiTestFragment", "end--------------------");

                        // Here j is the position within this page and is not offset by 3000,
                        // unlike the artist log lines above.
                        for (int j=artistList.getArtists().size()-1;j>=0;j--) {
                            if (artistList.getArtists().get(j).getCountLikes()>=1000) {
                                AppLog.debug("XiamiTestFragment", "1000 likes i="+j);
                                break;
                            }

                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.debug("XiamiTestFragment", "errorCode="+errorCode+",message="+message);
                    }
                });
            }
        });
        // Only changes and logs limit; no request is sent.
        v.findViewById(R.id.btn_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limit++;
                AppLog.debug("XiamiTestFragment", "mLimit="+limit);
            }
        });
        v.findViewById(R.id.btn_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limit--;
                AppLog.debug("XiamiTestFragment", "mLimit="+limit);
            }
        });

        // Runs the artist update through the manager taken in onViewCreated.
        v.findViewById(R.id.btn_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artistUpdateManager.startUpdate();
            }
        });

        // Opens XiamiCollectionTagsFragment through the main controller's fragment stack.
        v.findViewById(R.id.btn_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XiamiCollectionTagsFragment fragment=new XiamiCollectionTagsFragment();
                getMainController().pushFragment(fragment);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag on the first resume after the buttons are bound.
        if (initialized) {
            initialized = false;
        }

    }
}
