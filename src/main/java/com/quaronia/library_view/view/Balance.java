/*
 * A two-axis balance pad: a thumb drawn over the background marks a point whose X and Y each run
 * from -max to +max, with 0 at the centre. updateBalanceFromEvent maps touches to integer balance
 * values, and onDraw maps them back to pixels; both use the same padding-scaled track, so the two
 * directions agree. onTouchEvent decides when a drag starts, holding back under ancestors that
 * delay presses until the finger passes the touch slop. The listener hears presses, releases and
 * each change of value. Measuring, drawing and touch mapping all read the background drawable's
 * intrinsic size.
 */
package com.quaronia.library_view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import com.quaronia.library_view.R;
import com.minelix.ams501.util.AppLog;

public class Balance extends View {

    /**
     * Current position on each axis. Touch input keeps it within -mMaxX..mMaxX and -mMaxY..mMaxY;
     * the setters store whatever they are given.
     */
    public int mBalanceX;
    public int mBalanceY;

    public int mMaxX;
    public int mMaxY;
    public Drawable mThumb = null;
    public Drawable mThumbX = null;
    public Drawable mThumbY = null;

    public int mThumbWidth;
    public int mThumbHeight;

    /**
     * Value pair at the last reported update, seeded on DOWN, so the listener hears only of moves
     * into a new integer cell.
     */
    public int mPrevX;
    public int mPrevY;

    public OnBalanceChangeListener mOnBalanceChangeListener;

    /**
     * Drag state: the system touch slop, the DOWN point, and whether events are already being
     * applied.
     */
    public int mTouchSlop;
    public int mDownX;
    public int mDownY;
    public boolean mDragging;

    public Balance(Context context) {
        this(context, null);
    }

    /**
     * Reads the thumb drawables and ranges from XML; balance defaults to 0 and max to 10. Each
     * thumb's bounds are set to its intrinsic size at the origin, so drawing needs only a canvas
     * translate.
     */
    public Balance(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Balance);

        mThumb = a.getDrawable(R.styleable.Balance_android_thumb);
        mBalanceX = a.getInteger(R.styleable.Balance_balanceX, 0);
        mBalanceY = a.getInteger(R.styleable.Balance_balanceY, 0);
        mMaxX = a.getInteger(R.styleable.Balance_balanceMaxX, 10);
        mMaxY = a.getInteger(R.styleable.Balance_balanceMaxY, 10);
        mThumbX = a.getDrawable(R.styleable.Balance_balanceThumbX);
        mThumbY = a.getDrawable(R.styleable.Balance_balanceThumbY);

