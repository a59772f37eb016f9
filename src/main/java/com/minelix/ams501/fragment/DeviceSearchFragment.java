/*
 * Searches the device's track library as the user types and lists the matching tracks, and tapping
 * a result plays it. Each text change sets the highlight keyword, clears the list and sends a
 * searchTracks request. The callback rebuilds the shared tracksList only if its keyword is still
 * the latest one. The list and the adapter share tracksList, so a tap looks up the file URL at the
 * same position the adapter shows. The parent title bar is hidden while this page is resumed and
 * shown again when the back button pops the page.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.DeviceSearchTrackListAdapter;
import com.minelix.ams501.adapter.DeviceSearchTrackListItemInfo;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.mpd.IMpdDataCallback;
import com.minelix.library.mpd.MpdCommonRequest;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.sortlistview.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceSearchFragment extends BaseSupportFragment {
    private String TAG = "DeviceSearchFragment";
    protected DeviceSearchTrackListAdapter mTrackAdapter;
    private List<DeviceSearchTrackListItemInfo> tracksList;
    private Context mContext;
    LinearLayout mNoResultLayout;
    /**
     * Holds the keyword of the newest search, and success callbacks for any older keyword are
     * dropped.
     */
    private String mCurrentKeyWord;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getFragmentName() {
        return "DeviceSearchFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.phone_device_search_layout;
    }

    /**
     * The tapped file is added once to the device queue with addonce, and the song id it returns
     * is then passed to playid. The play request has no callback, so its result is ignored.
     */
    private AdapterView.OnItemClickListener resultListItemCLickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("URL", tracksList.get(position).fileUrl);
            MpdCommonRequest.addonce(params, new IMpdDataCallback<SongId>() {
                @Override
                public void onSuccess(SongId songId) {
                    // The response may arrive after the view is gone, and nothing is played then.
                    if (isViewDestroyed()){
                        return;
                    }

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("ID",songId.getSongId());
                    MpdCommonRequest.playid(params,null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    AppLog.d(TAG,"Addid failed!! error = "+message);
                    if (isViewDestroyed()){
                        return;
                    }
                }
            });
        }
    };
    /**
     * Only a response for the latest keyword is shown; it replaces the tracks in the shared
     * tracksList.
     */
    private void updateUi(final String keyWord) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_WORD",keyWord);
        // This is recorded before the request goes out, so a reply to an earlier keyword finds a
        // mismatch and is ignored.
        mCurrentKeyWord = keyWord;

        // The list is emptied at once, so old results do not stay on screen while the new search
        // runs.
        tracksList.clear();
        mTrackAdapter.refresh(tracksList);
        // For an empty keyword, for example after the field is cleared, the list stays empty, the
        // no-result page is hidden and no request is sent.
        if (TextUtils.isEmpty(keyWord)){
            mNoResultLayout.setVisibility(View.INVISIBLE);
            return;
        }
        MpdCommonRequest.searchTracks(params, new IMpdDataCallback<SongList>() {
            @Override
            public void onSuccess(SongList songList) {
                if (isViewDestroyed()){
                    return;
                }
                if (!keyWord.equals(mCurrentKeyWord)){
                    return;
                }
                AppLog.d(TAG,"Search success ,get "+songList.list.size()+" songs");
                ArrayList<Song> tracks = songList.list;
                // The list is cleared again so that it holds only this response's tracks.
                tracksList.clear();
                // With zero matches the no-result page is shown and the adapter is refreshed
                // with the empty list.
                if (tracks.size() == 0){
                    mNoResultLayout.setVisibility(View.VISIBLE);
                    mTrackAdapter.refresh(tracksList);
                }else {
                    mNoResultLayout.setVisibility(View.INVISIBLE);
                    // The placeholder strings are looked up once per response, not once per song.
                    String unknownTitle = mContext.getResources().getString(R.string.notitle);
                    String unknownAlbum = mContext.getResources().getString(R.string.noalbum);
                    String unknownArtist = mContext.getResources().getString(R.string.noartist);
                    for (Song song : tracks){
                        // TextUtils.isEmpty is true for both null and "", so a song with title ""
                        // and album "Live" shows the notitle placeholder with album "Live".
                        String songTitle = TextUtils.isEmpty(song.title)?unknownTitle:song.title;
                        String songAlbum = TextUtils.isEmpty(song.album)?unknownAlbum:song.album;
                        String songArtist = TextUtils.isEmpty(song.artist)?unknownArtist:song.artist;
                        // The song's file path is kept as the item's fileUrl, which the item click
                        // later sends as the URL.
                        DeviceSearchTrackListItemInfo track = new DeviceSearchTrackListItemInfo(songTitle,songAlbum,songArtist,song.file);
                        tracksList.add(track);
                    }
                    mTrackAdapter.refresh(tracksList);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                AppLog.d(TAG,"Search error ,errorCode = "+errorCode+" msg = "+message);
                if (isViewDestroyed()){
                    return;
                }
                // On error the no-result page is shown, but the list is left empty because
                // updateUi already cleared it.
                if (!TextUtils.isEmpty(keyWord))
                    mNoResultLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search page has its own back button, so the parent title bar is hidden here. The
        // back handler makes it visible again before popping the page.
        getTitleBarFragment().setParentVisible(false);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        ImageButton search_back_btn = (ImageButton) view.findViewById(R.id.btn_search_back);
        search_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTitleBarFragment().setParentVisible(true);
                getMainController().popFragment();
            }
        });
        // The activity is kept so that search callbacks can load the placeholder strings.
        mContext = getActivity();
        ListView resultList = (ListView) view.findViewById(R.id.search_result_list);
        mNoResultLayout = (LinearLayout) view.findViewById(R.id.no_result_page);
        tracksList = new ArrayList<>();
        // The adapter gets the same list object that the item click and updateUi change, so
        // positions match.
        mTrackAdapter = new DeviceSearchTrackListAdapter(getActivity(),tracksList);
        mTrackAdapter.SetTextColor(R.color.sandybeige);
        // SetTextColor gets a resource id, but the highlight setter gets a color value already
        // looked up from resources.
        mTrackAdapter.setHighlightColorId(getActivity().getResources().getColor(R.color.green));
        resultList.setAdapter(mTrackAdapter);
        resultList.setOnItemClickListener(resultListItemCLickListener);
        ClearEditText clearEditText = (ClearEditText) view.findViewById(R.id.edit_search_content);
        clearEditText.setHint(getActivity().getResources().getString(R.string.custom_search_hint));
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit, including deletions, starts a new search for the whole current text, and
            // the highlight keyword is updated first.
            @Override
            public void afterTextChanged(Editable s) {
                String key;
                key = s.toString();
                mTrackAdapter.setHighLightKeyWord(key);
                updateUi(key);
            }
        });
    }
}
