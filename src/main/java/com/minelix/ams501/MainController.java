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

    /**
     * True when a screen of that name (getFragmentName) is in the stack.
     */
    public boolean hasFragment(String name) {
        for (BaseSupportFragment f : fragmentList) {
            if (name != null && name.equals(f.getFragmentName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every screen of that name from the stack.
     */
    public void removeFragmentByTag(String name) {
        for (int i = fragmentList.size() - 1; i >= 0; i--) {
            if (i < fragmentList.size() && name != null && name.equals(fragmentList.get(i).getFragmentName())) {
                closeFragment(fragmentList.get(i));
            }
        }
    }

    /**
     * Puts fragment in place of the screen of the same name, at its position in the stack, so that
     * screen starts afresh. Without such a screen nothing changes.
     */
    public void resetFragment(BaseSupportFragment fragment) {
        String name = fragment.getFragmentName();
        for (int i = 0; i < fragmentList.size(); i++) {
            BaseSupportFragment old = fragmentList.get(i);
            if (old != fragment && name.equals(old.getFragmentName())) {
                boolean wasTop = i == fragmentList.size() - 1;
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(old);
                ft.add(containerId, fragment);
                if (!wasTop) {
                    ft.hide(fragment);
                }
                fragmentList.set(i, fragment);
                ft.commitAllowingStateLoss();
                return;
            }
        }
    }

    /**
     * Brings the screen of fragment's name to the top, closing the screens above it. When the stack
     * holds no such screen, fragment is pushed.
     */
    public void switchToFragment(BaseSupportFragment fragment) {
        String name = fragment.getFragmentName();
        int index = -1;
        for (int i = 0; i < fragmentList.size(); i++) {
            if (name.equals(fragmentList.get(i).getFragmentName())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            pushFragment(fragment);
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        while (fragmentList.size() > index + 1) {
            ft.remove(fragmentList.remove(fragmentList.size() - 1));
        }
        ft.show(fragmentList.get(index));
        ft.commitAllowingStateLoss();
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
