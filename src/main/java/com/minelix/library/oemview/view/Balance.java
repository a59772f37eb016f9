/*
 * Two-axis balance pad. A touch position inside the padded area of the background becomes integer
 * values, balanceX in -maxX..maxX and balanceY in -maxY..maxY, and onDraw maps those values back
 * to thumb positions. onTouchEvent decides when a drag starts: at once, or only after the touch
 * slop when inside a scrolling parent. It passes each event to updateBalanceFromTouch, which
 * clamps the values, reports changes and start/stop to the listener, and invalidates. Padding is
 * given in the background drawable's intrinsic pixels and scaled to the laid-out size, so touch
 * handling and drawing always read a background with positive intrinsic size.
 */
package com.minelix.library.oemview.view;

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

import com.minelix.library.oemview.R;
import com.minelix.ams501.util.AppLog;

public class Balance extends View {
    /**
     * Set on DOWN outside a scrolling parent, or on MOVE beyond touchSlop; cleared on UP/CANCEL.
     * While false, MOVE events leave the values unchanged.
     */
    protected boolean isDragging; // 是否正在拖动

    /**
     * Position of ACTION_DOWN, compared against touchSlop to decide when a delayed drag begins.
     */
    protected int downX = 0;
    protected int downY = 0;
    /**
     * Values after the last processed event; updateBalanceFromTouch compares against them so that
     * logging and onBalanceChanged fire only on a real change.
     */
    protected int prevBalanceX;
    protected int prevBalanceY;

    /**
     * Fallback half-ranges used when the balanceMaxX/balanceMaxY attributes are absent.
     */
    protected final int defaultMaxX = 10;
    protected final int defaultMaxY = 10;
    /**
     * Half-ranges: values span -max..max, so a max of 10 gives 21 steps per axis. Both are
     * divisors in the touch and draw math.
     */
    protected int maxX;
    protected int maxY;

    protected int balanceX; // x方向平衡值
    protected int balanceY; // y方向平衡值

    /**
     * Taken from the main thumb's intrinsic size so onDraw can center it on the value point; zero
     * when there is no thumb.
     */
    protected int thumbWidth; // thumb宽度
    protected int thumbHeight; // thumb高度

    protected Drawable thumb = null;
    protected Drawable thumbX = null;
    protected Drawable thumbY = null;

    /**
     * Scaled for the device density by ViewConfiguration, and compared per axis rather than by
     * diagonal distance.
     */
    private int touchSlop; // 两次手势的最小间距

    private OnBalanceChangeListener listener;

