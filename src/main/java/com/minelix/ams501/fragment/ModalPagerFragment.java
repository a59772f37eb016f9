/*
 * Shows a swipeable pager of child fragments with a row of dot indicators, one per page.
 * onViewCreated rebuilds the page and indicator lists, then setupViews binds the adapter and
 * creates one ImageView dot per page. Selecting a page highlights the dot at the same index. The
 * pages and indicators lists are shared by the adapter, the dot builder and the page listener, so
 * their indexes must stay aligned.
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

import java.util.ArrayList;
import java.util.List;

public class ModalPagerFragment extends BaseSupportFragment {

    public boolean needsResumeRefresh = true;

    public ViewPager viewPager;

    public List<ImageView> indicators = new ArrayList<>();

    public PagesAdapter pagerAdapter;

    @Override
    public String getFragmentName() {
        return "ModalPagerFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_audio_main;
    }

    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);

        // Both lists are fields that outlive the view, so they are cleared before refilling;
        // otherwise a recreated view would get duplicate pages and dots.
        pages.clear();
        indicators.clear();

        // Two separate AudioEqFragment instances fill the two pages.
        pages.add(new PageEntry(new AudioEqFragment(), "Eq"));
        pages.add(new PageEntry(new AudioEqFragment(), "Eq"));

        setupViews(v);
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

        if (needsResumeRefresh) {
            needsResumeRefresh = false;

        }
    }

    public void setupViews(View v) {

        pagerAdapter = new PagesAdapter(getChildFragmentManager());
        viewPager = (ViewPager) v.findViewById(R.id.pager_media);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Dot i is focused only when i equals the selected position; e.g. selecting page 1
                // of 2 unfocuses dot 0 and focuses dot 1.
                int index = 0;
                for (ImageView indicator : indicators) {
                    indicator.setImageResource(position == index ? R.drawable.oval_indicator_focused : R.drawable.oval_indicator);
                    index++;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ViewGroup indicatorParent = (ViewGroup) v.findViewById(R.id.parent_indicator);
        int index = 0;
        // Dots are built in page order so dot index matches page index, each with
        // span_page_indicator padding on its left and right.
        for(PageEntry pe : pages) {
            ImageView indicator =new ImageView(getActivity());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicator.setLayoutParams(lp);
            indicator.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.span_page_indicator),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.span_page_indicator),
                    0
            );
            // Before any swipe the pager shows page 0, so only the first dot starts focused.
            indicator.setImageResource(index == 0 ? R.drawable.oval_indicator_focused : R.drawable.oval_indicator);
            indicators.add(indicator);
            indicatorParent.addView(indicator);
            index++;
        }
}


    public List<PageEntry> pages = new ArrayList<>();

    public class PageEntry {
        public Fragment fragment;

        /**
         * The title is dropped; only the fragment is kept.
         */
        public PageEntry(Fragment fragment, String title) {
            this.fragment = fragment;
        }
    }

    public class PagesAdapter extends FragmentPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance held in pages, so the adapter hands back the fragments made in
            // onViewCreated.
            return pages.get(position).fragment;
        }
    }

}
