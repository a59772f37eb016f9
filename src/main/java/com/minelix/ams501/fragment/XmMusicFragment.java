/*
 * Shows one category's tags as a row of radio title buttons above a ViewPager, with one embedded
 * XmAlbumListFragment per tag. The caller sets the category id, and optionally a title, before the
 * fragment is pushed. On the first visible resume, loadTags fetches the tags for that id and
 * chooses between the pager, empty and error views. populateTabs then turns the tags into the tab
 * and filter lists that setupPager binds to the pager and title row. Tapping a title button moves
 * the pager, and a page change checks its button and scrolls it to the center.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.ams501.R;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.tag.Tag;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.ActivityHelper;

public class XmMusicFragment extends BaseSupportFragment {

    /**
     * Once a response arrives, loadTags makes exactly one of viewPager, emptyView and errorView
     * visible.
     */
    public View emptyView;
    public View errorView;

    /**
     * Reset in onViewCreated, so each new view requests its tags once.
     */
    public boolean firstLoad = true;

    public ViewPager viewPager;
    public ViewGroup titleContainer;
    public HorizontalScrollView titleScroll;

    public TagPagerAdapter pagerAdapter;
    /**
     * tabs and filters are parallel: index i in each belongs to the same tag, and that index is
     * also the pager position.
     */
    public List<TagTab> tabs;
    public List<TagFilter> filters;

    /**
     * Weak, so album pages the pager's fragment manager releases are not kept alive. populateTabs
     * clears the list and getItem adds to it.
     */
    public ArrayList<WeakReference<XmAlbumListFragment>> albumFragments = new ArrayList<WeakReference<XmAlbumListFragment>>();


    /**
     * -1 until setCategoryId is called; loadTags sends the value as it is.
     */
    public long categoryId = -1;

    public boolean showTitle;
    public String title;

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getFragmentName() {
        return "XmMusicFragment";
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_music;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // Fresh lists for each view, so tabs from an earlier view are not added to the new title
        // row.
        tabs = new ArrayList<>();
        filters = new ArrayList<>();
        firstLoad = true;

        new ActivityHelper(getActivity());

        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hidden flag is passed to album pages that are still reachable; cleared references
        // are skipped.
        if(albumFragments!=null) {
            for (WeakReference<XmAlbumListFragment> weak : albumFragments) {
                XmAlbumListFragment album = weak.get();
                if (album != null) {
                    album.onHiddenChanged(hidden);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        if (!isFragmentVisible()) {
            return;
        }

        // Tags are requested once per view, on the first resume after it is created.
        if (firstLoad) {
            firstLoad = false;
            loadTags(categoryId);
        }

        if (getTitleBarFragment() != null) {
            // Without showTitle, the title bar keeps whatever title it already shows.
            if(showTitle){
                getTitleBarFragment().setTitleAndIcon(title, 0);
            }
            getTitleBarFragment().setParentVisible(true);
        }
        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
    }

    /**
     * Must run after tabs and filters are filled. It binds the adapter, adds one title button per
     * tab and checks the first.
     */
    public void setupPager() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Checking the button keeps the title row in step with swipes.
                tabs.get(position).button.setChecked(true);

                // Scroll so that the selected title button is centered
                int scrollwidth = titleScroll.getRight()- titleScroll.getLeft();
                int tabwidth = tabs.get(position).button.getRight() - tabs.get(position).button.getLeft();
                int scrollto = tabs.get(position).button.getLeft()-scrollwidth/2+tabwidth/2;
                if(scrollto<0){
                    scrollto = 0;
                }
                titleScroll.smoothScrollTo(scrollto,0 );
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        for ( TagTab tab :
                tabs) {
            addTitleButton(tab);
        }

        // With no tags, no button is checked.
        if (tabs.size() > 0) {
            tabs.get(0).button.setChecked(true);
        }
    }

    public void initViews(View view) {
        emptyView = view.findViewById(R.id.list_empty_view);
        errorView = view.findViewById(R.id.list_error_view);

         // Uses the child fragment manager, so the album pages belong to this fragment.
         pagerAdapter = new TagPagerAdapter(getChildFragmentManager());
         viewPager = (ViewPager) view.findViewById(R.id.pager_media);
         titleContainer= (ViewGroup) view.findViewById(R.id.parent_title);
         titleScroll = (HorizontalScrollView)view.findViewById(R.id.scroll_title);

    }

    public void addTitleButton(final TagTab tab) {
        AppLog.log("XmMusicFragment", String.format("addTitleButtonView"));
        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot false and added below, so the layout params come from
        // titleContainer.
        View v = inflator.inflate(R.layout.xm_viewpager_title_item, titleContainer, false);
        // The tab keeps its button so the page listener can check it. The button's tag points back
        // to the tab so the click handler can find the page index.
        tab.button = (RadioButton) v;
        tab.button.setTag(tab);
        RadioButton rb =(RadioButton) v;
        rb.setText(tab.title);
        rb.setTag(tab);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb =(RadioButton) v;
                boolean isChecked = rb.isChecked();
                AppLog.log("XmMusicFragment", String.format("onCheckedChanged,%s isChecked=%b", rb.getText(), isChecked));
                // Only a checked button moves the pager. tag.index matches the page position
                // because populateTabs numbers the tabs in list order.
                if (isChecked) {
                    TagTab tag = (TagTab) v.getTag();
                    viewPager.setCurrentItem(tag.index);
                }
            }
        });

        titleContainer.addView(v);
    }


    /**
     * True from the start of a request until a response is handled; loadTags returns at once while
     * it is set.
     */
    public boolean loadingTags = false;
    public void loadTags(long categoryId)  {
        if(loadingTags){
            return;
        }
        loadingTags =true;
        Map<String, String> params = new HashMap<String, String>();
        // The caller's category id, sent as a decimal string.
        params.put("category_id", "" + categoryId);
        params.put("type", "" + 0);
        CommonRequest.getTags(params, new IDataCallBack<TagList>() {
            @Override
            public void onSuccess(final TagList object) {
                AppLog.log("XmMusicFragment", "getCategories ok,object=" + object);
                // A late response leaves the views alone.
                if(isViewDestroyed()) return;
                if (object != null && object.getTagList() != null) {
                    AppLog.log("XmMusicFragment", "getCategories ok,object.getTagList()=" + object.getTagList());
                    // For an empty list the empty view is shown; populateTabs still runs and adds
                    // no tabs.
                    if (object.getTagList().size() > 0) {
                        viewPager.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        viewPager.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    errorView.setVisibility(View.GONE);
                    populateTabs(object.getTagList());
                }
                loadingTags = false;
            }

            @Override
            public void onError(int code ,String message) {
                AppLog.log("XmMusicFragment", "getCategories error,code=" + code + ",message=" + message);
                if(isViewDestroyed()) return;
                loadingTags = false;
                viewPager.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Appends one tab per tag, numbered from 0 in response order, then one filter per tab with the
     * same title, and builds the pager. Tabs are appended to whatever the lists already hold.
     */
    public void populateTabs(List<Tag> names) {
        // Old weak references are dropped; getItem adds new ones as pages are created.
        albumFragments.clear();
        int index = 0;
        for (Tag name :
                names) {
            tabs.add(new TagTab(name.getTagName(), index, null));
            index++;
        }
        for ( TagTab tab :
                tabs) {
            filters.add(new TagFilter(tab.title));
        }
        setupPager();
    }

    public class TagFilter {
        public String tag;
        public TagFilter(String tag){
                this.tag = tag;
            }
    }
    public class TagTab {
        public String title;
        /**
         * Null until addTitleButton inflates it.
         */
        public RadioButton button;
        public int index;
        public TagTab(String title, int index, String s){
            this.title = title;
            this.index = index;
        }
    }

    /**
     * The page count comes from filters. Each page is a new embedded album list for this
     * fragment's categoryId and the tag at that position. FragmentPagerAdapter calls getItem only
     * when it has no fragment yet for a position, and each call adds one weak reference.
     */
    public class TagPagerAdapter extends FragmentPagerAdapter {
        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public Fragment getItem(int position) {
            TagFilter f = filters.get(position);
            XmAlbumListFragment album = new XmAlbumListFragment();
            album.setCategoryId(categoryId);
            album.setTagName(f.tag);
            album.setEmbedded(true);
            albumFragments.add(new WeakReference<>(album));
            return album;
        }
    }

}
