package com.minelix.library.framework;

/**
 * Host operations shared by every fragment manager of fragments of type T.
 */
public interface SupportFragmentManageBase<T> {
    /**
     * Called by a fragment that wants to be taken off the screen.
     */
    public void onFragmentPop();
}
