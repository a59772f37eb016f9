/*
 * Presents the phone's local music as four swipeable pages (folders, tracks, albums and artists),
 * each an embedded list fragment held in a ViewPager, with a row of radio buttons acting as tabs.
 * The tabs list owns each page's fragment, title, icon and button. selectedIndex keeps pager and
 * buttons in step: a swipe checks the matching button, and a button click moves the pager. On a
 * configuration change the button row is rebuilt for the new orientation. While the fragment is
 * hidden across a pause, the folder page's move dialog is dismissed, and pendingNotify brings it
 * back on the next visible resume.
 */
package com.minelix.ams501.fragment;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class PhoneMainFragment extends BaseSupportFragment {

    @Override
    public String getFragmentName() {
        return "PhoneMainFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_phone_main;
    }

    /**
     * Tabs must be filled before initPager, since rebuildLayout creates one button per tab and the
     * adapter's page count is the list's size. Each tab's index equals its position in the list,
     * which the click handler relies on.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // On a recreated view the tabs and their child fragments already exist and are reused.
        if (this.tabs.isEmpty()) {
            PhoneFolderListFragment phoneFolderListFragment = new PhoneFolderListFragment();
            phoneFolderListFragment.setEmbedded(true);
            this.tabs.add(new TabItem(phoneFolderListFragment, R.string.folder, R.drawable.sbtn_folder, 0));
            PhoneTrackListFragment phoneTrackListFragment = new PhoneTrackListFragment();
            phoneTrackListFragment.setEmbedded(true);
            this.tabs.add(new TabItem(phoneTrackListFragment, R.string.track, R.drawable.sbtn_track, 1));
            PhoneAlbumListFragment phoneAlbumListFragment = new PhoneAlbumListFragment();
            phoneAlbumListFragment.setEmbedded(true);
            this.tabs.add(new TabItem(phoneAlbumListFragment, R.string.album, R.drawable.sbtn_album, 2));
            PhoneArtistListFragment phoneArtistListFragment = new PhoneArtistListFragment();
            phoneArtistListFragment.setEmbedded(true);
            this.tabs.add(new TabItem(phoneArtistListFragment, R.string.artist, R.drawable.sbtn_artist, 3));
        }
        this.setCurrentTab(R.drawable.bng_media);
        this.initPager(view);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        this.rebuildLayout(this.getView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * When paused while hidden, the move dialog is dismissed if the current page is a visible
     * folder list. pendingNotify records that onResume should show it again. The pager must
     * already exist, because its current item picks the tab.
     */
    @Override
    public void onPause() {
        super.onPause();

        for (TabItem tabItem : this.tabs) {
            Fragment fragment = tabItem.fragment;
            fragment.isAdded();
        }

        if (this.isHidden()) {
            this.pendingNotify = true;
            TabItem currentTab = this.tabs.get(this.pager.getCurrentItem());
            if (currentTab.fragment instanceof PhoneFolderListFragment) {
                AppLog.log("PhoneMainFragment", "notify phonefolder fragment");
                if (currentTab.fragment.isVisible()) {
                    ((PhoneFolderListFragment) currentTab.fragment).dismissMoveDialog();
                }
            }
        }

    }

    /**
     * Acts only when the fragment is visible. It sets the title bar to the phone-music title with
     * icon 0 and index 0 and shows the bottom bar. If onPause set pendingNotify, it clears the
     * flag and reshows the move dialog on a visible folder page.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.isFragmentVisible()) {
            if (this.firstLoad) {
                this.firstLoad = false;
            }

            if (this.getTitleBarFragment() != null) {
                this.getTitleBarFragment().setTitleAndIcon(this.getResources().getString(R.string.music_phone), 0);
                this.getTitleBarFragment().setParentVisible(true);
                this.getTitleBarFragment().onIndexSelected(0);
            }

            if (this.getBottomBarFragment() != null) {
                this.getBottomBarFragment().setBottomBarVisible(true);
            }

            for (TabItem tabItem : this.tabs) {
                Fragment fragment = tabItem.fragment;
                fragment.isAdded();
            }

            if (this.pendingNotify) {
                this.pendingNotify = false;
                TabItem currentTab = this.tabs.get(this.pager.getCurrentItem());
                if (currentTab.fragment instanceof PhoneFolderListFragment) {
                    AppLog.log("PhoneMainFragment", "notify phonefolder fragment");
                    if (currentTab.fragment.isVisible()) {
                        ((PhoneFolderListFragment) currentTab.fragment).showMoveDialog();
                    }
                }
            }

        }
    }

    /**
     * isTablet follows orientation and is true in landscape. titleContainer is looked up after the
     * re-inflation, so the new buttons go into the parent_title of the current tree. In landscape
     * a spacer goes before every button plus one after the last, so four tabs give five spacers
     * around four buttons.
     */
    public void rebuildLayout(View contentView) {
        this.isTablet = CommonUtils.isLandscape(this.getActivity());
        this.replaceContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService("layout_inflater");
        View linearLayout = inflater.inflate(R.layout.phone_main_replace_1, this.replaceContainer, false);
        this.replaceContainer.addView(linearLayout);
        this.titleContainer = (ViewGroup) contentView.findViewById(R.id.parent_title);

        for (TabItem item : this.tabs) {
            if (this.isTablet) {
                this.addSpacer(1);
            }

            this.addTabButton(item);
        }

        if (this.isTablet) {
            this.addSpacer(1);
        }

        // Re-checks the selected button on a later main-loop turn, after the new buttons exist, so
        // the highlighted tab survives a rebuild. The size check avoids indexing an empty list.
        this.handler.post(new Runnable() {
            public void run() {
                if (PhoneMainFragment.this.tabs.size() > 0) {
                    PhoneMainFragment.this.tabs.get(PhoneMainFragment.this.selectedIndex).button.setChecked(true);
                }

            }
        });
    }

    /**
     * replaceContainer must be assigned before rebuildLayout, which empties and refills it. An
     * offscreen limit of 5 exceeds the at most three neighbours of a four-page pager, so every
     * page stays created once loaded.
     */
    public void initPager(View view) {
        this.replaceContainer = (ViewGroup) view.findViewById(R.id.parent_replace_1);
        this.rebuildLayout(view);
        this.pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
        this.pager = (ViewPager) view.findViewById(R.id.pager_media);
        this.pager.setOffscreenPageLimit(5);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Swipe path: the new position becomes selectedIndex and its button is checked.
            public void onPageSelected(int position) {
                PhoneMainFragment.this.selectedIndex = position;
                TabItem tabItem = PhoneMainFragment.this.tabs.get(position);
                tabItem.button.setChecked(true);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Adds a zero-width, 1-pixel-high view whose params get weight 1 after it is added. In
     * landscape, each spacer therefore takes an equal share of the width the buttons leave over.
     */
    public void addSpacer(int weight) {
        View spacer = new View(this.getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1);
        spacer.setLayoutParams(params);
        this.titleContainer.addView(spacer);
        LinearLayout.LayoutParams theParams = (LinearLayout.LayoutParams)spacer.getLayoutParams();
        theParams.weight = 1.0F;
    }

    /**
     * The inflated item is cast straight to RadioButton. Portrait puts the icon above the text and
     * gives each button weight 1, so the buttons split the row evenly. Landscape puts the icon
     * left of the text and leaves spacing to the spacers.
     */
    public void addTabButton(final TabItem item) {
        AppLog.log("PhoneMainFragment", String.format("addTitleButtonView"));
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService("layout_inflater");
        View view = inflater.inflate(R.layout.device_viewpager_title_item, this.titleContainer, false);
        item.button = (RadioButton) view;
        view.setTag(item);
        if (!this.isTablet) {
            item.button.setText(item.title);
            item.button.setCompoundDrawables((Drawable) null, item.icon, (Drawable) null, (Drawable) null);
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            linearLayoutParams.weight = 1.0F;
        } else {
            item.button.setText(item.title);
            item.button.setCompoundDrawables(item.icon, (Drawable) null, (Drawable) null, (Drawable) null);
        }

        item.button.setTag(item);
        item.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RadioButton button = (RadioButton) view;
                boolean isChecked = button.isChecked();
                AppLog.log("PhoneMainFragment", String.format("onCheckedChanged,%s isChecked=%b", button.getText(), isChecked));
                // Click path: only a checked button moves the pager, to the tab's index.
                if (isChecked) {
                    TabItem item1 = (TabItem) view.getTag();
                    PhoneMainFragment.this.pager.setCurrentItem(item1.index);
                    PhoneMainFragment.this.selectedIndex = item1.index;
                }

            }
        });
        this.titleContainer.addView(view);
    }

    public boolean firstLoad = true;
    /**
     * Shared by the swipe listener, the click handler and the posted re-check in rebuildLayout; it
     * starts at the first tab.
     */
    public int selectedIndex = 0;
    public ViewPager pager;
    public TabPagerAdapter pagerAdapter;
    public ViewGroup titleContainer;
    public ViewGroup replaceContainer;
    public boolean pendingNotify = false;
    public boolean isTablet = false;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    public Handler handler = new Handler();

    /**
     * Hands the pager the fragments already stored in tabs rather than new ones.
     * FragmentPagerAdapter asks getItem only when the child fragment manager holds no fragment for
     * that position.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PhoneMainFragment.this.tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            AppLog.log("PhoneMainFragment", "getItem====================" + position);
            return PhoneMainFragment.this.tabs.get(position).fragment;
        }
    }

    public class TabItem {
        public String title;
        public Drawable icon;
        public Fragment fragment;
        public RadioButton button;
        public int index;

        /**
         * Title and drawable are resolved from the fragment's resources here, so the fragment must
         * be attached. Bounds are set to the intrinsic size because setCompoundDrawables, unlike
         * its WithIntrinsicBounds variant, uses whatever bounds the drawable already has.
         */
        public TabItem(Fragment fragment, int titleId, int drawableId, int index) {
            this.fragment = fragment;
            this.title = PhoneMainFragment.this.getResources().getString(titleId);
            this.icon = PhoneMainFragment.this.getResources().getDrawable(drawableId);
            this.icon.setBounds(new Rect(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight()));
            this.index = index;
        }
    }

    /**
     * Filled once and kept for the fragment's lifetime, so a recreated view reuses the same
     * TabItems and page fragments.
     */
    public List<PhoneMainFragment.TabItem> tabs = new ArrayList<>();
}
