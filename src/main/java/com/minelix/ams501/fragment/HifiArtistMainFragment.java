/*
 * Loads the artist categories from HifiApi on the first visible resume and shows each as a tab in
 * a horizontal strip above a ViewPager. setCategories builds a CategoryTab per category and a
 * matching CategoryItem, then bindPager sets the adapter and inflates the tab buttons. The adapter
 * makes an embedded HifiArtistListFragment per page, which holds back its own loading until it is
 * visible. Tab clicks move the pager, and page changes check the tab and scroll it toward the
 * centre, so the two stay in step through the tab index. Child fragments are kept by weak
 * reference so hidden changes can be passed on.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.ArtistCategory;
import com.minelix.ams501.hifi.data.ArtistCategoryList;

import com.minelix.ams501.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HifiArtistMainFragment extends BaseSupportFragment {
    private static final String TAG = "HifiArtistMainFragment";

    public View emptyView;
    public View errorView;
    public boolean selectFirst;
    public String selectedName;
    public View busyView;

    /**
     * Set back to true on a failed category request, so the next visible resume tries again.
     */
    public boolean firstLoad = true;

    /**
     * Tab indexes follow list order, so tab i and pager page i show the same category.
     */
    public void setCategories(List<ArtistCategory> list) {
        fragments.clear();
        int i=0;
        for (ArtistCategory category:list) {
            categoryTabs.add(new CategoryTab(category.getName(),i,category.getId()));
            i++;
        }
        for (CategoryTab tab:categoryTabs) {
            categoryItems.add(new CategoryItem(tab.name,tab.id));
        }
        bindPager();
    }

    public class CategoryPagerAdapter extends FragmentPagerAdapter {
        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return categoryItems.size();
        }

        /**
         * Called by the pager when it needs a page fragment. Each page is embedded, so it waits
         * for onVisible before loading, and it is recorded weakly so a discarded page can still be
         * collected.
         */
        @Override
        public Fragment getItem(int position) {
            CategoryItem item = categoryItems.get(position);
            HifiArtistListFragment fragment = new HifiArtistListFragment();
            fragment.setCategoryId(item.id);
            fragment.setEmbedded(true);
            fragments.add(new WeakReference<>(fragment));
            return fragment;
        }
    }

    public CategoryPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    public ViewGroup titleContainer;
    public HorizontalScrollView titleScroll;
    public ArrayList<WeakReference<HifiArtistListFragment>> fragments = new ArrayList<>();

    /**
     * Keeps only the category id; the name passed in is not stored.
     */
    public class CategoryItem {
        public long id;

        public CategoryItem(String name,long id) {
            this.id = id;
        }
    }

    public class CategoryTab {
        public String name;
        public RadioButton button;
        public int index;
        public int id;

        public CategoryTab(String name,int index,int id) {
            this.name = name;
            this.index = index;
            this.id = id;
        }
    }

    public List<CategoryItem> categoryItems;
    public List<CategoryTab> categoryTabs;

    public void setSelectFirst(boolean selectFirst) {
        this.selectFirst = selectFirst;
    }

    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_music;
    }

    @Override
    public void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        categoryTabs = new ArrayList<>();
        categoryItems = new ArrayList<>();
        new ToastHelper(getActivity());
        initViews(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        super.onDestroy();
    }

    /**
     * Passes the hidden state on to each page fragment that has not been collected.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (fragments != null) {
            for (WeakReference<HifiArtistListFragment> weakfragment : fragments) {
                HifiArtistListFragment fragment = weakfragment.get();
                if (fragment != null) {
                    fragment.onHiddenChanged(hidden);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does nothing while the fragment is not visible, so a hidden instance neither loads
     * categories nor changes the title bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isFragmentVisible()) {
            return;
        }

        if (firstLoad) {
            firstLoad = false;
            loadCategories();
        }
        if (getTitleBarFragment() != null) {
            // The title is set only when selectFirst was requested, and it uses selectedName.
            if (selectFirst) {
                getTitleBarFragment().setTitleAndIcon(selectedName, 0);
            }
            getTitleBarFragment().setBackVisible(true);
        }
        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
    }

    /**
     * Called once the categories arrive. The first tab is checked only if one exists, so an empty
     * list leaves the strip empty.
     */
    public void bindPager() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                categoryTabs.get(position).button.setChecked(true);
                int width = titleScroll.getRight()-titleScroll.getLeft();
                int tabwidth = categoryTabs.get(position).button.getRight()-categoryTabs.get(position).button.getLeft();
                int tabx = categoryTabs.get(position).button.getLeft();
                // Example: a 400 px strip and a 100 px tab at left 500 give 500 - 200 + 50 = 350,
                // which centres the tab. A tab at left 50 gives -100, which is clamped to 0.
                int x = tabx-width/2+tabwidth/2;
                if (x < 0) {
                    x = 0;
                }
                titleScroll.smoothScrollTo(x, 0);
            }
        });
        for (CategoryTab tab:categoryTabs) {
            addTitleButtonView(tab);
        }
        if (categoryTabs.size() > 0) {
            categoryTabs.get(0).button.setChecked(true);
        }
    }
    public void initViews(View view){
        emptyView = view.findViewById(R.id.list_empty_view);
        errorView = view.findViewById(R.id.list_error_view);
        // Uses the child fragment manager, so the page fragments belong to this fragment.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.pager_media);
        titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
        titleScroll = (HorizontalScrollView) view.findViewById(R.id.scroll_title);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        busyView = view.findViewById(R.id.img_busy);
        busyView.startAnimation(hyperspaceJumpAnimation);
        busyView.setVisibility(View.VISIBLE);
    }

    public void addTitleButtonView(CategoryTab tab) {
        AppLog.debug(TAG, String.format("addTitleButtonView"));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so the button gets the container's layout params and is then
        // added by hand at the end of the strip.
        tab.button = (RadioButton) inflater.inflate(R.layout.xm_viewpager_title_item, titleContainer, false);
        // The tag holds the tab, so the click handler can find its page index.
        tab.button.setTag(tab);
        tab.button.setText(tab.name);
        tab.button.setTag(tab);
        tab.button.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View buttonView) {
                // Only a click that leaves the button checked moves the pager.
                boolean checked = ((RadioButton)buttonView).isChecked();
                    AppLog.debug(TAG, String.format("onCheckedChanged,%s isChecked=%b", ((RadioButton)buttonView).getText(), checked));
                    if (checked) {
                        CategoryTab tab = (CategoryTab) buttonView.getTag();
                        viewPager.setCurrentItem(tab.index);
                    }
                }
            });
        titleContainer.addView(tab.button);
    }

    public boolean loadingCategories = false;

    /**
     * Static setter used by the anonymous callback; it returns the value it set.
     */
    public static boolean setLoadingCategories(HifiArtistMainFragment f, boolean loading) {
        f.loadingCategories = loading;
        return loading;
    }

    /**
     * Only one category request runs at a time. On error the error view is shown and the request
     * is made again on the next resume.
     */
    public void loadCategories(){
        if (loadingCategories) {
            return;
        }
        loadingCategories = true;
        HashMap<String, Object> parameters = new HashMap<>();
        HifiApi.getArtistCategories(parameters, new ResultCallback<ArtistCategoryList>() {
            @Override
            public void onError(int errorCode, String message) {
                if (isViewDestroyed()) return;
                // The flag is cleared so a later request is not stopped by the guard.
                setLoadingCategories(HifiArtistMainFragment.this, false);
                firstLoad = true;
                errorView.setVisibility(View.VISIBLE);
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ArtistCategoryList data) {
                AppLog.debug(TAG,"data=" + data);
                if (isViewDestroyed()) return;
                // A null reply or a null list leaves the views as they were and only stops the
                // spinner and clears the loading flag.
                if (data != null && data.getList() != null) {
                    AppLog.debug(TAG, "getArtistCategory ok,data.getList()=" + data.getList());
                    // An empty list hides the pager and shows the empty view instead.
                    if (data.getList().size() > 0) {
                        viewPager.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        viewPager.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    errorView.setVisibility(View.GONE);

                    setCategories(data.getList());
                }
                busyView.clearAnimation();
                busyView.setVisibility(View.GONE);
                setLoadingCategories(HifiArtistMainFragment.this, false);
            }
        });
    }

}
