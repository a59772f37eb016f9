/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of Jeremy Feinstein's SlidingMenu
 * library (not served by Maven Central). Only the members that the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu lying behind the activity's content, on the left. Opening slides the content to the right
 * until only the behind offset of it is left on screen, uncovering the menu; closing slides it
 * back. The content can also be dragged: when the menu is shut, a drag that starts at the left
 * edge (touch mode TOUCHMODE_MARGIN) or anywhere (TOUCHMODE_FULLSCREEN) pulls it open; when it is
 * open, a drag on the uncovered strip of content pushes it back, and a tap there shuts it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    /** Width of the left-edge strip that starts a drag in TOUCHMODE_MARGIN. */
    private static final int MARGIN_DP = 48;
    private static final int ANIMATION_MS = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout behindView;
    private final FrameLayout aboveView;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;

    private final int touchSlop;
    private final int marginWidth;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private boolean dragCandidate;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SlidingMenu(Context context) {
        super(context);
        behindView = new FrameLayout(context);
        aboveView = new FrameLayout(context);
        addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        marginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        // The menu stays hidden under the content until it is opened.
        behindView.setVisibility(View.INVISIBLE);
        setWillNotDraw(false);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * How much of the content stays visible at the right while the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * How far the menu is faded while shut, from 0 (never) to 1 (fully dark).
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        applyOffset(aboveView.getTranslationX());
    }

    /**
     * Puts this menu into the activity. With SLIDING_CONTENT the views set by setContentView move
     * into the sliding part and the menu takes their place under the action bar; with
     * SLIDING_WINDOW the whole window decor slides.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup host;
        if (slideStyle == SLIDING_WINDOW) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            host = decor;
        } else {
            host = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        // Moves every child of the host into the sliding content.
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            host.removeViewAt(0);
            aboveView.addView(child);
        }
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the layout into the menu, replacing what it held before.
     */
    public void setMenu(int layoutResId) {
        behindView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behindView, true);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    /**
     * Opens the menu (slides the content to the right). Nothing happens when it is already open.
     */
    public void showMenu() {
        slideTo(true);
    }

    /**
     * Shuts the menu, showing the content again. Nothing happens when it is already shut.
     */
    public void showContent() {
        slideTo(false);
    }

    /**
     * True while the menu is open or opening.
     */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    private int openOffset() {
        int width = getWidth();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return Math.max(0, width - behindOffset);
    }

    private void slideTo(boolean open) {
        boolean changed = menuShowing != open;
        menuShowing = open;
        float target = open ? openOffset() : 0;
        if (open) {
            behindView.setVisibility(View.VISIBLE);
        }
        aboveView.animate().cancel();
        float distance = Math.abs(aboveView.getTranslationX() - target);
        int duration = openOffset() == 0 ? 0 : (int) (ANIMATION_MS * distance / openOffset());
        aboveView.animate().translationX(target).setDuration(duration)
                .setUpdateListener(animation -> applyOffset(aboveView.getTranslationX()))
                .withEndAction(() -> {
                    applyOffset(aboveView.getTranslationX());
                    if (!menuShowing) {
                        behindView.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
        if (changed) {
            if (open && onOpenListener != null) {
                onOpenListener.onOpen();
            } else if (!open && onCloseListener != null) {
                onCloseListener.onClose();
            }
        }
    }

    private void applyOffset(float offset) {
        aboveView.setTranslationX(offset);
        int open = openOffset();
        float fraction = open == 0 ? 0 : offset / open;
        behindView.setAlpha(1 - fadeDegree * (1 - fraction));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps an open menu open at the new width.
        if (menuShowing) {
            aboveView.animate().cancel();
            applyOffset(openOffset());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float offset = aboveView.getTranslationX();
        if (shadowDrawable != null && shadowWidth > 0 && offset > 0) {
            int left = (int) offset - shadowWidth;
            shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = aboveView.getTranslationX();
                dragging = false;
                if (menuShowing) {
                    // Touches on the uncovered strip of content belong to the menu: drag or tap
                    // to shut.
                    dragCandidate = downX >= startOffset;
                    return dragCandidate;
                }
                dragCandidate = touchModeAbove == TOUCHMODE_FULLSCREEN
                        || (touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragCandidate && startDragIfMoved(ev)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            aboveView.animate().cancel();
            behindView.setVisibility(View.VISIBLE);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragCandidate) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfMoved(ev);
                }
                if (dragging) {
                    float offset = startOffset + ev.getX() - downX;
                    applyOffset(Math.max(0, Math.min(openOffset(), offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    boolean open;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        open = velocity > 0;
                    } else {
                        open = aboveView.getTranslationX() > openOffset() / 2f;
                    }
                    // menuShowing still holds the state from before the drag, so a drag that ends
                    // where it began fires no listener.
                    slideTo(open);
                } else if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    slideTo(false);
                }
                dragging = false;
                dragCandidate = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
