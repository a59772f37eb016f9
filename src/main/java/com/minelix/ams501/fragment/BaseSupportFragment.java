package com.minelix.ams501.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
    }

    @Override
    public void onResume() {
        super.onResume();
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
     * True while the fragment is added, not hidden by a fragment transaction, and (as a pager
     * page) the page the user sees.
     */
    public boolean isFragmentVisible() {
        return isAdded() && !isHidden() && getUserVisibleHint();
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
