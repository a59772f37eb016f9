package com.minelix.library.framework;

import androidx.fragment.app.FragmentActivity;

/**
 * An activity that manages fragments of type T for them.
 */
public abstract class SupportFragmentManageBaseActivity<T> extends FragmentActivity implements SupportFragmentManageBase<T> {
}
