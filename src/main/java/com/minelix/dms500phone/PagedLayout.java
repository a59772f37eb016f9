/*
 * Sizes every child to the layout's own size and places the visible ones in a row, so page n
 * starts at n times the width. onInterceptTouchEvent takes a gesture from the children once it
 * turns horizontal, and onTouchEvent then moves the scroll with the finger. On release, snapToPage
 * starts the Scroller, and computeScroll applies its position each frame. The dragging flag, the
 * touch positions and the scroller are shared by both touch methods.
 */
package com.minelix.dms500phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each as wide and high as the layout, and shows one of them: the
 * page currentPage. A horizontal drag moves between neighbouring pages; on release it settles on
 * the page most of the screen shows, or on the next page in the direction of a fling.
 */
public class PagedLayout extends ViewGroup {
    /**
     * The page shown, from 0.
     */
    public int currentPage = 0;

    /**
     * Runs the settle animation; onLayout and onInterceptTouchEvent read isFinished to tell
     * whether a page is still moving.
     */
    private final Scroller scroller;
    /**
     * Obtained on the first touch event and recycled and nulled on up or cancel, so each gesture
     * measures its own velocity.
     */
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * Set in onInterceptTouchEvent or onTouchEvent; while true, moves scroll the pages.
     */
    private boolean dragging;
    /**
     * X of the previous event, so each move scrolls by the finger's delta since the last one.
     */
    private float lastX;
    private float downX;
    private float downY;

    public PagedLayout(Context context) {
        this(context, null, 0);
    }

    public PagedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY makes each child fill one page, whatever its own layout params ask for.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(left, 0, left + width, height);
                left += width;
            }
        }
        // While an animation runs, the jump is skipped so a relayout does not cut the settle
        // short.
        if (scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    /**
     * Scrolls to page, clamped to the pages that exist.
     */
    public void snapToPage(int page) {
        // Example with 3 children: 5 becomes 2 and -1 becomes 0. With no children, min gives -1
        // and max turns it into 0.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        currentPage = page;
        int dx = page * getWidth() - getScrollX();
        // Duration is the distance plus 100 ms, capped at 400: 120 px takes 220 ms, a full 1080 px
        // page takes 400.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(400, Math.abs(dx) + 100));
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Keeps frames coming until computeScrollOffset reports that the scroll has ended.
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                // A page still settling is caught by the finger.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // Only movement past the slop that is more sideways than vertical steals the
                // gesture. lastX restarts here so the first scroll step has no jump.
                if (dx > touchSlop && dx > dy) {
                    dragging = true;
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // True sends the rest of the gesture to onTouchEvent instead of the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastX = event.getX();
                downY = event.getY();
                // Returning true at down keeps the following move and up events coming here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The left edge of the last page; max(0, …) covers an empty layout.
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // A finger moving left raises the scroll: lastX 300, x 280, scrollX 1000 gives
                    // 1020.
                    int target = (int) (getScrollX() + lastX - x);
                    scrollTo(Math.max(0, Math.min(maxScroll, target)), 0);
                }
                lastX = x;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int width = getWidth();
                // Zero width would divide by zero below.
                if (width > 0) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int page;
                    // computeCurrentVelocity(1000) gives pixels per second; positive means the
                    // finger moved right, toward the previous page.
                    if (velocity > minFlingVelocity && currentPage > 0) {
                        page = currentPage - 1;
                    } else if (velocity < -minFlingVelocity && currentPage < getChildCount() - 1) {
                        page = currentPage + 1;
                    } else {
                        // Rounds to the nearest page: with width 1000, scrollX 1600 gives 2100 /
                        // 1000 = 2, and 1400 gives 1.
                        page = (getScrollX() + width / 2) / width;
                    }
                    snapToPage(page);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            }
        }
        return true;
    }
}
