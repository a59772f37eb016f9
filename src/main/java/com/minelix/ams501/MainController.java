package com.minelix.ams501;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.fragment.BaseSupportFragment;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;

/**
 * Keeps the stack of screens shown in one container of the activity. Only the top screen is
 * visible; the ones below it are hidden, not removed, so they keep their state.
 */
public class MainController {
    public FragmentManager fragmentManager;
    public int containerId;
    public ArrayList<BaseSupportFragment> fragmentList = new ArrayList<BaseSupportFragment>();
    public ArrayList<BackKeyHandler> backKeyHandlers = new ArrayList<BackKeyHandler>();

    public MainController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public ArrayList<BaseSupportFragment> getFragmentList() {
        return fragmentList;
    }

    public boolean isEmpty() {
        return fragmentList.isEmpty();
    }

    /**
     * Removes every screen of the stack and shows fragment as the only one.
     */
    public void replaceRoot(BaseSupportFragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (BaseSupportFragment f : fragmentList) {
            ft.remove(f);
        }
        fragmentList.clear();
        ft.add(containerId, fragment);
        fragmentList.add(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Hides the current top screen and shows fragment above it.
     */
    public void pushFragment(BaseSupportFragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!fragmentList.isEmpty()) {
            ft.hide(fragmentList.get(fragmentList.size() - 1));
        }
        ft.add(containerId, fragment);
        fragmentList.add(fragment);
        ft.commitAllowingStateLoss();
        AppLog.debug("MainController", "push size=" + fragmentList.size());
    }

    /**
     * Removes the top screen and shows the one below it. Nothing happens on an empty stack.
     */
    public void popFragment() {
        if (fragmentList.isEmpty()) {
            return;
        }
        closeFragment(fragmentList.get(fragmentList.size() - 1));
    }

    /**
     * Removes fragment wherever it stands in the stack. When it was the top screen, the one below
     * it is shown.
     */
    public void closeFragment(BaseSupportFragment fragment) {
        int index = fragmentList.indexOf(fragment);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == fragmentList.size() - 1;
        fragmentList.remove(index);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(fragment);
        if (wasTop && !fragmentList.isEmpty()) {
            ft.show(fragmentList.get(fragmentList.size() - 1));
        }
        ft.commitAllowingStateLoss();
        AppLog.debug("MainController", "close size=" + fragmentList.size());
    }

    public void addBackKeyHandler(BackKeyHandler handler) {
        if (!backKeyHandlers.contains(handler)) {
            backKeyHandlers.add(handler);
        }
    }

    public void removeBackKeyHandler(BackKeyHandler handler) {
        backKeyHandlers.remove(handler);
    }

    /**
     * The handlers are asked first, the last added first. When none consumes the key, a stack of
     * more than one screen goes back one screen. Returns false when the key was not used, so the
     * activity handles it.
     */
    public boolean handleBackPressed() {
        for (int i = backKeyHandlers.size() - 1; i >= 0; i--) {
            if (backKeyHandlers.get(i).onBackPressed()) {
                return true;
            }
        }
        if (fragmentList.size() > 1) {
            popFragment();
            return true;
        }
        return false;
    }
}
