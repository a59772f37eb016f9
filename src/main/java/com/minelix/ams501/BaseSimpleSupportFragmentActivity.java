package com.minelix.ams501;

/**
 * Base of the single-screen activities (the connect screens, settings, messages, off-car mode)
 * and of MediaBaseActivity. It adds nothing to KeyboardBaseFragmentActivity: subclasses put their
 * fragment into R.id.content themselves, give their window id, and say whether volume keys are
 * handled.
 */
public abstract class BaseSimpleSupportFragmentActivity extends KeyboardBaseFragmentActivity {
}