    // 测量宽度
    private int measureWidth(int widthMeasureSpec) {
        // Outside EXACTLY mode the background's intrinsic width is the wanted size, capped at the
        // offered size for AT_MOST and left uncapped for UNSPECIFIED.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int result = width;
        if (mode != MeasureSpec.EXACTLY) {
            result = 0;
            result += getBackground().getIntrinsicWidth();
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, width);
            }
        }
        return result;
    }

    // 根据MotionEvent更新平衡值
    private void updateBalanceFromTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        Drawable bg = getBackground();

        int width = getRight() - getLeft();
        int height = getBottom() - getTop();

        // Padding is in background pixels and is scaled to the drawn size: paddingLeft 10 on a
        // background 100 wide drawn 300 wide becomes 30.
        int paddingLeft = getPaddingLeft() * width / bg.getIntrinsicWidth();
        int paddingRight = getPaddingRight() * width / bg.getIntrinsicWidth();
        int paddingTop = getPaddingTop() * height / bg.getIntrinsicHeight();
        int paddingBottom = getPaddingBottom() * height / bg.getIntrinsicHeight();

        // With maxX 10, usable width 200 and paddingLeft 20: x 120 gives 20*100/200-10 = 0, x 219
        // gives 3980/200-10 = 9 after integer division, only x >= 220 reaches 10, and x < 20 gives
        // -10.
        width = width - paddingLeft - paddingRight;
        int x1 = balanceX * width / maxX;

        height = height - paddingTop - paddingBottom;
        int y1 = balanceY * height / maxY;
        // 超出边界的情况
        if (x < paddingLeft) {
            balanceX = - maxX;
        } else if (x >= width + paddingLeft) {
            balanceX = maxX;
        } else {
            // 根据百分比更新平衡值
            balanceX = maxX * 2 * (x - paddingLeft) / (width) - maxX;
        }
        // 超出边界的情况
        if (y < paddingTop) {
            // The Y axis grows downward: the top edge maps to -maxY and the bottom edge to maxY.
            balanceY = - maxY;
        } else if (y < (height + paddingTop)) {
            // 根据百分比更新平衡值
            balanceY = maxY * 2 * (y - paddingTop) / (height) - maxY;
        } else {
            balanceY = maxY;
        }

        if (prevBalanceX != balanceX || prevBalanceY != balanceY) {
            AppLog.log("Balance", String.format("mBalanceX =%d,mBalanceY=%d", balanceX, balanceY));
        }
        // The change notification comes first, so on DOWN the listener sees onBalanceChanged
        // before onBalanceStart. Every UP or CANCEL passed here yields onBalanceStop. fromUser is
        // always true on this path.
        if (listener != null) {
            if (prevBalanceX != balanceX || prevBalanceY != balanceY) {
                listener.onBalanceChanged(this, balanceX, balanceY, true);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onBalanceStart(this);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                listener.onBalanceStop(this);
            }
        }
        // Saved after notifying, so the next event is compared with what the listener last
        // received.
        prevBalanceX = balanceX;
        prevBalanceY = balanceY;
        invalidate();
    }

    // 测量高度
    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int result = height;
        if (mode != MeasureSpec.EXACTLY) {
            result = 0;
            result += getBackground().getIntrinsicHeight();
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, height);
            }
        }
        return result;
    }

    /**
     * The request travels up the whole parent chain, so scrolling ancestors stop intercepting the
     * rest of this gesture; it is made only once a drag starts.
     */
    private void requestParentNoIntercept() {
        // 该view的父view都不拦截touch事件
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    // 检测父容器是否需要延迟子view的按下状态
    public boolean isChildPressedStateDelayed() {
        // Any ViewGroup ancestor that delays child pressed state, typically a scrolling container,
        // makes DOWN defer the drag until a move exceeds touchSlop.
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup)p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    public Balance(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the main thumb, the initial values, the half-ranges and two optional axis thumbs.
        // Every drawable gets bounds at the origin, so onDraw places it only by translating the
        // canvas.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Balance);

        thumb = a.getDrawable(R.styleable.Balance_android_thumb);
        balanceX = a.getInteger(R.styleable.Balance_balanceX, 0);
        balanceY = a.getInteger(R.styleable.Balance_balanceY, 0);
        maxX = a.getInteger(R.styleable.Balance_balanceMaxX, defaultMaxX);
        maxY = a.getInteger(R.styleable.Balance_balanceMaxY, defaultMaxY);

        thumbX = a.getDrawable(R.styleable.Balance_balanceThumbX);
        thumbY = a.getDrawable(R.styleable.Balance_balanceThumbY);

        if (thumbX != null) {
            thumbX.setBounds(0, 0, thumbX.getIntrinsicWidth(), thumbX.getIntrinsicHeight());
        }
        if (thumbY != null) {
            thumbY.setBounds(0, 0, thumbY.getIntrinsicWidth(), thumbY.getIntrinsicHeight());
        }

        if (thumb != null) {
            thumbWidth = thumb.getIntrinsicWidth();
            thumbHeight = thumb.getIntrinsicHeight();
            thumb.setBounds(0, 0, thumbWidth, thumbHeight);
        }
        // The slop is read before the TypedArray is recycled, after which no attribute may be
        // read.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        a.recycle();
    }

    public Balance(Context context) {
        // Passes null attributes, so the defaults supplied in the two-argument constructor apply.
        this(context, null);
    }

    // 获取x方向平衡值
    public int getBalanceX() {
        return balanceX;
    }

    // 获取y方向平衡值
    public int getBalanceY() {
        return balanceY;
    }

    // 获取x方向最大值
    public int getMaxX() {
        return maxX;
    }

    // 获取y方向最大值
    public int getMaxY() {
        return maxY;
    }

    // 绘制Balance
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable bg = getBackground();

        int width = getRight() - getLeft();
        int height = getBottom() - getTop();

        // 背景填充宽度
        int paddingLeft = getPaddingLeft() * width / bg.getIntrinsicWidth();
        int paddingRight = getPaddingRight() * width / bg.getIntrinsicWidth();
        // 背景填充高度
        int paddingTop = getPaddingTop() * height / bg.getIntrinsicHeight();
        int paddingBottom = getPaddingBottom() * height /  bg.getIntrinsicHeight();

        width = width - paddingLeft - paddingRight;
        // Inverse of the touch mapping: with maxX 10 and usable width 200, balanceX -10 draws at
        // 0, 0 at 100 and 10 at 200.
        int x = (balanceX + maxX) * width / (maxX * 2);

        height = height - paddingTop - paddingBottom;
        int y = (balanceY + maxY) * height / (maxY * 2);

        // Relative to the padded area; paddingLeft and paddingTop are added back when translating.
        int centerX = width / 2;
        int centerY = height / 2;

        // thumbX stays on the vertical center line and follows y; thumbY stays on the horizontal
        // center line and follows x. Each is centered by subtracting half its intrinsic size.
        if (thumbX != null) {
            canvas.save();
            canvas.translate(centerX - thumbX.getIntrinsicWidth() / 2 + paddingLeft,
                    y - thumbX.getIntrinsicHeight() / 2 + paddingTop);
            thumbX.draw(canvas);
            canvas.restore();
        }

        if (thumbY != null) {
            canvas.save();
            canvas.translate(x - thumbY.getIntrinsicWidth() / 2 + paddingLeft,
                    centerY - thumbY.getIntrinsicHeight() / 2 + paddingTop);
            thumbY.draw(canvas);
            canvas.restore();
        }

        // The main thumb marks the crossing point (x, y); each translate is wrapped in
        // save/restore so the offsets do not accumulate.
        canvas.save();
        canvas.translate(x - thumbWidth / 2 + paddingLeft,
                y - thumbHeight / 2 + paddingTop);
        // The main thumb is drawn when set; its bounds sit at the origin for translate() to place.
        if (thumb != null)
            thumb.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing, which leaves the gesture to its parent.
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getX();
                downY = (int) event.getY();
                // Reset here so the first update of this gesture reports a change relative to the
                // values before the touch.
                prevBalanceX = balanceX;
                prevBalanceY = balanceY;

                // 父容器需要延迟按下状态时不处理
                if (isChildPressedStateDelayed())
                    return true;

                // Outside a scrolling parent the drag starts at once: the parent is blocked from
                // intercepting, the value jumps to the touch point, and onBalanceStart fires. In
                // the delayed case, onBalanceStart is not sent for this gesture.
                requestParentNoIntercept();
                updateBalanceFromTouch(event);
                isDragging = true;

                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // 拖动调整
                if (!isDragging) {
                    // A move of more than touchSlop from the DOWN point on either axis starts the
                    // drag; smaller moves are consumed without changing the value.
                    float curX = event.getX();
                    float curY = event.getY();
                    // 滑动距离超过两次手势的最小间距
                    if (Math.abs(curX - downX) > touchSlop || Math.abs(curY - downY) > touchSlop) {
                        requestParentNoIntercept();
                        isDragging = true;
                    } else {
                        return true;
                    }
                }
                updateBalanceFromTouch(event);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // UP always updates the value, even if no drag started, and then falls through,
                // with no break, into the CANCEL case to clear isDragging.
                updateBalanceFromTouch(event);
            }
            case MotionEvent.ACTION_CANCEL: {
                if (!isDragging)
                    return true;
                // For UP, onBalanceStop already came from updateBalanceFromTouch, so only CANCEL
                // needs it here.
                if (event.getAction() == MotionEvent.ACTION_CANCEL && listener != null) {
                    listener.onBalanceStop(this);
                }
                isDragging = false;
                return true;
            }
        }

        return true;
    }

    // 设置x方向平衡值并重绘
    public void setBalanceX(int x) {
        // Stored as given, without clamping to the range and without notifying the listener.
        balanceX = x;
        invalidate();
    }

    public void setBalanceY(int y) {
        balanceY = y;
        invalidate();
    }

    public void setMaxX(int x) {
        // Must stay nonzero, because touch handling and drawing divide by it.
        maxX = x;
        invalidate();
    }

    public void setMaxY(int y) {
        maxY = y;
        invalidate();
    }

    // 设置平衡值变化监听
    public void setOnBalanceChangeListener(OnBalanceChangeListener l) {
        // Holds a single listener; null stops notifications, since every call site checks for it.
        listener = l;
    }

    // 平衡值变化的回调接口
    public interface OnBalanceChangeListener {
        /**
         * Called on DOWN when the drag starts at once; onBalanceChanged follows each value change,
         * and onBalanceStop follows UP or CANCEL.
         */
        public void onBalanceStart(Balance balance);
        public void onBalanceChanged(Balance balance, int balanceX, int balanceY, boolean fromUser);
        public void onBalanceStop(Balance balance);
    }
}
