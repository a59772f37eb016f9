/*
 * Hosts a ViewPager of child fragments under two radio buttons, one per page. onViewCreated fills
 * pagerEntries before setupViews, so the adapter and the offscreen limit see the entries. Page
 * swipes check the matching button, and clicks on a checked button move the pager. A Handler drops
 * messages once the view is destroyed, and pending "1" messages are removed on destroy.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.ams501.R;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseSupportFragment {

    public boolean needsResumeRefresh = true;

    public ViewPager mediaPager;
    public PagedrawAdapter pagerAdapter;

    public RadioButton mineMusicButton;
    public RadioButton musicLibButton;

    /**
     * Message handling does nothing once viewDestroyed is set, so late messages cannot touch
     * views; every message falls to the default branch.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (viewDestroyed) {
                return;
            }
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    @Override
    public String getFragmentName() {
        return "MainFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_new;
    }

    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);


        // The entry must be in the list before setupViews, because the adapter count and the
        // offscreen limit are read from pagerEntries there.
        pagerEntries.add(new PagerEntry(new PhoneMainFragment(), "MyMusic"));

        setupViews(v);
    }


    @Override
    public void onDestroy() {
        // Clears pending messages with what == 1 before the fragment is torn down.
        handler.removeMessages(1);
        super.onDestroy();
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

        mineMusicButton = (RadioButton) v.findViewById(R.id.btn_mine_music);

        musicLibButton = (RadioButton) v.findViewById(R.id.btn_music_lib);

        pagerAdapter = new PagedrawAdapter(getChildFragmentManager());
        mediaPager = (ViewPager) v.findViewById(R.id.pager_media);
        mediaPager.setAdapter(pagerAdapter);
        mediaPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio buttons in step with swipes: page 0 checks mineMusicButton, page
                // 1 checks musicLibButton, any other position changes nothing.
                switch (position) {
                    case 0:
                        mineMusicButton.setChecked(true);
                        break;
                    case 1:
                        musicLibButton.setChecked(true);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }


        });
        // With the limit equal to the entry count, every page stays alive instead of being rebuilt
        // when scrolled away.
        mediaPager.setOffscreenPageLimit(pagerEntries.size());

        mineMusicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pager moves only when the click leaves the button checked.
                if (mineMusicButton.isChecked()) {
                    mediaPager.setCurrentItem(0);
                }
            }
        });


        musicLibButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (musicLibButton.isChecked()) {
                    mediaPager.setCurrentItem(1);
                }
            }
        });

    }


    public List<PagerEntry> pagerEntries = new ArrayList<>();

    /**
     * The title passed in is not kept; only the fragment is stored.
     */
    public class PagerEntry {
        public Fragment fragment;

        public PagerEntry(Fragment fragment, String title) {
            this.fragment = fragment;
        }
    }

    public class PagedrawAdapter extends FragmentPagerAdapter {

        public PagedrawAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pagerEntries.size();
        }

        /**
         * Returns the stored instance rather than building a new one, so each position maps to the
         * same fragment object held in the list.
         */
        @Override
        public Fragment getItem(int position) {
            return pagerEntries.get(position).fragment;
        }
    }

}
