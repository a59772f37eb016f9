package com.minelix.ams501.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.minelix.ams501.util.FragmentActions;
import com.minelix.dms500.AppContext;
import com.quaronia.library.framework.AbsSupportFragment;

import com.minelix.ams501.util.AppLog;

import com.minelix.ams501.MainController;
import com.minelix.ams501.MainHost;

import app.prefs.AppSettings;

/**
 * Base for screens inside a MainHost activity. Its helpers reach the title bar, bottom bar and
 * controller through that host.
 */
public abstract class BaseSupportFragment extends AbsSupportFragment {
    public AppSettings settings;
    public AppContext appContext;
    public BaseSupportFragment() {
        super();
    }
    public void setCurrentTab(int currentItem) {
        FragmentActions.sendWithId(getMainHost(),currentItem);
    }
    public BottomBarFragment getBottomBarFragment() {
        return FragmentActions.getBottomBarFragment(getMainHost());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.debug("BaseSupportFragment", "onConfigurationChanged=" + newConfig);
        appContext.updateLocale(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext and settings exist only from onCreate onward, never in the constructor.
        appContext = AppContext.getInstance();
        settings = AppSettings.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("BaseSupportFragment", String.format("%s onCreateView", getFragmentName()));
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inPager || embedded) {
            checkVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inPager || embedded) {
            checkVisibility();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.minelix.ams501.mpc.MPD_CMD_RECEIVE");
        // From Android 13 on, a receiver of app broadcasts states that it is not exported (the
        // broadcasts come from this app only); targeting 34 makes that mandatory.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(mpdCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mpdCommandReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mpdCommandReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // A page whose view goes away stops being shown, so the next view gets onVisible again.
        if (pageShown) {
            pageShown = false;
            onInvisible();
        }
        super.onDestroyView();
    }

    /**
     * Passes the MPD command broadcasts (action com.minelix.ams501.mpc.MPD_CMD_RECEIVE, command
     * number in the "CMD" extra) to onReceive while the fragment is started.
     */
    public BroadcastReceiver mpdCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseSupportFragment.this.onReceive(context, intent);
        }
    };

    /**
     * Called with each MPD command broadcast received between onStart and onStop.
     */
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Set through setEmbedded(true) by a parent that shows this fragment as one of its pages: such a
     * page leaves its first load and its title bar to onVisible instead of doing them on resume.
     */
    public boolean embedded;

    /**
     * True once a pager has called setUserVisibleHint, which only pagers do.
     */
    public boolean inPager;

    /**
     * The state last passed to onHiddenChanged, by a fragment transaction or by a parent that
     * forwards its own hidden state to its pages.
     */
    public boolean hiddenByHost;

    /**
     * True from onVisible until the following onInvisible.
     */
    public boolean pageShown;

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Called when this page becomes the one shown: resumed, with a view, not hidden and (in a
     * pager) the current page.
     */
    protected void onVisible() {
    }

    /**
     * Called when a page that got onVisible stops being shown, or loses its view.
     */
    protected void onInvisible() {
    }

    /**
     * Calls onVisible or onInvisible when the shown state differs from the one last reported.
     * Pages are checked on resume, on hidden changes and when the pager switches pages; other
     * fragments only when they call this themselves.
     */
    public void checkVisibility() {
        boolean shown = !paused && !isViewDestroyed() && isFragmentVisible();
        if (shown == pageShown) {
            return;
        }
        pageShown = shown;
        if (shown) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        inPager = true;
        checkVisibility();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        hiddenByHost = hidden;
        if (inPager || embedded) {
            checkVisibility();
        } else if (!hidden && isResumed()) {
            // A screen shown again (the one above it closed, or switched back to) sets up the
            // title and bars and reloads what it marked, as when it resumes; so do the screens
            // inside it.
            onResume();
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof BaseSupportFragment && !child.isHidden()) {
                    child.onHiddenChanged(false);
                }
            }
        }
    }

    public MainHost getMainHost() {
        // The cast fails if the hosting activity is not a MainHost, and returns null while
        // detached.
        return (MainHost)getActivity();
    }
    public MainController getMainController() {
        return FragmentActions.getPlayerController(getMainHost());
    }
    public TitleBarFragment getTitleBarFragment() {
        return FragmentActions.getTitleBarFragment(getMainHost());
    }

    /**
     * True while the fragment is added, not hidden (by a fragment transaction or by a parent
     * passing on its onHiddenChanged), and (as a pager page) the page the user sees.
     */
    public boolean isFragmentVisible() {
        return isAdded() && !isHidden() && !hiddenByHost && getUserVisibleHint();
    }

    public void setTitleText(String text) {
        FragmentActions.setTitle(getMainHost(),text);
    }

    public void showToast(String text) {
        appContext.toast(text);
    }

    public void showToastDetail(String text, int duration, String detailText) {
        appContext.toast(text, duration, detailText);
    }
}
