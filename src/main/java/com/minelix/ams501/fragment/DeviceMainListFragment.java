/*
 * Builds a tabbed screen for browsing the device library. onViewCreated fills tabs with six
 * embedded list fragments, and appContext.mShowTreeFile picks either a DeviceFolderListFragment or
 * a DeviceTrackFolderListFragment for the first tab. It then calls initViewPager, which wires a
 * ViewPager and a row of radio-button titles to that same list. The pager adapter works by list
 * position, while the title buttons use each TabItem's index, so the two must stay equal.
 * currentPage is shared by the page-change listener, the button click handler and the deferred
 * re-check in setupTabs. A configuration change rebuilds the title row so the icon placement
 * follows the orientation.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.minelix.ams501.util.CommonUtils;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceMainListFragment extends BaseSupportFragment {

    /**
     * Set to true by initViewPager and cleared by the next onResume.
     */
    public boolean initPending;

    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public ViewGroup replaceContainer;
    public ViewGroup titleContainer;
    public HorizontalScrollView titleScroll;

    /**
     * Taken from the orientation in setupTabs; when true, addTabButton puts the icon on the
     * button's left side instead of above the text.
     */
    public boolean drawableOnRight = false;
    /**
     * Position in tabs of the selected page. The page listener and button clicks update it, and
     * setupTabs' posted runnable reads it to re-check the right button after a rebuild.
     */
    public int currentPage = 0;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    public Handler handler=new Handler();

    @Override
    public String getFragmentName() {
        return "DeviceMainListFragment";
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_main_list;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // The flag picks the first tab's fragment type, and onResume branches on the same flag
        // before casting the current page. The flag and the tab type must therefore agree.
        if(appContext.mShowTreeFile) {
            DeviceFolderListFragment folderListFragment = new DeviceFolderListFragment();
            folderListFragment.setEmbedded(true);
            // The last argument is the pager position the button click jumps to. The values 0 to 5
            // match the order in which tabs are appended.
            tabs.add(new TabItem(folderListFragment, R.string.folder, R.drawable.sbtn_folder, 0));
        }else
        {
            DeviceTrackFolderListFragment deviceTrackFolderListFragment = new DeviceTrackFolderListFragment();
            deviceTrackFolderListFragment.setEmbedded(true);
            tabs.add(new TabItem(deviceTrackFolderListFragment, R.string.folder, R.drawable.sbtn_folder, 0));
        }
        DeviceTrackListFragment deviceTrackListFragment = new DeviceTrackListFragment();
        deviceTrackListFragment.setEmbedded(true);
        tabs.add(new TabItem(deviceTrackListFragment, R.string.track, R.drawable.sbtn_track, 1));

        DeviceAlbumListFragment deviceAlbumListFragment = new DeviceAlbumListFragment();
        deviceAlbumListFragment.setEmbedded(true);
        tabs.add(new TabItem(deviceAlbumListFragment, R.string.album, R.drawable.sbtn_album, 2));
        DeviceArtistListFragment deviceArtistListFragment = new DeviceArtistListFragment();
        deviceArtistListFragment.setEmbedded(true);
        tabs.add(new TabItem(deviceArtistListFragment, R.string.artist, R.drawable.sbtn_artist, 3));

        DeviceGenreListFragment deviceGenreListFragment = new DeviceGenreListFragment();
        deviceGenreListFragment.setEmbedded(true);
        tabs.add(new TabItem(deviceGenreListFragment, R.string.genre, R.drawable.sbtn_genre, 4));

        DeviceComposerListFragment deviceComposerListFragment = new DeviceComposerListFragment();
        deviceComposerListFragment.setEmbedded(true);
        tabs.add(new TabItem(deviceComposerListFragment, R.string.composer, R.drawable.sbtn_composer, 5));
        // tabs must be complete before initViewPager, because setupTabs makes one button per entry
        // and the adapter's count is tabs.size().
        setCurrentTab(R.drawable.bng_media);
        initViewPager(view);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs setupTabs so drawableOnRight follows the new orientation. The replaceable
        // container is emptied and re-inflated, the buttons are recreated, and currentPage is
        // checked again.
        setupTabs(getView());
    }
    /**
     * Initialized at construction, so it is non-null by the time onViewCreated appends to it, even
     * though it is declared below that method.
     */
    public List<TabItem> tabs = new ArrayList<>();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The folder fragment's releaseDialogAndListener runs only when this whole fragment is
        // hidden and that folder tab is itself visible.
        for (TabItem tab : tabs) {
                tab.fragment.isAdded();
                if (isHidden()) {
                    if (tab.fragment instanceof DeviceFolderListFragment && tab.fragment.isVisible()){
                        AppLog.log("DeviceMainListFragment","notify Deivcefolder fragment");
                        ((DeviceFolderListFragment) tab.fragment).releaseDialogAndListener();
                    }
                }
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops before touching viewPager or tabs once the view is gone.
        if (isViewDestroyed()) {
            return;
        }

        if (initPending) {
            initPending = false;

        }

        if (getTitleBarFragment() != null) {
            getTitleBarFragment().setTitleAndIcon(getResources().getString(R.string.music_device), 0);
            getTitleBarFragment().setParentVisible(true);
            getTitleBarFragment().setBackVisible(true);
            getTitleBarFragment().onIndexSelected(1);
        }
        if (getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(true);
        }
         for (TabItem tab : tabs) {
                tab.fragment.isAdded();
            }
        // Only the fragment on the current pager page is asked to show its paste dialog, and only
        // if it is visible. viewPager must already exist, which initViewPager guarantees once the
        // view has been created.
        if(appContext.mShowTreeFile) {
            Fragment currentFragment = tabs.get(viewPager.getCurrentItem()).fragment;
            if (currentFragment instanceof DeviceFolderListFragment && currentFragment.isVisible()) {
                AppLog.log("DeviceMainListFragment", "notify Devicefolder fragment");
                ((DeviceFolderListFragment) currentFragment).showPasteDialogIfNeeded();
            }
        }else {
            Fragment currentFragment = tabs.get(viewPager.getCurrentItem()).fragment;
            if (currentFragment instanceof DeviceTrackFolderListFragment) {
                AppLog.log("DeviceMainListFragment", "notify DeivceTrackfolder fragment");
                if (currentFragment.isVisible()) {
                ((DeviceTrackFolderListFragment) currentFragment).showPasteDialogIfNeeded();
            }
        }
        }
    }

    /**
     * Needs replaceContainer to be set already; initViewPager looks it up before the first call.
     */
    public void setupTabs(View view) {
        drawableOnRight = CommonUtils.isLandscape(getActivity());
        replaceContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View replaceView = inflater.inflate(R.layout.device_main_replace_1, replaceContainer, false);
        replaceContainer.addView(replaceView);
        titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
        for (TabItem tab : tabs) {
            addTabButton(tab);
        }
        // Posted so the check runs after this call returns and the new buttons are in place. The
        // size guard skips an empty list, and currentPage is always a pager position within the
        // list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(tabs.size()>0){
                    tabs.get(currentPage).tabButton.setChecked(true);
                }
            }
        });
    }

    /**
     * Order matters here: the container is found first, then the buttons are built, and only then
     * is the adapter attached.
     */
    public void initViewPager(View view) {
        initPending = true;
        replaceContainer = (ViewGroup) view.findViewById(R.id.parent_replace_1);
        setupTabs(view);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.pager_media);
        // A limit of 5 keeps up to five pages alive on each side of the current one. With six
        // tabs, every page stays alive from any selection; for example, from page 0 pages 1 to 5
        // are retained.
        viewPager.setOffscreenPageLimit(5);
        titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
        titleScroll = (HorizontalScrollView) view.findViewById(R.id.scroll_title);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                tabs.get(currentPage).tabButton.setChecked(true);
                // keep the selected title button centered in the scroll view
                int scrollWidth = titleScroll.getRight() - titleScroll.getLeft();
                int buttonWidth = tabs.get(currentPage).tabButton.getRight() - tabs.get(currentPage).tabButton.getLeft();
                // Example: a scroll width of 400 with a button at left 500 and width 100 gives 500
                // - 200 + 50 = 350. The button's center at 550 then sits at the middle of the
                // visible 350 to 750 range.
                int scrollTo = tabs.get(currentPage).tabButton.getLeft() - scrollWidth / 2 + buttonWidth / 2;
                // The first buttons give negative targets, such as left 0 and width 100 giving
                // -150, so the value is clamped to 0.
                if (scrollTo < 0) {
                    scrollTo = 0;
                }
                titleScroll.smoothScrollTo(scrollTo, 0);
            }

        });
    }

    /**
     * An inner class, because the constructor reads resources through the enclosing fragment, so
     * it can only be built while that fragment can supply resources.
     */
    public class TabItem {
        public Fragment fragment;
        public String title;
        public Drawable icon;
        public RadioButton tabButton;
        public int index;

        public TabItem(Fragment fragment, int titleResId, int iconResId, int index) {
            this.fragment = fragment;
            title = getResources().getString(titleResId);
            icon = getResources().getDrawable(iconResId);
            // setCompoundDrawables draws using the drawable's existing bounds, so they are set
            // here to the intrinsic size.
            icon.setBounds(new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
            this.index = index;
        }
    }

    /**
     * Hands the pager the fragments that were already built in tabs rather than creating new ones.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            AppLog.log("DeviceMainListFragment", "getItem====================" + position);
            return tabs.get(position).fragment;
        }
    }


 /**
  * The inflated layout's root must itself be a RadioButton, because it is cast directly. The
  * TabItem is stored as the tag so the click handler can recover its index.
  */
 public void addTabButton(TabItem tab) {
        AppLog.log("DeviceMainListFragment", String.format("addTitleButtonView"));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.device_viewpager_title_item, titleContainer, false);
        tab.tabButton = (RadioButton) rootView;
        rootView.setTag(tab);
        RadioButton button = (RadioButton) rootView;
        button.setText(tab.title);
        // In portrait the icon sits above the text; in landscape it sits to the left.
        if (!drawableOnRight) {
            button.setCompoundDrawables(null, tab.icon, null, null);
        } else {
            button.setCompoundDrawables(tab.icon, null, null, null);
        }
        button.setTag(tab);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View buttonView) {
                RadioButton button = (RadioButton) buttonView;
                boolean isChecked = button.isChecked();
                AppLog.log("DeviceMainListFragment", String.format("onCheckedChanged,%s isChecked=%b", button.getText(), isChecked));
                // Acts only when the click leaves the button checked. setCurrentItem also triggers
                // onPageSelected, which re-checks the button and scrolls the title row.
                if (isChecked) {
                    TabItem tab = (TabItem) buttonView.getTag();
                    viewPager.setCurrentItem(tab.index);
                    currentPage=tab.index;
                }
            }
        });
        // Buttons are appended in tabs order, so their on-screen order matches the pager order.
        titleContainer.addView(rootView);
    }
}
