/*
 * Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout of Chris Banes' Android-PullToRefresh
 * library (not served by Maven Central). Only the members that the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/**
 * The texts and icon of the row shown above (or below) a pull-to-refresh list while it is pulled
 * or refreshing.
 */
public interface ILoadingLayout {

	/** Second line of the row, e.g. the time of the last refresh; null hides it. */
	void setLastUpdatedLabel(CharSequence label);

	/** Text shown while the list is pulled less than the refresh distance. */
	void setPullLabel(CharSequence pullLabel);

	/** Text shown while the refresh runs. */
	void setRefreshingLabel(CharSequence refreshingLabel);

	/** Text shown once the list is pulled far enough that releasing it refreshes. */
	void setReleaseLabel(CharSequence releaseLabel);

	/** Icon beside the texts; null shows none. */
	void setLoadingDrawable(Drawable drawable);
}
