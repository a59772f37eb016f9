/*
 * Limits the PagedLayout superclass's paging swipes to gestures that start near the edge facing
 * the other page. On page 0 that is the right strip; on any other page it is the left strip. On
 * ACTION_DOWN, onInterceptTouchEvent records whether the touch began inside that strip. Both touch
 * methods pass events to the superclass only while that flag is set, so touches elsewhere are left
 * to child views.
 */
package com.minelix.dms500phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.minelix.ams501.util.AppLog;

public class SidePagedLayout extends PagedLayout {
    /**
     * Width of the edge strip, compared against raw view x coordinates. For example, with a width
     * of 720 a down on page 0 counts only at x >= 680.
     */
    int touchWidth = 40;
    /**
     * Set only on ACTION_DOWN and kept for the rest of the gesture, so later MOVE and UP events
     * follow the decision made at the down.
     */
    boolean validStart = false;

    public SidePagedLayout(Context context) {
        super(context);
    }

    public SidePagedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SidePagedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With at most one child there is nothing to page to, so the edge rule is skipped and the
        // superclass decides.
        if (getChildCount() <= 1) {
            return super.onInterceptTouchEvent(event);
        }

        final int action = event.getAction();

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // A drag only counts when it starts within touchWidth of the edge facing the other page
                validStart = false;
                final int width = getWidth();
                if (0 == currentPage) {
                    if (x >= (width) - touchWidth) {
                        validStart = true;
                        AppLog.debug("SidePagedLayout", String.format("fit down right"));
                        AppLog.debug("SidePagedLayout", String.format("mDownX=%d,width=%d,mTouchWidth=%d", x, width, touchWidth));
                    }
                } else {
                    if (x <= touchWidth) {
                        validStart = true;
                        AppLog.debug("SidePagedLayout", String.format("fit down left"));
                        AppLog.debug("SidePagedLayout", String.format("mDownX=%d,width=%d,mTouchWidth=%d", x, width, touchWidth));
                    }
                }
                break;
        }

        // For every event other than a down, this is still the value computed at the last down.
        if (validStart) {
            AppLog.debug("SidePagedLayout", String.format("mIsValidStart"));
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the same flag, so a gesture that did not start at the edge is also refused here and
        // returns false.
        if (validStart) {
            return super.onTouchEvent(event);
        }

        return false;
    }
}
