package com.minelix.ams501;

import com.minelix.ams501.fragment.BaseSupportFragment;

/**
 * Operations of the main activity that list screens call.
 */
public interface MainActivityInterface {
    public void setBatchEditFragment(BaseSupportFragment fragment);
}
