/*
 * Builds the sound-effect screen as a ViewPager of child fragments with a row of dot indicators,
 * and closes the screen when the device reports a DSP insertion. onViewCreated registers the idle
 * listener and fills pages. A device with a DSP gets one DSP page; any other device gets the EQ,
 * balance and delay pages. It then calls setupViewPager, which needs pages already filled, because
 * both the adapter's count and the number of dots come from that list. indicatorViews keeps one
 * dot per page in page order, and the page-change listener relies on that order to focus the dot
 * of the selected page.
 */
package com.minelix.ams501.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.ams501.R;
import com.minelix.ams501.util.DeviceIdleWatcher;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfo;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class AudioMainFragment extends BaseSupportFragment {

    public MainPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public boolean firstShow = true;
    public List<ImageView> indicatorViews = new ArrayList<>();
    public List<PageEntry> pages = new ArrayList<>();
    /**
     * Holds the fragment shown for one pager page; the adapter hands out this same instance from
     * getItem.
     */
    public class PageEntry {
        public Fragment fragment;
        public PageEntry(Fragment f,String name) {
            fragment = f;
        }
    }
    public AudioMainFragment() {
        super();
    }

    @Override
    public String getFragmentName() {
        return "AudioMainFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_audio_main;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // The listener is added per view and removed in onDestroyView, so it only reacts while
        // this screen has a view.
        appContext.mBcsIdleManager.addListener(idleListener);
        // Both lists are cleared because onViewCreated runs for every new view of the same
        // fragment instance; without this a recreated view would append a second set of pages and
        // dots.
        pages.clear();
        indicatorViews.clear();
        if (appContext.isDeviceHasDsp()) {
            pages.add(new PageEntry(new AudioDspFragment(), "Dsp"));
        }
        else {
            pages.add(new PageEntry(new AudioEqFragment(), "Eq"));
            pages.add(new PageEntry(new AudioBalanceFragment(), "Balance"));
            pages.add(new PageEntry(new AudioDelayFragment(), "Delay"));
        }
        setupViewPager(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appContext.mBcsIdleManager.removeListener(idleListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume while hidden or while not the current pager page leaves the title bar and
        // bottom bar alone.
        if(!isFragmentVisible()) {
            return;
        }
        if(firstShow) {
            firstShow = false;
        }
        if(getTitleBarFragment() != null) {
            getTitleBarFragment().setParentVisible(true);
            getTitleBarFragment().setTitleAndIcon(appContext.getString(R.string.sound_effect),0);
        }
        if(getBottomBarFragment() != null) {
            getBottomBarFragment().setBottomBarVisible(false);
        }
    }

    public void setupViewPager(View root) {

        // The child fragment manager makes the page fragments children of this fragment rather
        // than of the activity.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) root.findViewById(R.id.pager_media);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The dot whose position equals the selected page gets the focused drawable and
                // every other dot the plain one; with three dots and i = 1, dots 0 and 2 turn
                // plain and dot 1 turns focused.
                int index = 0;
                for (ImageView imageView : indicatorViews) {
                    imageView.setImageResource(i != index ? R.drawable.oval_indicator : R.drawable.oval_indicator_focused);
                    index++;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        ViewGroup indicatorContainerView = (ViewGroup) root.findViewById(R.id.parent_indicator);
        int index = 0;
        for (PageEntry e : pages) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The same span_page_indicator padding on the left and right spaces neighbouring dots
            // apart.
            imageView.setPadding(getResources().getDimensionPixelSize(R.dimen.span_page_indicator), 0, getResources().getDimensionPixelSize(R.dimen.span_page_indicator), 0);
            // The first dot starts focused to match the pager's initial page 0, since
            // onPageSelected is not called for that page.
            imageView.setImageResource(index == 0 ? R.drawable.oval_indicator_focused : R.drawable.oval_indicator);
            indicatorViews.add(imageView);
            indicatorContainerView.addView(imageView);
            index++;
        }
    }

    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Return the Fragment associated with a specified position.
         *
         * @param position
         */
        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in onViewCreated instead of creating a new fragment for
            // the position.
            return pages.get(position).fragment;
        }
    }

    public DeviceIdleWatcher.IdleListener idleListener = new DeviceIdleWatcher.IdleListener() {
        @Override
        public void onIdleInfo(DeviceIdleInfoList dl) {
            // Only TYPE_DspInsert entries are acted on; once one reports dspinsert as true, a
            // toast is shown and this screen is closed through the main controller.
            for (DeviceIdleInfo lt : dl.mIdleList) {
                if(lt.type == DeviceIdleInfo.TYPE.TYPE_DspInsert) {
                    AppLog.debug(getFragmentName(),"dspinsert = " + lt.dspinsert);
                    if(lt.dspinsert) {
                        showToast(appContext.getString(R.string.setting_dsp_insert));
                        getMainController().closeFragment(AudioMainFragment.this);
                    }
                }
            }

        };
    };
}
