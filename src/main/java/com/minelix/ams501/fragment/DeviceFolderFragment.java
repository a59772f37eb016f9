/*
 * Declares a fragment that reports a null name and layout id 0.
 */
package com.minelix.ams501.fragment;

public class DeviceFolderFragment extends BaseSupportFragment {
    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }
}
