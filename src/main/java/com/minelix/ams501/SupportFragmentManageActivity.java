/*
 * Binds the generic fragment-managing base activity to BaseSupportFragment and adds the
 * MainActivityInterface contract for concrete subclasses.
 */
package com.minelix.ams501;

import com.minelix.ams501.fragment.BaseSupportFragment;
import com.minelix.library.framework.SupportFragmentManageBaseActivity;

public abstract class SupportFragmentManageActivity extends SupportFragmentManageBaseActivity<BaseSupportFragment> implements MainActivityInterface {

}
