/*
 * Shows a search screen with a keyword box, a grid of hot keywords fetched from HifiApi, and a
 * saved history list; a search switches to a tabbed ViewPager of result fragments. onViewCreated
 * builds the tab list, then initViews wires the listeners and creates one embedded result fragment
 * per tab, the title radio buttons and the history list. A keyword from the confirm button, a hot
 * word or a history row goes through search, which hands it to each result fragment and shows the
 * pager. saveSearchHistory then stores it through SearchHistoryHelper. Clearing the text returns
 * to the first page with the history rebuilt.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.tracklist.BottomListItem;
import app.tracklist.HotwordAdapter;
import app.tracklist.HotwordListItem;
import app.tracklist.SearchHistoryAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.HotSearchKeyword;
import com.minelix.ams501.hifi.data.SearchKeyword;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.ams501.util.SearchHistoryHelper;
import com.minelix.ams501.util.SearchHistoryItem;
import com.minelix.library.sortlistview.ClearEditText;

import com.minelix.ams501.util.AppLog;

import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AllSearchResultFragment extends BaseSupportFragment {

    public String tag = "AllSearchResultFragment";

    public ViewGroup titleContainer;

    public ViewPager viewPager;

    public PageAdapter pagerAdapter;

    public HorizontalScrollView titleScroll;

    public View viewPageLayout;

    public Button confirmButton;
    public ClearEditText searchEdit;

    /**
     * Tabs in display order; each entry's index is also its page position in pageFragments and the
     * pager.
     */
    public List<TitleItem> titleItems;

    /**
     * Built by initFragments in the same order as titleItems, so page i belongs to tab i.
     */
    public List<PageFragmentItem> pageFragments;

    /**
     * Mirrors the stored history plus one trailing blank entry that the adapter uses for the
     * clear-all row.
     */
    public List<BottomListItem> historyItems;

    public ListView historyList;

    public LinearLayout firstPage;

    public LinearLayout historyLayout;

    public Context context;

    public SearchHistoryAdapter historyAdapter;
    public HotwordAdapter hotWordAdapter;

    /**
     * Hot words shown in the grid; loadHotWords appends to it under lock.
     */
    public List<HotwordListItem> hotWords;

    public GridView hotWordGrid;

    public SearchHistoryHelper historyManager;

    /**
     * Cached so a HotwordAdapter created later by refreshHotWordAdapter starts in the current
     * orientation.
     */
    public boolean isLandscape = false;


    @Override
    public String getFragmentName() {
        return "AllSearchResultFragment";
    }

    /**
     * Tab kinds; initFragments overwrites each constant's value with its position in titleItems,
     * and search uses getValue() as an index into pageFragments.
     */
    public enum scroll_title {
        TRACKS(0),
        ALBUM(1),
        ARTIST(2),
        COLLECTS(3);

        scroll_title(int value) {
            this.value = value;
        }

        private int value = 0;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * One tab: index is assigned by initFragments and radioButton by addTitleButtonView, so both
     * are unset until initViews has run.
     */
    public class TitleItem {
        public TitleItem(String title, scroll_title type) {
            this.title = title;
            this.type = type;
        }

        public int index;

        public String title;

        public scroll_title type;
        public RadioButton radioButton;
    }

    /**
     * Holds a page fragment; the title argument is not kept.
     */
    public class PageFragmentItem {
        public PageFragmentItem(Fragment fragment, String title) {
            this.fragment = fragment;
        }

        public Fragment fragment;

    }


    /**
     * Serves the fragments prebuilt in pageFragments instead of creating new ones, so position n
     * is always the fragment made for titleItems[n].
     */
    public class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AppLog.log(tag, "getPosistion " + position);
            return pageFragments.get(position).fragment;
        }



        @Override
        public int getCount() {
            return pageFragments.size();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_allsearch_result;
    }

    /**
     * The lists and lock must exist before initViews, because initFragments, addTitleButtons and
     * rebuildHistoryList fill and read them there. Only three tabs are added, so COLLECTS gets no
     * page. Hot words load only when there is a connection and GlobalConfig.autoStart is set.
     */
    @Override
    public void onViewCreated(View contentView) {
        super.onViewCreated(contentView);


        lock = new Object();
        titleItems = new ArrayList<>();
        pageFragments = new ArrayList<>();
        historyItems = new ArrayList<>();
        hotWords = new ArrayList<>();

        historyManager = SearchHistoryHelper.getInstance();

        titleItems.add(new TitleItem(getResources().getString(R.string.track),
                scroll_title.TRACKS));
        titleItems.add(new TitleItem(getResources().getString(R.string.album),
                scroll_title.ALBUM));
        titleItems.add(new TitleItem(getResources().getString(R.string.artist_str),
                scroll_title.ARTIST));

        initViews(contentView);

        if (!appContext.mIsNoInternet) {
            if (GlobalConfig.autoStart) {
                loadHotWords();
            }
        }
    }


    /**
     * Re-applies the orientation-dependent grid and margin values; the views it touches are set in
     * initViews.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation(getView());
    }

    @Override
    public void onResume() {

        super.onResume();

        // Skipped when the view is gone or the fragment is hidden; otherwise the shared title bar
        // is hidden and the bottom bar is shown while this screen is in front.
        if (!isViewDestroyed() && !isHidden()) {
            if (getTitleBarFragment() != null)
                getTitleBarFragment().setParentVisible(false);

            if (getBottomBarFragment() != null) {
                AppLog.log(tag, "set botttom bar visible");
                getBottomBarFragment().setBottomBarVisible(true);
            }

        }
    }



    /**
     * Picks the portrait or landscape resource set for the hot-word grid spacing, its column count
     * and the history block's top margin. The margin is written into the existing LinearLayout
     * params object. It needs hotWordGrid and historyLayout assigned, so initViews calls it last.
     */
    public void updateLayoutForOrientation(View rootView) {
        isLandscape = CommonUtils.isLandscape(getActivity());

        if (!isLandscape) {
            hotWordGrid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.search_grid_vertical_spacing));
            hotWordGrid.setNumColumns(getResources().getInteger(R.integer.search_hotkey_col));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)historyLayout.getLayoutParams();
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.search_history_magin_top);

        } else {
            hotWordGrid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.search_grid_vertical_spacing_landscape));
            hotWordGrid.setNumColumns(getResources().getInteger(R.integer.search_hotkey_col_landscape));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)historyLayout.getLayoutParams();
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.search_history_magin_top_landscape);
        }

        if (hotWordAdapter != null)
            hotWordAdapter.setLandscape(isLandscape);
    }

    /**
     * Inflates one radio button for a tab into titleContainer and tags it with its TitleItem. A
     * click that leaves it checked moves the pager to item.index. Weight 1 spreads the buttons
     * across the container.
     */
    public void addTitleButtonView(TitleItem item) {
        AppLog.log(tag, String.format("addTitleButtonView"));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ;

        View titleView = layoutInflater.inflate(R.layout.xm_viewpager_title_item, titleContainer, false);
        item.radioButton = (RadioButton) titleView;
        titleView.setTag(item);

        RadioButton radioButton = (RadioButton) titleView;
        radioButton.setText(item.title);
        radioButton.setTag(item);

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb = (RadioButton) view;
                boolean checked = rb.isChecked();
                AppLog.log(tag, String.format("onCheckedChanged,%s isChecked=%b", rb.getText(), checked));

                if (checked) {
                    TitleItem item = (TitleItem) view.getTag();
                    viewPager.setCurrentItem(item.index);
                }

            }
        });


        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        titleContainer.addView(titleView);
    }


    /**
     * Guards the hot-word list while a fetch result is being appended.
     */
    public Object lock ;

    /**
     * Requests hot keywords with empty options and headers. On success it keeps up to four random
     * ones, appends them to hotWords and refreshes the grid. Results that arrive after the view is
     * destroyed, or that hold no keywords, are dropped.
     */
    public final void loadHotWords() {

        HashMap<String, Object> options = new HashMap<>();
        HashMap<String, Object> headers = new HashMap<>();
        HifiApi.getHotSearchKeywords(options, headers, new ResultCallback<HotSearchKeyword>() {
            @Override
            public void onError(int i, String s) {
                AppLog.log(tag,"errorcode = " + i + " message = " + s);
                if (isViewDestroyed()) {
                    return;
                }
            }

            @Override
            public void onSuccess(HotSearchKeyword hotSearchKeyword) {
                if (isViewDestroyed()) {
                    return;
                }
                List<SearchKeyword> keywordList = hotSearchKeyword.getList();
                if (keywordList.size() == 0) {
                    return;
                }

                // Number of hot words picked per load; extractKeywords lowers it when fewer
                // keywords came back.
                int count = 4;

                ArrayList<String> rets = extractKeywords(count,keywordList);
                synchronized (lock) {
                    for (String keyword :rets) {
                        hotWords.add(new HotwordListItem(keyword));
                    }

                    if (keywordList.size() > 0 ) {
                        refreshHotWordAdapter();
                    }
                }
            }
        });
    }


    /**
     * Takes min(count, list size) distinct random keywords, e.g. count 4 with 2 keywords gives
     * both in random order. Each entry's Chinese text is used, or its search key when that is
     * null. The list must be non-empty, since randomIndices divides by its size.
     */
    public final ArrayList<String> extractKeywords(int count, List<SearchKeyword> keywordList) {
        ArrayList<String> rets = new ArrayList<>();
        int limit = count > keywordList.size() ? keywordList.size() : count;
        for (Integer index  :randomIndices(keywordList.size(), limit)) {
            String word  = keywordList.get(index).getChineseChar();
            if (word == null) {
                word = keywordList.get(index).getSearchKey();
            }
            rets.add(word);
        }
        return rets;
    }



    // Picks count distinct random indices in [0, from)
    public final ArrayList<Integer> randomIndices(int from, int count) {
        ArrayList<Integer> rets = new ArrayList<>();
        int i = count;
        while (i > 0) {
            Random random = new Random(System.currentTimeMillis());
            // The remainder keeps the index in 0..from-1.
            int currentIndex = Math.abs(random.nextInt()) % from;
            boolean hit = false;
            for(Integer index : rets) {
                if (index == currentIndex) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                rets.add(currentIndex);
                i--;
            }
        }

        return rets;
    }


    /**
     * Finds and wires every view, then runs initFragments before addTitleButtons, because the
     * click handlers use the indexes it assigns. reloadHistoryList fills the history list, and
     * updateLayoutForOrientation applies the orientation values last.
     */
    public void initViews(View rootView) {
        ImageButton btnBack = (ImageButton) rootView.findViewById(R.id.btn_search_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainController().popFragment();
            }
        });


        context = getActivity();

        ListView listView = (ListView) rootView.findViewById(R.id.search_result_list);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.no_result_page);


        pagerAdapter = new PageAdapter(getChildFragmentManager());

        viewPager = (ViewPager) rootView.findViewById(R.id.pager_media);
        // A limit of 4 covers every tab, so no result page is torn down while switching tabs.
        viewPager.setOffscreenPageLimit(4);

        titleContainer = (ViewGroup) rootView.findViewById(R.id.parent_title);
        titleScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_title);
        viewPageLayout = rootView.findViewById(R.id.viewPage_layout);


        confirmButton = (Button) rootView.findViewById(R.id.search_confirm_btn);
        searchEdit = (ClearEditText) rootView.findViewById(R.id.edit_search_content);
        confirmButton.setOnClickListener(searchClickListener);
        viewPager.setOnPageChangeListener(pageChangeListener);
        hotWordGrid = (GridView)rootView.findViewById(R.id.hot_word_grid);
        hotWordGrid.setOnItemClickListener(hotWordClickListener);
        searchEdit.addTextChangedListener(textWatcher);
        historyLayout = (LinearLayout)rootView.findViewById(R.id.history_layout);

        firstPage = (LinearLayout)rootView.findViewById(R.id.first_page);
        // The hot-word block is hidden when GlobalConfig.autoConnect is off, though loadHotWords
        // may still fill the grid.
        if (!GlobalConfig.autoConnect) {
            View hotWordLayou = rootView.findViewById(R.id.hotWord_layout);
            if (hotWordLayou != null)
                hotWordLayou.setVisibility(View.GONE);
        }

        historyList = (ListView)rootView.findViewById(R.id.search_history_list);

        // The screen starts on the hot-word/history page; the pager only appears after a search.
        firstPage.setVisibility(View.VISIBLE);

        historyList.setOnItemClickListener(historyClickListener);

        initFragments();
        addTitleButtons();
        reloadHistoryList();

        updateLayoutForOrientation(rootView);

    }

    public final void reloadHistoryList() {
        rebuildHistoryList();
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Only an emptied box acts: it rebuilds the history so searches saved since the last
        // rebuild show up, then swaps back from the results to the first page.
        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
                rebuildHistoryList();
                firstPage.setVisibility(View.VISIBLE);
                viewPageLayout.setVisibility(View.INVISIBLE);
            }

        }
    };

    /**
     * Changes go to the persistent store and are saved before the local list and adapter are
     * updated.
     */
    public SearchHistoryAdapter.HistoryClickListener historyListener = new SearchHistoryAdapter.HistoryClickListener() {
        @Override
        public void onClearAll() {
            historyManager.clearHistory();
            historyManager.saveHistory();
            historyItems.clear();
            historyLayout.setVisibility(View.INVISIBLE);
            historyAdapter.setItems(historyItems);
        }

        @Override
        public void onDeleteItem(int pos) {
            SearchHistoryItem item = new SearchHistoryItem(historyItems.get(pos).name);
            historyManager.removeHistory(item);
            historyManager.saveHistory();
            historyItems.remove(pos);

            if (historyItems.size() == 1) {
                historyLayout.setVisibility(View.INVISIBLE);
            }
            historyAdapter.setItems(historyItems);
        }
    };

    /**
     * Numbers titleItems 0..n-1 and copies each number into the tab's enum constant, so
     * scroll_title values follow this list. Then one embedded result fragment per tab is added to
     * pageFragments in the same order.
     */
    public void initFragments() {

        int i = 0;
        for (TitleItem item : titleItems) {
            item.index = i;
            item.type.setValue(i);
            i++;
        }

        for (TitleItem item : titleItems) {
            switch (item.type) {
                case TRACKS: {
                    AllSearchResultTracksListFragment tracksListFragment = new AllSearchResultTracksListFragment();
                    tracksListFragment.setEmbedded(true);
                    pageFragments.add(new PageFragmentItem(tracksListFragment, item.title));
                }
                break;
                case ALBUM: {
                    AllSearchResultAlbumsListFragment albumsListFragment = new AllSearchResultAlbumsListFragment();
                    albumsListFragment.setEmbedded(true);
                    pageFragments.add(new PageFragmentItem(albumsListFragment, item.title));
                }
                break;
                case COLLECTS: {
                    AllSearchResultCollectsListFragment collectsListFragment = new AllSearchResultCollectsListFragment();
                    collectsListFragment.setEmbedded(true);
                    pageFragments.add(new PageFragmentItem(collectsListFragment, item.title));
                }
                break;
                case ARTIST: {
                    AllSearchResultArtistsListFragment artistsListFragment = new AllSearchResultArtistsListFragment();
                    artistsListFragment.setEmbedded(true);
                    pageFragments.add(new PageFragmentItem(artistsListFragment, item.title));
                }
                break;
            }
        }

    }

    /**
     * Runs the search before setText; since the text is non-empty, the text watcher leaves the
     * results showing. The keyword is then added to history.
     */
    public AdapterView.OnItemClickListener hotWordClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String key = hotWords.get(position).name;

            AppLog.log(tag,"click keyword = " + key);
            search(key);
            searchEdit.setText(key);
            saveSearchHistory(key);
        }
    };

    /**
     * Same flow as a hot-word click, using the tapped history row's keyword.
     */
    public AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String key = historyItems.get(position).name;
            AppLog.log(tag, "search Key word = " + key);
            search(key);
            searchEdit.setText(key);
            saveSearchHistory(key);
        }
    };

    /**
     * An empty box is ignored. Otherwise it searches, saves the keyword, and hides the soft
     * keyboard for the clicked view's window.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            AppLog.log(tag, "Button is clicked,so search all songs!!!");
            String keyword = searchEdit.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            search(keyword);
            saveSearchHistory(keyword);
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Checks the matching tab button, then scrolls the title strip so that button is centred.
        // Example: strip width 400, button left 300 and width 100 give 300-200+50=150. A button at
        // left 50 gives -100, which is clamped to 0.
        @Override
        public void onPageSelected(int position) {
            titleItems.get(position).radioButton.setChecked(true);

            int containerWidth = titleScroll.getRight() - titleScroll.getLeft();
            int centerWidth = titleItems.get(position).radioButton.getRight() - titleItems.get(position).radioButton.getLeft();
            int left = titleItems.get(position).radioButton.getLeft() - containerWidth / 2 + centerWidth / 2;
            if (left < 0) {
                left = 0;
            }
            titleScroll.smoothScrollTo(left, 0);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Adds the keyword to the history store and persists it right away. The visible list only
     * picks it up on the next rebuildHistoryList.
     */
    public final void saveSearchHistory(String keyword) {
        SearchHistoryItem item = new SearchHistoryItem(keyword);
        historyManager.addHistory(item);
        historyManager.saveHistory();
    }

    /**
     * Hands the keyword to the tracks, albums and artists pages, using the enum values set by
     * initFragments as page indexes, so it must run after initViews. It then selects the first tab
     * and hides the first page. Setting the adapter on each search attaches the result pages,
     * which are not attached before the first search.
     */
    public final void search(String keyword) {
        ((AllSearchResultTracksListFragment)pageFragments.get(scroll_title.TRACKS.getValue()).fragment).setKeyWord(keyword);
        ((AllSearchResultAlbumsListFragment)pageFragments.get(scroll_title.ALBUM.getValue()).fragment).setKeyWord(keyword);
        ((AllSearchResultArtistsListFragment)pageFragments.get(scroll_title.ARTIST.getValue()).fragment).setKeyword(keyword);

        if (titleItems.size() > 0) {
            titleItems.get(0).radioButton.setChecked(true);
        }

        firstPage.setVisibility(View.INVISIBLE);
        viewPager.setAdapter(pagerAdapter);
        viewPager.invalidate();
        viewPageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds historyItems from the store, skipping null keywords and appending the blank
     * clear-all row. The adapter is created on the first call and reused after that. The block is
     * shown only when the store has entries, counting the skipped ones.
     */
    public final void rebuildHistoryList() {
        historyItems.clear();
        List<SearchHistoryItem> searchList = historyManager.getHistoryItems();
        AppLog.log(tag, "searchList.size = "+ searchList.size());
        for(SearchHistoryItem item : searchList ) {

            String keyword = item.getKeyword();
            AppLog.log(tag, "keyword = " + keyword);
            if (keyword != null) {
                historyItems.add(new BottomListItem(keyword));
            }
        }

        // Trailing empty item for the clear-history entry
        BottomListItem clearItem = new BottomListItem();
        historyItems.add(clearItem);


        if (historyAdapter == null) {
            historyAdapter = new SearchHistoryAdapter(getActivity(), historyItems);
            historyAdapter.setListener(historyListener);
            historyList.setAdapter(historyAdapter);
        } else {
            historyAdapter.setItems(historyItems);
        }
        historyLayout.setVisibility(searchList.size() > 0? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Does nothing while there are no hot words. The adapter is created on first use with the
     * cached orientation; later calls pass the updated list.
     */
    public final void refreshHotWordAdapter() {
        AppLog.log(tag,"updateHotWordArray now!!");
        if (!hotWords.isEmpty()) {
            if (hotWordAdapter == null) {
                hotWordAdapter = new HotwordAdapter(context, hotWords);
                hotWordGrid.setAdapter(hotWordAdapter);
                hotWordAdapter.setLandscape(isLandscape);
            } else {
                hotWordAdapter.setItems(hotWords);
            }
        }
    }


    /**
     * Creates one button per tab in order and checks the first, matching the pager's initial page
     * 0.
     */
    public void addTitleButtons() {
        for (TitleItem item : titleItems) {
            addTitleButtonView(item);
        }

        if (titleItems.size() > 0) {
            titleItems.get(0).radioButton.setChecked(true);
        }
    }
}