        if (mThumbX != null) mThumbX.setBounds(0, 0, mThumbX.getIntrinsicWidth(), mThumbX.getIntrinsicHeight());
        if (mThumbY != null) mThumbY.setBounds(0, 0, mThumbY.getIntrinsicWidth(), mThumbY.getIntrinsicHeight());
        if(mThumb!=null) {
            mThumbWidth = mThumb.getIntrinsicWidth();
            mThumbHeight = mThumb.getIntrinsicHeight();
            mThumb.setBounds(0, 0, mThumbWidth, mThumbHeight);
        }

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        a.recycle();
    }

    public int getBalanceX() {
        return mBalanceX;
    }

    public int getBalanceY() {
        return mBalanceY;
    }

    public int getMaxX() {
        return mMaxX;
    }

    public int getMaxY() {
        return mMaxY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable background = getBackground();

        int right = getRight() - getLeft();
        int bottom = getBottom() - getTop();

        // Padding is given in the background's intrinsic pixels and scaled to the view's size. For
        // example, a background 200 px wide shown 400 px wide with 20 px side padding gives left =
        // 40 and a 320 px track.
        int left = getPaddingLeft() * right / background.getIntrinsicWidth();
        int reight = getPaddingRight() * right / background.getIntrinsicWidth();
        int top = getPaddingTop() * bottom / background.getIntrinsicHeight();
        int bottom1 = getPaddingBottom() * bottom / background.getIntrinsicHeight();

        right = right - left - reight;
        // Maps -max..max onto 0..track. With mMaxX 10 and a 320 px track, balance 0 gives 160,
        // which becomes 200 once left is added: the middle of the view.
        int x = right * (mBalanceX + mMaxX) / (mMaxX * 2);
        bottom = bottom - top - bottom1;
        int y = bottom * (mBalanceY + mMaxY) / (mMaxY * 2);

        // mThumbX stays horizontally centred and follows only the Y value; mThumbY below follows
        // only X.
        if (mThumbX != null) {
            canvas.save();
            //绘制横向边框
            canvas.translate(right / 2 - mThumbX.getIntrinsicWidth() / 2 + left,
                    y - mThumbX.getIntrinsicHeight() / 2 + top);
            mThumbX.draw(canvas);
            canvas.restore();
        }
        if (mThumbY != null) {
            canvas.save();
            //绘制纵向边框
            canvas.translate(x - mThumbY.getIntrinsicWidth() / 2 + left,
                    bottom / 2 - mThumbY.getIntrinsicHeight() / 2 + top);
            mThumbY.draw(canvas);
            canvas.restore();
        }


        // The main thumb is centred on the (x, y) point and drawn last, so it sits above both axis
        // markers.
        if (mThumb != null) {
            canvas.save();
            canvas.translate(x - mThumbWidth / 2 + left,
                    y - mThumbHeight / 2 + top);
            mThumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureWidth(widthMeasureSpec);
        int h = measureHeight(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Without an EXACTLY spec, the height is the background's intrinsic height, clamped to the
     * spec size under AT_MOST.
     */
    public final int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Use the background's height
            result = getBackground().getIntrinsicHeight();
            result += 0;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Same rule as measureHeight, using the background's intrinsic width.
     */
    public final int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Use the background's width
            result = getBackground().getIntrinsicWidth();
            result += 0;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                mDownY = (int) event.getY();
                // Seeding the previous pair with the current balance means a DOWN that lands in
                // the same cell fires no onBalanceChanged.
                mPrevX = mBalanceX;
                mPrevY = mBalanceY;
                // Under an ancestor that delays pressed state, the DOWN is only recorded, and the
                // drag begins in MOVE once the finger passes the slop, leaving the ancestor free
                // to claim the gesture first. onTouchPressed is reported only when this DOWN is
                // applied here.
                if (!hasDelayingParent()) {
                    disallowParentIntercept();
                    updateBalanceFromEvent(event);
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float x = event.getX();
                    float y = event.getY();
                    // Until the slop is exceeded on either axis, the event is consumed without
                    // changing the value.
                    if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                        disallowParentIntercept();
                        mDragging = true;
                    } else {
                        return true;
                    }
                }
                updateBalanceFromEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                // UP updates the value, then falls through to end dragging. A drag that CANCEL
                // ends is released at the value it reached.
                updateBalanceFromEvent(event);
            case MotionEvent.ACTION_CANCEL:
                // onTouchEvent does not pass CANCEL to updateBalanceFromEvent, so the release for
                // CANCEL is reported here. The release for UP was already reported by that call,
                // even when no drag had started.
                if (mDragging) {
                    mDragging = false;
                    if (action == MotionEvent.ACTION_CANCEL && mOnBalanceChangeListener != null) {
                        mOnBalanceChangeListener.onTouchReleased(this);
                    }
                }
                break;
        }
        return true;
    }

    public final void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Walks up through ViewGroup ancestors and returns true at the first one whose
     * shouldDelayChildPressedState() is true. It stops at the first parent that is not a
     * ViewGroup.
     */
    public boolean hasDelayingParent() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            if (parentGroup.shouldDelayChildPressedState()) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Recomputes the same track as onDraw, then maps the touch to a cell with integer division;
     * touches outside the track clamp to the ends.
     */
    public final void updateBalanceFromEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();


        Drawable background = getBackground();

        int right = getRight() - getLeft();
        int bottom = getBottom() - getTop();

        int left = getPaddingLeft() * right / background.getIntrinsicWidth();
        int reight = getPaddingRight() * right / background.getIntrinsicWidth();
        int top = getPaddingTop() * bottom / background.getIntrinsicHeight();
        int bottom1 = getPaddingBottom() * bottom / background.getIntrinsicHeight();
        right = right - left - reight;
        int aX = right * mBalanceX / mMaxX;
        bottom = bottom - top - bottom1;
        int aY = bottom * mBalanceY / mMaxY;

        if (x < left) {
            mBalanceX = -mMaxX;
        } else if (x >= right + left) {
            mBalanceX = mMaxX;
        } else {
            // For example, with left 40, track 320 and mMaxX 10: x = 200 gives 160*20/320 - 10 =
            // 0; x = 100 gives 1200/320 = 3, so -7; x = 359 gives 9. Only x >= 360 reaches 10.
            mBalanceX = (x - left) * (2 * mMaxX) / right - mMaxX;
        }

        if (y < top) {
            mBalanceY = -mMaxY;
        } else if (y >= bottom + top) {
            mBalanceY = mMaxY;
        } else {
            mBalanceY = (y - top) * (2 * mMaxY) / bottom - mMaxY;
        }

        // Logging and onBalanceChanged both fire only when either value differs from the last
        // reported pair.
        if(mPrevX != mBalanceX || mPrevY != mBalanceY) {
            AppLog.log("Balance", String.format("mBalanceX =%d,mBalanceY=%d", mBalanceX, mBalanceY));
        }

        if (mOnBalanceChangeListener != null) {
            if(mPrevX != mBalanceX || mPrevY != mBalanceY) {
                mOnBalanceChangeListener.onBalanceChanged(this, mBalanceX, mBalanceY, true);
            }

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                mOnBalanceChangeListener.onTouchPressed(this);
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mOnBalanceChangeListener.onTouchReleased(this);
            }
        }
        // Stored after notifying, so the next event compares against this update.
        mPrevX = mBalanceX;
        mPrevY = mBalanceY;

        invalidate();
    }

    /**
     * The programmatic setters neither clamp nor notify the listener; they only store the value
     * and redraw.
     */
    public void setBalanceX(int balanceX) {
        mBalanceX = balanceX;
        invalidate();
    }

    public void setBalanceY(int balanceY) {
        mBalanceY = balanceY;
        invalidate();
    }

    public void setMaxX(int maxX) {
        mMaxX = maxX;
        invalidate();
    }

    public void setMaxY(int maxY) {
        mMaxY = maxY;
        invalidate();
    }

    public void setOnBalanceChangeListener(OnBalanceChangeListener listener) {
        mOnBalanceChangeListener = listener;
    }

    /**
     * Callbacks from touch handling. This class calls onBalanceChanged only with fromUser set to
     * true.
     */
    public interface OnBalanceChangeListener {
        void onTouchPressed(Balance balance);
        void onTouchReleased(Balance balance);
        void onBalanceChanged(Balance balance, int x, int y, boolean fromUser);
    }
}
