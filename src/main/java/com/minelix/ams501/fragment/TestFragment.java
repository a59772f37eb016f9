/*
 * Hosts a ViewPager whose pages come from pageList, which onViewCreated rebuilds with a single
 * track-list page before initPager runs. The adapter reads pageList on each call, so the list must
 * be filled before the adapter is set.
 */
package com.minelix.ams501.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.ams501.R;

import java.util.ArrayList;
import java.util.List;

public class TestFragment extends BaseSupportFragment {

    public boolean mFirstResume = true;

    public ViewPager pager;
    public TestPagerAdapter pagerAdapter;
    /**
     * Cleared on each view creation, so a rebuilt view does not add the page twice.
     */
    public List<PageItem> pageList = new ArrayList<PageItem>();

    @Override
    public String getFragmentName() {
        return "TestFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_test;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        pageList.clear();
        pageList.add(new PageItem(new PhoneTrackListFragment(), "Track"));

        initPager(view);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirstResume) {
            mFirstResume = false;
        }
    }

    public void initPager(View view) {
        // Uses the child fragment manager, so the pages belong to this fragment.
        pagerAdapter = new TestPagerAdapter(getChildFragmentManager());

        pager = (ViewPager) view.findViewById(R.id.pager_media);

        pager.setAdapter(pagerAdapter);
        // The limit equals the page count, so every page stays alive; with one page it is 1.
        pager.setOffscreenPageLimit(pageList.size());
    }

    public class TestPagerAdapter extends FragmentPagerAdapter {
        public TestPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pageList.get(position).fragment;
        }
    }

    public class PageItem {
        /**
         * The page shown for this entry; the title passed to the constructor is not kept.
         */
        public Fragment fragment;

        public PageItem(Fragment fragment, String title) {
            this.fragment = fragment;
        }
    }
}
