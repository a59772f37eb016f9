/*
 * Shows a keyword search screen whose results are split across four child list fragments in a
 * ViewPager, with a horizontal strip of radio buttons acting as tabs. onViewCreated builds the tag
 * list in display order. initAllViews then wires the views, and initTagList plus InitScrollTitle
 * create one child fragment and one tab button per tag, in that order. Tapping the confirm button
 * with non-empty text sends a search request, and a successful reply is handed to each child
 * fragment by updateFragmentPager, which then attaches the pager adapter. The tab click listener
 * and the page-change listener keep tab buttons and pager pages in step.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.minelix.ams501.R;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.HotWords;
import com.minelix.ams501.xiami.data.SearchAll;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.sortlistview.ClearEditText;
import app.toast.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiSearchFragment extends BaseSupportFragment {
    private String TAG = "xiamiSearch";

    private ViewPager mViewPagerMedia;

    /**
     * Tags in tab order; for each entry, its list position, its index, its pager page and its
     * child fragment's position are the same number.
     */
    private List<TagInfo> mListTagInfo;
    /**
     * Child fragments built by initTagList in the same order as mListTagInfo; the adapter and
     * updateFragmentPager both read it by position.
     */
    private List<FragmentInfo> mListFragmentInfo;
    private MediaPagerAdapter mMediaPagerAdapter;

    private ViewGroup mParentTitle;
    private HorizontalScrollView mScrollTitle;
    private Button mSearchConfirmBtn;

    /**
     * Container holding the pager and tabs; made visible on a successful search and hidden on a
     * failed one.
     */
    private View mResult_scroll_view;
    LinearLayout mNoResultLayout;
    ListView resultList;
    private Context mContext;
    private ClearEditText mClearEditText;
    private ToastHelper mPostToast;

    /**
     * Maps each result category to a list position. The constructor numbers 1 to 4 are overwritten
     * by initTagList with the tab positions, and since enum constants are shared, the remapped
     * values apply to every instance of this fragment.
     */
    private enum scroll_title{
        TRACKS(1),
        ARTIST(2),
        ALBUM(3),
        COLLECTS(4);
        private int value ;
        scroll_title(int value){
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public void setValue(int value) {
            this.value = value;
        }
    }
    @Override
    public String getFragmentName() {
        return "XiamiSearchFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.xiami_search_layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the shared title bar while this screen is visible; reapplied on every resume.
        getTitleBarFragment().setParentVisible(false);
    }

    /**
     * Requests up to 50 hot search words. Both callbacks only log the reply, returning early if
     * the view has been destroyed, so nothing is shown to the user.
     */
    public void getHotKey(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("limit",50);
        XiamiCommonRequest.getSearchHotWords(params, new IXiamiDataCallback<HotWords>() {
            @Override
            public void onSuccess(HotWords hotWords) {
                AppLog.d(TAG, "HOTWORDS = " +  hotWords);
                if(isViewDestroyed()){
                    return ;
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                AppLog.d(TAG, "errorcode = " +  errorCode + " message = " + message);
                if(isViewDestroyed()){
                    return ;
                }

            }
        });
    }

    @Override
    public void onViewCreated(View root) {
        super.onViewCreated(root);
        mListTagInfo = new ArrayList<TagInfo>();
        mListFragmentInfo = new ArrayList<FragmentInfo>();
        mPostToast = new ToastHelper(getActivity());
        // The order here sets the tab order: track, album, artist, collects. initTagList remaps
        // the enum values to these positions, so reordering these lines also changes which list
        // index updateFragmentPager uses for each category.
        mListTagInfo.add(new TagInfo(getResources().getString(R.string.track),scroll_title.TRACKS));
        mListTagInfo.add(new TagInfo(getResources().getString(R.string.album),scroll_title.ALBUM));
        mListTagInfo.add(new TagInfo(getResources().getString(R.string.artist_str),scroll_title.ARTIST));
        mListTagInfo.add(new TagInfo(getResources().getString(R.string.Collects_str),scroll_title.COLLECTS));

        // Must run after the tags exist, since it builds fragments and buttons from mListTagInfo.
        initAllViews(root);
    }

    public void initAllViews(View root) {
        ImageButton search_back_btn = (ImageButton) root.findViewById(R.id.btn_search_back);
        search_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainController().popFragment();
            }
        });
        mContext = getActivity();
        resultList = (ListView) root.findViewById(R.id.search_result_list);
        mNoResultLayout = (LinearLayout) root.findViewById(R.id.no_result_page);
        mMediaPagerAdapter = new MediaPagerAdapter(getChildFragmentManager());
        mViewPagerMedia = (ViewPager)root.findViewById(R.id.pager_media);
        mParentTitle = (ViewGroup)root.findViewById(R.id.parent_title);
        mScrollTitle = (HorizontalScrollView)root.findViewById(R.id.scroll_title);

        mResult_scroll_view = root.findViewById(R.id.viewPage_layout);
        mSearchConfirmBtn = (Button) root.findViewById(R.id.search_confirm_btn);
        mClearEditText = (ClearEditText) root.findViewById(R.id.edit_search_content);

        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                editable.toString();
            }
        });

            // initTagList runs before InitScrollTitle and both walk mListTagInfo, so fragment
            // positions match button order. The pager gets no adapter here; one is attached only
            // after the first successful search.
            mSearchConfirmBtn.setOnClickListener(mSearchBtnClkLinstener);
            mViewPagerMedia.setOnPageChangeListener(mOnPageChangeListener);
            initTagList();
            InitScrollTitle();
    }

        private View.OnClickListener mSearchBtnClkLinstener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLog.d(TAG, "Button is clicked,so search all songs!!!");
            // Captured as final so the callback passes the exact keyword searched to the child
            // fragments, even if the text changes before the reply arrives.
            final String keyWord = mClearEditText.getText().toString();
            // An empty field sends no request and shows no message.
            if(!TextUtils.isEmpty(keyWord)) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("key" , keyWord);
                XiamiCommonRequest.getSearchAll(params, new IXiamiDataCallback<SearchAll>() {
                    @Override
                    public void onSuccess(SearchAll searchAll) {
                        AppLog.d(TAG, "searchall success: " +  searchAll);
                        // The reply can arrive after the view is gone, so views are only touched
                        // while it still exists.
                        if (isViewDestroyed()) {
                            return;
                        } else {
                                updateFragmentPager(searchAll,keyWord);
                                mResult_scroll_view.setVisibility(View.VISIBLE);
                            }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLog.d(TAG, "search all failed ,error code = " + errorCode + " message = " + message);
                        if (isViewDestroyed()) {
                            return;
                        } else {
                            mResult_scroll_view.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Search failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    };

    /**
     * Looks up each child fragment by its category's remapped enum value, e.g. TRACKS is 0 and
     * ALBUM is 1 after initTagList. Without that remap TRACKS would read index 1, the album
     * fragment, and the cast would throw ClassCastException, while COLLECTS would read index 4 and
     * throw IndexOutOfBoundsException. Requires initTagList and InitScrollTitle to have run first.
     */
    private void updateFragmentPager(SearchAll searchAll, String keyWord){
        XiamiTrackListFragment xiamiTrackListFragment;
        FragmentInfo fInfo = mListFragmentInfo.get(scroll_title.TRACKS.getValue());
        xiamiTrackListFragment = (XiamiTrackListFragment)fInfo.fragment;
        xiamiTrackListFragment.setOriTrackLists(searchAll.getSongs(),searchAll.getSongCount());
        xiamiTrackListFragment.setKeyWord(keyWord);

        XiamiAlbumListFragment xiamiAlbumListFragment;
        FragmentInfo fInfo1 = mListFragmentInfo.get(scroll_title.ALBUM.getValue());
        xiamiAlbumListFragment = (XiamiAlbumListFragment)fInfo1.fragment;
        xiamiAlbumListFragment.setOriAlbumLists(searchAll.getAlbums(),searchAll.getAlbumCount());
        xiamiAlbumListFragment.setKeyWord(keyWord);

        XiamiArtistListFragment  xiamiArtistListFragment;
        FragmentInfo fInfo2 = mListFragmentInfo.get(scroll_title.ARTIST.getValue());
        xiamiArtistListFragment = (XiamiArtistListFragment)fInfo2.fragment;
        xiamiArtistListFragment.setOriArtistLists(searchAll.getArtists(),searchAll.getArtistCount());
        xiamiArtistListFragment.setKeyWord(keyWord);

        XiamiCollectListFragment xiamiCollectListFragment;
        FragmentInfo fInfo3 = mListFragmentInfo.get(scroll_title.COLLECTS.getValue());
        xiamiCollectListFragment = (XiamiCollectListFragment)fInfo3.fragment;
        xiamiCollectListFragment.setOriCollectLists(searchAll.getCollects(),searchAll.getCollectCount());
        xiamiCollectListFragment.setKeyWord(keyWord);

        if(mListTagInfo.size() > 0){
            // Resets the tab strip to the first tab, matching page 0 once the adapter is attached.
            mListTagInfo.get(0).btn.setChecked(true);
        }

        // Setting the adapter on each search makes the pager rebuild its pages from the updated
        // fragments and start again at page 0.
        mViewPagerMedia.setAdapter(mMediaPagerAdapter);
        mViewPagerMedia.invalidate();
    }



    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the tab strip in step when the user swipes between pages.
            mListTagInfo.get(i).btn.setChecked(true);
            int iWidthBig = mScrollTitle.getRight() - mScrollTitle.getLeft();
            int iWidthSmall = mListTagInfo.get(i).btn.getRight() - mListTagInfo.get(i).btn.getLeft();

            // Centres the selected button in the visible strip: with a 400 px strip and a 100 px
            // button at left 300, the target is 300 - 200 + 50 = 150. For a button at left 0 the
            // result is -150, which is clamped to 0 below.
            int iScroolTo = mListTagInfo.get(i).btn.getLeft() - iWidthBig / 2 + iWidthSmall / 2;
            if (iScroolTo < 0) {
                iScroolTo = 0;
            }
            mScrollTitle.smoothScrollTo(iScroolTo, 0);
        }
        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Needs mParentTitle, so it runs after the views are found; it fills each TagInfo.btn, which
     * onPageSelected and updateFragmentPager read later.
     */
    protected void InitScrollTitle() {
        for (XiamiSearchFragment.TagInfo mItemInfo : mListTagInfo) {
            addTitleButtonView(mItemInfo);
        }
        if(mListTagInfo.size() > 0){
            mListTagInfo.get(0).btn.setChecked(true);
        }
    }

    /**
     * Pairs a pre-created child fragment with its tab title.
     */
    class FragmentInfo {
        public Fragment fragment;
        public String title;

        public FragmentInfo(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }
    }
    /**
     * One tab: its label, its pager position, its category and the radio button created for it.
     * index is set by initTagList and btn by addTitleButtonView.
     */
    public class TagInfo {
        public String tagName;
        public int index;
        public RadioButton btn;
        public scroll_title title;

        public TagInfo(String tagName, scroll_title title) {
            this.tagName = tagName;
            this.title = title;
        }
    }

    public void initTagList()
    {
        int pos = 0;
        // the enum values are remapped to the tag positions, which are also the pager positions
        for(TagInfo tag : mListTagInfo)
        {
            tag.index = pos++;
            tag.title.setValue(tag.index);
        }
        // Builds one child fragment per tag in tag order, so each fragment's list position equals
        // its tag.index. Each fragment is switched into its search-result mode before it is added.
        for(TagInfo info:mListTagInfo){
            switch(info.title){
                case TRACKS:
                    XiamiTrackListFragment trackListfragment = new XiamiTrackListFragment();
                    trackListfragment.setSearchTrackType();
                    mListFragmentInfo.add(new FragmentInfo(trackListfragment,info.tagName));
                    break;
                case ARTIST:
                    XiamiArtistListFragment artistListfragment = new XiamiArtistListFragment();
                    artistListfragment.setShowSearchResult();
                    mListFragmentInfo.add(new FragmentInfo(artistListfragment,info.tagName));
                    break;
                case ALBUM:
                    XiamiAlbumListFragment albumListfragment = new XiamiAlbumListFragment();
                    albumListfragment.setShowSearchResult();
                    mListFragmentInfo.add(new FragmentInfo(albumListfragment,info.tagName));
                    break;
                case COLLECTS:
                    XiamiCollectListFragment collectListfragment= new XiamiCollectListFragment();
                    collectListfragment.setSearchMode(true);
                    mListFragmentInfo.add(new FragmentInfo(collectListfragment,info.tagName));
                    break;
                default:
                    break;
            }
        }
    }
    void addTitleButtonView(XiamiSearchFragment.TagInfo info)
    {
        AppLog.d(TAG, String.format("addTitleButtonView"));
        LayoutInflater mInflater = (LayoutInflater) getActivity()
                .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so that custom layout params can be set; the view is added to
        // mParentTitle explicitly at the end.
        View layout = mInflater.inflate(R.layout.xm_viewpager_title_item, mParentTitle, false);
        info.btn = (RadioButton)layout;
        layout.setTag(info);

        RadioButton mBtnItem = (RadioButton) layout;
        mBtnItem.setText(info.tagName);
        mBtnItem.setTag(info);
        mBtnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a checked button moves the pager; the resulting page change then calls
                // onPageSelected, which checks the same button again and scrolls it into view.
                boolean isChecked = ((RadioButton)v).isChecked();
                AppLog.d(TAG, String.format("onCheckedChanged,%s isChecked=%b", ((RadioButton) v).getText(), isChecked));
                if (isChecked) {
                    XiamiSearchFragment.TagInfo info = (XiamiSearchFragment.TagInfo)v.getTag();
                    mViewPagerMedia.setCurrentItem(info.index);
                }
            }
        });

        // Weight 1 on every button shares the strip's spare width equally among the tabs.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.setLayoutParams(param);
        mParentTitle.addView(layout);
    }
    /**
     * Serves the fragments made in initTagList; getItem returns those same instances rather than
     * creating new ones, so results pushed by updateFragmentPager reach the fragments the pager
     * shows.
     */
    class MediaPagerAdapter extends FragmentPagerAdapter {

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four pages once initTagList has run; zero before.
            return mListFragmentInfo.size();
        }

        @Override
        public Fragment getItem(int i) {
            AppLog.d(TAG,"getPosistion "+i);
            return mListFragmentInfo.get(i).fragment;
        }

    }
}
