/*
 * Searches the phone's own audio library as the user types and lets a tapped result be played on
 * the connected player. Each text change queries MediaStore synchronously on the UI thread and
 * turns the rows into TrackListItem3 items held in songs. That same list goes to the adapter,
 * which highlights the query. A tap runs three chained requests: add the file's URL and get a song
 * id, attach title, artist and album tags to that id, then play by id. The shared title bar is
 * hidden while this screen is resumed and shown again when its view is destroyed.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minelix.ams501.PhoneTrackInfo;
import app.tracklist.SearchTrackListAdapter;
import app.tracklist.TrackListItem3;

import api.DeviceClient;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.sortlistview.ClearEditText;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.tracklist.ListItem;

import app.mpd.MpdCommonRequest;
import app.mpd.ResponseCallback;

import com.minelix.library.mpd.util.MpdResponse;

public class PhoneSearchFragment extends BaseSupportFragment {

    @Override
    public String getFragmentName() {
        return "PhoneSearchFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.phone_device_search_layout;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        ImageButton btnMainBack = (ImageButton) view.findViewById(R.id.btn_search_back);
        btnMainBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhoneSearchFragment.this.getMainController().popFragment();
            }
        });
        this.context = this.getActivity();
        this.resultList = (ListView) view.findViewById(R.id.search_result_list);
        this.emptyPage = (LinearLayout) view.findViewById(R.id.no_result_page);

        this.resultAdapter = new SearchTrackListAdapter(this.context, this.songs);
        this.resultAdapter.setColorStateRes(R.color.sandybeige);
        this.resultAdapter.setHighlightColor(this.context.getResources().getColor(R.color.green));

        this.resultList.setAdapter(this.resultAdapter);
        this.resultList.setOnItemClickListener(this.itemClickListener);

        final ClearEditText searchEdit = (ClearEditText) view.findViewById(R.id.edit_search_content);
        searchEdit.setHint(this.context.getResources().getString(R.string.phone_search_hint));
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Empty text skips the query and clears the results without changing the adapter's
            // query. The empty page is INVISIBLE (4) when there are results or the text is empty,
            // and VISIBLE (0) only for non-empty text with no matches. Typing a word that matches
            // nothing shows it, and clearing the field hides it again.
            public void afterTextChanged(Editable s) {
                String searchString = searchEdit.getText().toString();
                List<PhoneTrackInfo> list = new ArrayList();
                if (!searchString.isEmpty()) {
                    list = PhoneSearchFragment.this.searchSongs(searchString);
                    PhoneSearchFragment.this.resultAdapter.setQuery(searchString);
                }

                PhoneSearchFragment.this.updateResults((List) list);
                PhoneSearchFragment.this.emptyPage.setVisibility(((List) list).size() != 0 ? 4 : (searchString.isEmpty() ? 4 : 0));
            }
        });
    }

    /**
     * Restores the title bar that onResume hid.
     */
    public void onDestroyView() {
        super.onDestroyView();
        this.getTitleBarFragment().setParentVisible(true);
    }

    /**
     * getTitleBarFragment is called without a null check, so a title bar fragment must exist while
     * this screen is shown.
     */
    public void onResume() {
        super.onResume();
        this.getTitleBarFragment().setParentVisible(false);
    }

    /**
     * Matches the keyword anywhere in title, artist or album with LIKE '%keyword%'. The keyword is
     * passed as selection arguments rather than spliced into the SQL, but % and _ typed by the
     * user still act as LIKE wildcards. A null projection fetches all columns, and a null cursor
     * yields an empty list.
     */
    public List<PhoneTrackInfo> searchSongs(String keyword) {
        ArrayList list = new ArrayList();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("title like ?").append(" or artist like ?").append(" or album like ?");
        String[] whereArgs = new String[]{"%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%"};
        Cursor mediainfo = this.getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (String[]) null, whereClause.toString(), whereArgs, (String) null);
        if (mediainfo != null) {
            if (mediainfo.moveToFirst()) {
                do {
                    String title = mediainfo.getString(mediainfo.getColumnIndexOrThrow("title"));
                    String album = mediainfo.getString(mediainfo.getColumnIndexOrThrow("album"));
                    String artist = mediainfo.getString(mediainfo.getColumnIndexOrThrow("artist"));
                    String file = mediainfo.getString(mediainfo.getColumnIndexOrThrow("_data"));
                    // Milliseconds are rounded up to whole seconds: 61001 ms becomes (61001 + 999)
                    // / 1000 = 62, while exactly 60000 ms stays 60.
                    int time = (mediainfo.getInt(mediainfo.getColumnIndexOrThrow("duration")) + 999) / 1000;
                    AppLog.log(this.logTag, "file=" + file);
                    AppLog.log(this.logTag, "duration=" + mediainfo.getInt(mediainfo.getColumnIndexOrThrow("duration")));
                    // Tracks without a title get the notitle string so each result still has a
                    // name.
                    if (TextUtils.isEmpty(title)) {
                        title = this.getResources().getString(R.string.notitle);
                        list.add(new PhoneTrackInfo(artist, album, title, time, file));
                    } else {
                        list.add(new PhoneTrackInfo(artist, album, title, time, file));
                    }
                } while (mediainfo.moveToNext());
            }

            mediainfo.close();
        }

        AppLog.log(this.logTag, "list.size()=" + list.size());
        return list;
    }

    /**
     * Replaces the contents of songs with one TrackListItem3 per result, in the same order. A
     * non-empty list is copied into a new list that becomes both songs and the adapter's items, so
     * click positions index exactly what the adapter shows. Each item's sort key must be
     * non-empty, since its first character is read.
     */
    public void updateResults(List<PhoneTrackInfo> result) {
        this.songs.clear();

        for (int i = 0; i < result.size(); ++i) {
            PhoneTrackInfo track = result.get(i);
            this.songs.add(new TrackListItem3(track.track, track.artist, track.album, track.file));
        }

        // An empty result still goes to the adapter so the previous matches disappear.
        if (this.songs.isEmpty()) {
            this.resultAdapter.setItems((List) this.songs);
        } else {
            ArrayList filledData = new ArrayList();
            char letters = '\uffff';

            int i;
            for (i = 0; i < this.songs.size(); ++i) {
                char ch = ((ListItem) this.songs.get(i)).getSortKey().charAt(0);
                if (letters != ch) {
                    letters = ((ListItem) this.songs.get(i)).getSortKey().charAt(0);
                }

                TrackListItem3 m = this.songs.get(i);
                filledData.add(m);
            }

            this.songs = filledData;
            this.resultAdapter.setItems((List) filledData);
        }

    }

    /**
     * Each stage checks isViewDestroyed before issuing the next request, so leaving the screen
     * mid-chain stops later requests, and failures are only logged. The song id from addOnce is
     * kept final so the tag and play callbacks can reuse it.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final TrackListItem3 item = PhoneSearchFragment.this.songs.get(position);
            // The stored local path is converted with CommonUtils.buildFileUrl and sent under the
            // URL key.
            String path = CommonUtils.buildFileUrl(PhoneSearchFragment.this.songs.get(position).path);
            HashMap param = new HashMap();
            param.put("URL", path);
            MpdCommonRequest.addOnce(param, new ResponseCallback<SongId>() {
                public void onSuccess(SongId target) {
                    if (!PhoneSearchFragment.this.isViewDestroyed()) {
                        final int songId = target.getSongId();
                        HashMap tagParams = new HashMap();
                        tagParams.put("ID", songId);
                        // Tags come from the tapped item, so the names shown in the results are
                        // the ones attached to the song id.
                        tagParams.put("TITLE", item.name);
                        tagParams.put("ARTIST", item.artist);
                        tagParams.put("ALBUM", item.album);
                        MpdCommonRequest.addTagsById(tagParams, new ResponseCallback<MpdResponse>() {
                            public void onSuccess(MpdResponse target) {
                                AppLog.log(PhoneSearchFragment.getTag(PhoneSearchFragment.this), "addtagid success ,now play!!");
                                if (!PhoneSearchFragment.this.isViewDestroyed()) {
                                    HashMap param = new HashMap();
                                    param.put("ID", songId);
                                    // Plays through DeviceClient when the device reports the newer
                                    // play-id support, otherwise through the MPD request. Neither
                                    // call passes a callback.
                                    if (!PhoneSearchFragment.this.appContext.isDeviceHasNewPlayId()) {
                                        MpdCommonRequest.playId(param, null);
                                    } else {
                                        DeviceClient.playById(param, null);
                                    }

                                }
                            }

                            public void onError(int errorCode, String msg) {
                                AppLog.log(PhoneSearchFragment.getTag(PhoneSearchFragment.this), "addtagid failed, errorCode " + errorCode + " message = " + msg);
                                PhoneSearchFragment.this.isViewDestroyed();
                            }
                        });
                    }
                }

                public void onError(int errorCode, String message) {
                    AppLog.log(PhoneSearchFragment.getTag(PhoneSearchFragment.this), "Addid failed!! error = " + message);
                    PhoneSearchFragment.this.isViewDestroyed();
                }
            });
        }
    };
    public SearchTrackListAdapter resultAdapter;
    public ListView resultList;
    public LinearLayout emptyPage;
    public Context context;
    public String logTag = "PhoneSearchFragment";
    /**
     * Shared by updateResults, the adapter and the click listener. updateResults may replace the
     * list object, and a position in it matches the adapter row.
     */
    public List<TrackListItem3> songs = new ArrayList();

    /**
     * Static accessor that the nested callbacks use to reach logTag for their log messages.
     */
    public static String getTag(PhoneSearchFragment phoneSearchFragment) {
        return phoneSearchFragment.logTag;
    }
}
