/*
 * Draws a vertical wheel of integers from min to max in three rows, with the current value on the
 * middle row in a highlight colour, and lets the user drag or fling it to pick a value. All motion
 * flows through scrollBy, which moves scrollOffset (pixels from the min row) and, in repeat mode,
 * wraps it around the wheel; onDraw turns that offset back into rows. Drags scroll directly, while
 * releases and setValueSmooth start one of two Scrollers that computeScroll replays frame by
 * frame. When motion stops, settleScroll snaps to the nearest row, derives value from the offset
 * and notifies the listeners. onLayout must run before drawing or scrolling, because it sets the
 * row height that all of this divides by.
 */
package com.minelix.library.oemview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.oemview.R;

/**
 * 数值选择控件, 类似android.widget.NumberPicker.
 */
public class Spin extends View {
    /**
     * The callback interface used to indicate the user is adjusting a field.
     */
    public interface OnSpinChangeListener {
        /**
         * Notifies the listener, that the value has changed.
         * 
         * @param spinner
         *            The spin associated with this listener.
         * @param value
         *            The change value.
         * @param fromUser
         *            {@code true} is from user.
         */
        void onValueChanged(final Spin spinner, final int value, final boolean fromUser);
    }

    /**
     * The callback interface used to indicate the user is adjusting a field.
     */
    public interface OnScrollListener {
        /**
         * The states that setScrollState moves between: idle after a settle, touch scroll once a
         * drag passes the touch slop, and fling after a release faster than the minimum fling
         * velocity.
         */
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        /**
         * Callback invoked while the number picker scroll state has changed.
         * 
         * @param view
         *            The view whose scroll state is being reported.
         * @param scrollState
         *            The current scroll state. One of
         *            {@link #SCROLL_STATE_IDLE},
         *            {@link #SCROLL_STATE_TOUCH_SCROLL} or
         *            {@link #SCROLL_STATE_FLING}.
         */
        void onScrollStateChanged(final Spin view, final int scrollState);

        /**
         * Callback invoked while the number picker has completed scrolling.
         * 
         * @param view
         *            The view whose scroll state is being reported.
         */
        void onScrollFinished(final Spin view);
    }

    /**
     * The formatter for values.
     */
    public interface SpinFormat {
        /**
         * Formats a string representation of the current value.
         * 
         * @param value
         *            The current value.
         * @return a formatted string representation of {@code value}.
         */
        String format(int value);

        /**
         * Formats a string representation of the current value.
         * 
         * @param maxValue
         *            The maximum value.
         * @return a formatted string representation of {@code maxValue}.
         */
        String format(int min, int maxValue);
    }

    /**
     * The default implementation of {@link SpinFormat} interface.
     */
    public class DefaultSpinFormat implements SpinFormat {
        @Override
        public String format(int value) {
            // Pads to at least two digits, so 5 becomes "05" while 123 stays "123".
            return String.format("%02d", value);
        }

        @Override
        public String format(int min, int maxValue) {
            // The formatted max serves as the sample text that measureFormat uses to size the
            // view.
            return format(maxValue);
        }
    }

    public static final float[] HIGHLIGHT_MATRIX = {
        -1, 0, 0, 0, 0,
        0, -1, 0, 0, 0,
        0, 0, -1, 0, 0,
        0, 0, 0, 1, 0,
    };

    protected Bitmap backBitmap = null;
    protected Bitmap frameBitmap = null;
    protected Bitmap tempBitmap = null;
    protected Drawable backgroundDrawable = null;
    protected int formatWidth, formatHeight;
    protected int contentWidth, contentHeight;
    /**
     * When true the wheel wraps, so scrolling past max continues at min; when false, drags and
     * flings are clamped between the rows of min and max.
     */
    protected boolean repeat = true;

    private boolean touchActive = false;
    /**
     * The current scroll state of the number picker.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Used both for each row label and, through format(min, max), for the sample text that sets
     * the measured width.
     */
    SpinFormat formatter = new DefaultSpinFormat();
    /**
     * Pixel distance scrolled from the row of min; a settled value v sits at unitHeight * (v -
     * min), and in repeat mode scrollBy keeps it from 0 up to, but not including, the full wheel
     * height.
     */
    private int scrollOffset = 0;
    protected int scrollMode = 0;
    private Camera camera;
    protected int min, max;
    protected int textSize;
    protected int textColor, highlightColor;
    protected int spaceLeft, spaceRight;
    protected int spaceTop, spaceBottom;
    protected int unitSpaceRight;
    protected String unitText;
    /**
     * Current value, range-checked by setValue and recomputed from scrollOffset whenever
     * settleScroll snaps.
     */
    protected int value;
    private OnScrollListener scrollListener;
    private OnSpinChangeListener changeListener;
    private VelocityTracker velocityTracker;

    private int touchSlop;
    private int maxFlingVelocity;
    private int minFlingVelocity;

    /**
     * Y of the previous move event, so each drag step scrolls by the distance since the last move;
     * touchStartY is the down position, used only for the touch-slop test.
     */
    private float lastTouchY;
    private float touchStartY;
    /**
     * Height of one of the three visible rows, a third of the content height, set in onLayout; it
     * is zero before the first layout.
     */
    private int unitHeight;
    /**
     * Scroller Y already applied by computeScroll; resetting it to 0 before starting a scroller
     * makes the next frame take that scroller's start Y as its base.
     */
    private int lastScrollY;

    /**
     * flingScroller drives both flings and setValueSmooth; smoothScroller drives the short snap
     * onto a row after motion stops.
     */
    private final Scroller flingScroller;
    private final Scroller smoothScroller;

    public Spin(final Context context) {
        this(context, null);
    }

    public Spin(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributesArray = context.obtainStyledAttributes(attrs,
                R.styleable.Spin);
        // Attribute defaults are max 10, min 0, text size 48 pixels, black text, white highlight
        // and repeat on; the start value is min.
        max = attributesArray.getInt(R.styleable.Spin_android_max, 10);
        min = attributesArray.getInt(R.styleable.Spin_spinMinValue, 0);
        textSize = attributesArray.getDimensionPixelSize(R.styleable.Spin_android_textSize, 48);
        textColor = attributesArray.getColor(R.styleable.Spin_android_textColor, Color.BLACK);
        highlightColor = attributesArray.getColor(R.styleable.Spin_android_textColorHighlight,
                Color.WHITE);
        spaceLeft = attributesArray.getDimensionPixelSize(R.styleable.Spin_spinSpaceLeft, 0);
        spaceRight = attributesArray.getDimensionPixelSize(R.styleable.Spin_spinSpaceRight, 0);
        spaceTop = attributesArray.getDimensionPixelSize(R.styleable.Spin_spinSpaceTop, 0);
        spaceBottom = attributesArray.getDimensionPixelSize(R.styleable.Spin_spinSpaceBottom, 0);
        unitSpaceRight = attributesArray
                .getDimensionPixelSize(R.styleable.Spin_spinUnitSpaceRight, 0);
        unitText = attributesArray.getString(R.styleable.Spin_spinTextUnit);
        repeat = attributesArray.getBoolean(R.styleable.Spin_spinRepeat, true);
        backgroundDrawable = attributesArray.getDrawable(R.styleable.Spin_android_src);
        value = min;
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        camera = new Camera();
        flingScroller = new Scroller(getContext(), null, true);
        // The snap scroller eases out with a DecelerateInterpolator.
        smoothScroller = new Scroller(getContext(), new DecelerateInterpolator(2.5f));
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        // Flings are capped at an eighth of the system maximum fling velocity.
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity() / 8;
        attributesArray.recycle();
        // Runs last because it needs textSize, min, max and the formatter set above.
        measureFormat();
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec
     *            A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(final int measureSpec) {
        int result = 0;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = getPaddingLeft() + getPaddingRight() + this.formatWidth + spaceLeft
                    + spaceRight;
            // Under AT_MOST the natural width is capped at the offered size; under UNSPECIFIED it
            // is used as is.
            if (specMode == MeasureSpec.AT_MOST && result > specSize) {
                result = specSize;
            }
            AppLog.d("Spin","measureWidth=" + result);
        }
        return result;
    }

    /**
     * Called by computeScroll on the frame a scroller ends. A finished fling, including the scroll
     * started by setValueSmooth, is snapped by settleScroll before the state drops to idle; that
     * order matters because the end of the snap, handled in the other branch, reports the value
     * only while the state is idle.
     */
    private void onScrollerFinished(final Scroller scroller) {
        if (scroller == flingScroller) {
            settleScroll();
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        } else {
            // The end of a snap animation reports the settled value to the change listener, but
            // only while the scroll state is idle.
            if (scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                AppLog.d("Spin",String.format("onScrollStateChange SCROLL_STATE_IDLE 2"));
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && this.changeListener != null) {
                    this.changeListener.onValueChanged(this, this.value, true);
                }
            }
        }
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec
     *            A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(final int measureSpec) {
        int result = 0;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);

        // Example: formatHeight 56 with spaceTop and spaceBottom of 4 and no padding gives a
        // natural height of (56 + 4 + 4) * 3 = 192.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text: three rows
            result = getPaddingTop() + getPaddingBottom() + (this.formatHeight + spaceTop
                    + spaceBottom) * 3;
            // respect at most measure specification
            if (specMode == MeasureSpec.AT_MOST && result > specSize) {
                result = specSize;
            }
            AppLog.d("Spin","measureHeight=" + result);
        }
        return result;
    }

    private void syncOffsetToValue() {
        // Places the wheel exactly on value's row: with unitHeight 50, min 0 and value 3 the
        // offset becomes 150. It uses the current unitHeight, so before layout it yields 0.
        scrollOffset = unitHeight * (value - min);
    }

    private void updateUnitHeight() {
        // Integer division drops any remainder: a content height of 200 gives rows of 66 pixels.
        unitHeight = (getBottom() - getTop() - getPaddingBottom() - getPaddingTop()) / 3;
    }

    @Override
    public void computeScroll() {
        // The fling scroller, which setValueSmooth also uses, takes priority; the snap scroller is
        // stepped only when no fling is running, and with neither running nothing moves.
        Scroller scroller = this.flingScroller;
        if (scroller.isFinished()) {
            scroller = this.smoothScroller;
            if (scroller.isFinished()) {
                return;
            }
        }
        scroller.computeScrollOffset();
        int currentScrollerY = scroller.getCurrY();
        // A zero lastScrollY marks the first frame after startFling, settleScroll or
        // setValueSmooth, so the base becomes the scroller's start Y: 0, or Integer.MAX_VALUE for
        // a fling with negative velocity.
        if (lastScrollY == 0) {
            lastScrollY = scroller.getStartY();
        }
        // deltaY is the scroller's movement since the last frame; scrollBy subtracts it, so a
        // positive delta moves the wheel toward smaller values.
        int deltaY = currentScrollerY - lastScrollY;
        if (scroller == this.flingScroller) {
            if (!this.repeat) {
                // Without repeat the fling stops at the ends: with 10 values and unitHeight 50 the
                // last row sits at offset 450, so from offset 430 a delta of -40 would reach 470
                // and is cut to -20, landing exactly on 450 and ending the fling.
                int willOffset = scrollOffset - deltaY;
                final int fixOffset = (getValueRange() - 1) * unitHeight;
                if (willOffset >= fixOffset) {
                    deltaY = scrollOffset - fixOffset;
                    scroller.forceFinished(true);
                } else {
                    if (willOffset < 0) {
                        deltaY = scrollOffset;
                        scroller.forceFinished(true);
                    }
                }
            }
        }
        scrollBy(0, deltaY);
        lastScrollY += deltaY;

        // The frame that finds the scroller finished triggers the settle or the report; otherwise
        // another frame is requested.
        if (scroller.isFinished()) {
            onScrollerFinished(scroller);
        } else {
            invalidate();
        }
    }

    public int getValue() {
        return this.value;
    }

    protected int getValueRange() {
        // Count of values with both ends included: min 0 and max 10 give 11.
        return max - min + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Content size is recomputed on every draw from the current bounds minus padding.
        this.contentWidth = getRight() - getLeft() - getPaddingLeft() - getPaddingRight();
        this.contentHeight = getBottom() - getTop() - getPaddingBottom() - getPaddingTop();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 设置字体
        paint.setTextSize(textSize);
        // 选中背景
        if (backgroundDrawable != null) {
            canvas.save();
            // The background drawable fills only the middle row and is drawn first, so the
            // highlighted text lies over it.
            canvas.translate(getPaddingLeft(), getPaddingTop() + unitHeight);
            backgroundDrawable.setBounds(new Rect(0, 0, contentWidth, unitHeight));
            backgroundDrawable.draw(canvas);
            canvas.restore();
        }
        // 按格式取最大值文本
        String pickedString = formatter.format(min, max);
        Rect rect = new Rect();
        paint.setAlpha(255);
        paint.getTextBounds(pickedString, 0, pickedString.length(), rect);
        int n = 4;
        // The first drawn row is the value above the middle row, and ylen shifts all rows up by
        // the part of a row already scrolled. Example: unitHeight 50, min 0 and offset 120 give
        // iIndex 1 and ylen -20, so values 1 to 4 are drawn 20 pixels higher and the middle band
        // shows parts of 2 and 3.
        int iIndex = scrollOffset / unitHeight - 1 + min;
        int ylen = 0 - scrollOffset % unitHeight;

        // All rows are first drawn into an off-screen bitmap the size of the content, in the plain
        // text colour, so the middle band can be recoloured on its own below. Four rows cover the
        // three visible ones plus the one scrolling in from below.
        Bitmap bitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        canvasTemp.drawARGB(0, 0, 0, 0);
        // 绘制各行数字
        paint.setColor(textColor);
        Rect rectValue = new Rect();
        for (int i = 0; i < n; ++i) {
            // Without repeat, positions before min or past max stay blank, so at offset 0 the top
            // row is empty; with repeat they are shifted by one range, so min - 1 shows max.
            if (repeat || (iIndex >= min && iIndex <= max)) {
                int iReal = iIndex;
                if (iReal > max) {
                    iReal = iReal - getValueRange();
                } else if (iReal < min) {
                    iReal = iReal + getValueRange();
                }
                String strTmp = formatter.format(iReal);
                // The baseline sits half a row plus half the text size below the row top, roughly
                // centring the digits; unequal spaceTop and spaceBottom move it by half their
                // difference.
                int y = unitHeight * i + unitHeight / 2 + (textSize / 2) + ylen
                        + (spaceTop - spaceBottom) / 2;
                paint.getTextBounds(strTmp, 0, strTmp.length(), rectValue);
                // Each label is centred horizontally on its own measured width, then shifted by
                // half of spaceLeft minus spaceRight.
                int x = (contentWidth - rectValue.width()) / 2 + (spaceLeft - spaceRight) / 2;
                canvasTemp.drawText(strTmp, x, y, paint);
            }
            ++iIndex;
        }
        // 绘制高亮数字
        Bitmap bitmapHighlight = Bitmap.createBitmap(contentWidth, unitHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvasHighlight = new Canvas(bitmapHighlight);
        canvasHighlight.drawARGB(0, 0, 0, 0);
        // The middle band of the off-screen bitmap is copied into a row-sized bitmap and drawn
        // with highlightColor under SRC_IN, which keeps each text pixel's alpha but replaces its
        // colour.
        Rect rectSrc = new Rect(0, unitHeight, contentWidth, unitHeight * 2);
        Rect rectDst = new Rect(0, 0, contentWidth, unitHeight);
        canvasHighlight.drawBitmap(bitmap, rectSrc, rectDst, null);
        Drawable drawableHighlight = new BitmapDrawable(bitmapHighlight);
        drawableHighlight.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        drawableHighlight.setBounds(0, 0, contentWidth, unitHeight);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + unitHeight);
        drawableHighlight.draw(canvas);
        canvas.restore();
        // 上下两行
        // 上一行
        canvas.save();
        // The top and bottom rows are copied unchanged from the off-screen bitmap, so they keep
        // textColor; the middle band of that bitmap is shown only through the recoloured copy.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        Rect rectSrcSel1 = new Rect(0, 0, contentWidth, unitHeight);
        Rect rectDstSel = new Rect(0, 0, contentWidth, unitHeight);
        canvas.drawBitmap(bitmap, rectSrcSel1, rectDstSel, null);
        // 下一行
        Rect rectSrcSel2 = new Rect(0, unitHeight * 2, contentWidth, unitHeight * 3);
        Rect rectDstSel2 = new Rect(0, unitHeight * 2, contentWidth, unitHeight * 3);
        canvas.drawBitmap(bitmap, rectSrcSel2, rectDstSel2, null);
        canvas.restore();
        // 绘制单位
        if (unitText != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + unitHeight);
            paint.setColor(highlightColor);
            // The unit label goes on the middle row in highlightColor, using the same baseline
            // rule as the value rows, right-aligned with unitSpaceRight left free at the right
            // edge.
            int ytmp = (unitHeight / 2) + (textSize / 2) + (spaceTop - spaceBottom) / 2;
            paint.getTextBounds(unitText, 0, unitText.length(), rectValue);
            int xtmp = contentWidth - rectValue.width() - unitSpaceRight;
            canvas.drawText(unitText, xtmp, ytmp, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real change of bounds recomputes the row height and puts the offset back onto
        // value's row, which also drops any partial scroll.
        if (changed) {
            updateUnitHeight();
            syncOffsetToValue();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Each axis is measured separately from the sample text size and the spacing attributes.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A disabled spin does not consume touches, so they go to its parent.
        if (!isEnabled()) {
            return false;
        }
        // One tracker spans a gesture from down to up or cancel, where it is recycled and cleared.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch stops any running fling or snap at its current offset. lastTouchY is not
            // set here; each move refreshes it before a later move uses it for a drag step.
            flingScroller.forceFinished(true);
            smoothScroller.forceFinished(true);
            touchStartY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE: {
            final float currentMoveY = event.getY();
            // Until movement from the down point passes the touch slop nothing scrolls; crossing
            // it enters the touch-scroll state and keeps parent views from taking over the
            // gesture.
            if (scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                int deltaDownY = (int) Math.abs(currentMoveY - touchStartY);
                if (deltaDownY > touchSlop) {
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    requestParentNoIntercept();
                }
            } else {
                // Moving the finger down gives a positive delta, which scrollBy turns into a
                // smaller offset and so smaller values.
                int deltaMoveY = (int) (currentMoveY - lastTouchY);
                if (!repeat) {
                    int willOffset = scrollOffset - deltaMoveY;
                    final int fixOffset = (getValueRange() - 1) * unitHeight;
                    // The same end clamp as in computeScroll: a drag can reach but not pass the
                    // rows of min and max.
                    if (willOffset >= fixOffset) {
                        deltaMoveY = scrollOffset - fixOffset;
                    } else {
                        if (willOffset < 0) {
                            deltaMoveY = scrollOffset;
                        }
                    }
                }
                scrollBy(0, deltaMoveY);
                invalidate();
            }
            lastTouchY = currentMoveY;
        }
            break;
        // A cancel snaps to the nearest row and returns to idle.
        case MotionEvent.ACTION_CANCEL:
            touchActive = false;
            settleScroll();
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            invalidate();
            velocityTracker.recycle();
            velocityTracker = null;
            break;
        case MotionEvent.ACTION_UP: {
            // Velocity is in pixels per second, capped at maxFlingVelocity; its sign follows the
            // finger, positive when moving down.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            final int initialVelocity = (int) velocityTracker.getYVelocity();
            // Only a release faster than the minimum fling velocity flings; a slower one snaps to
            // the nearest row straight away and goes idle, so the end of the snap reports the
            // value.
            if (Math.abs(initialVelocity) > minFlingVelocity) {
                startFling(initialVelocity);
                setScrollState(OnScrollListener.SCROLL_STATE_FLING);
            } else {
                settleScroll();
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
            velocityTracker.recycle();
            velocityTracker = null;
        }
            break;
        }
        return true;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Replaces View scrolling: only scrollOffset changes, the view's own scroll position stays
        // put, the x argument is ignored and the caller must invalidate.
        scrollOffset -= y;
        // 循环模式下回绕偏移
        int range = (max - min + 1) * unitHeight;
        // In repeat mode the offset is wrapped into the wheel height: with 10 values and
        // unitHeight 50, -30 becomes 470 and 520 becomes 20. Without repeat it is left as is, and
        // callers clamp beforehand.
        if (repeat) {
            while (this.scrollOffset >= range) {
                this.scrollOffset -= range;
            }
            while (this.scrollOffset < 0) {
                this.scrollOffset += range;
            }
        }
    }

    /**
     * Sets the max value of this widget and invalidates it.
     * 
     * @param maxValue
     *            The max value.
     */
    public void setMax(final int maxValue) {
        // Only max and the drawing are updated here; value, scrollOffset and the sample-text size
        // stay as they are.
        this.max = maxValue;
        // appearance updated
        invalidate();
    }

    public void setMin(final int minValue) {
        this.min = minValue;
        // The offset is re-derived from the unchanged value against the new min, so the same value
        // stays on the middle row.
        syncOffsetToValue();
        // appearance updated
        invalidate();
    }

    /**
     * Set the callback that reports scroll state changes of the number picker.
     * 
     * @param onScrollListener
     *            the callback.
     */
    public void setOnScrollListener(final OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    /**
     * Set the callback that indicates the number picker has been adjusted by
     * the user.
     * 
     * @param onSpinChangeListener
     *            the callback.
     */
    public void setOnSpinChangeListener(final OnSpinChangeListener onSpinChangeListener) {
        this.changeListener = onSpinChangeListener;
    }

    /**
     * Specify the formatter to used when formatting the numbers in the number
     * picker.
     * 
     * @param formatter
     *            the formatter object.
     */
    public void setOnSpinFormat(final SpinFormat formatter) {
        // The sample text for measurement comes from the formatter, so its size is measured again
        // here.
        this.formatter = formatter;
        measureFormat();
    }

    /**
     * Set the current value for the number picker.
     * 
     * @param value
     *            The current value should be >= {@link #min} and <=
     *            {@link #max}.
     */
    public void setValue(final int value) {
        int prev = this.value;
        // Out-of-range and unchanged values are ignored. The wheel jumps straight to the new row
        // without animation, and no listener is called.
        if ((value < this.min) || (value > this.max)) {
            return;
        }
        if (prev != value) {
            this.value = value;
            this.syncOffsetToValue();
            invalidate();
        }
    }

    public void setValueSmooth(final int value) {
        AppLog.d("Spin",String.format("setValueSmooth value=%d", value));
        int prev = this.value;
        if ((value < this.min) || (value > this.max)) {
            return;
        }
        if (prev != value) {
            this.value = value;
            // In repeat mode takes the shorter way round the wheel. Example: 10 values with unitHeight 50 give
            // range 500. Offset 450 with target 0 gives delta 450 > 250, so -50 is used, and
            // scrollBy wraps 500 to 0. This runs on flingScroller so that settleScroll snaps and
            // sets value again when it finishes.
            int targetOffset = (this.value - this.min) * unitHeight;
            int deltaOffset = scrollOffset - targetOffset;
            int range = (this.max - this.min + 1) * unitHeight;
            if (this.repeat && deltaOffset > (range / 2)) {
                deltaOffset -= range;
            } else if (this.repeat && deltaOffset < (-range / 2)) {
                deltaOffset += range;
            }
            AppLog.d("Spin",String.format("setValueSmooth mCurrentScrollOffset=%d", scrollOffset));
            // The snap scroller is stopped so computeScroll plays only this scroll, and
            // lastScrollY is zeroed so its first frame starts from 0.
            this.smoothScroller.abortAnimation();
            lastScrollY = 0;
            this.flingScroller.startScroll(this.flingScroller.getCurrX(), 0, 0, deltaOffset);
            invalidate();
        }
    }

    private void setScrollState(final int scrollState) {
        // Listeners hear only real transitions; setting the current state again does nothing.
        if (this.scrollState == scrollState) {
            return;
        }
        this.scrollState = scrollState;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, scrollState);
        }
    }

    private void requestParentNoIntercept() {
        // Ask all parents up the view hierarchy to not intercept touch events
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void startFling(int velocityY) {
        lastScrollY = 0;
        // The scroller runs from 0 upward for a downward finger and from Integer.MAX_VALUE
        // downward for an upward one, so it stays clear of its lower bound of 0; computeScroll
        // uses only the change in Y, not its absolute value.
        if (velocityY > 0) {
            flingScroller.fling(0, 0, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        } else {
            flingScroller.fling(0, Integer.MAX_VALUE, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        }
        invalidate();
    }

    private boolean settleScroll() {
        int curScrollOffset = scrollOffset;
        // fraction is how far the offset lies past a row boundary; this divides by unitHeight, so
        // it depends on layout having set it.
        int fraction = curScrollOffset % unitHeight;
        int adjustDeltaY = 0;
        AppLog.d("Spin",String.format("ensureScrollWheelAdjusted mCurrentScrollOffset=%d", curScrollOffset));
        if (fraction != 0) {
            lastScrollY = 0;
            // Snap to the nearer row: with unitHeight 50, a fraction of 30 gives -20 and offset
            // 130 moves to 150, while a fraction of 10 gives 10 and offset 110 moves to 100.
            // Exactly half a row rounds down.
            if (fraction > unitHeight / 2) {
                adjustDeltaY = fraction - unitHeight;
            } else {
                adjustDeltaY = fraction;
            }
            curScrollOffset -= adjustDeltaY;
            // The snap plays over 800 ms on smoothScroller, whose Y rises from 0 to adjustDeltaY;
            // computeScroll subtracts that from the offset.
            smoothScroller.startScroll(0, 0, 0, adjustDeltaY, 800);
            invalidate();
        } else {
            smoothScroller.forceFinished(true);
        }

        // value comes from the target offset, not the animated one, so it is already final while
        // the snap plays. In repeat mode the rounded offset can equal the wheel height: with min 0
        // and max 9, offset 490 of 500 rounds to 500, index 10 gives 10, and the loop below wraps
        // it to 0.
        int index = curScrollOffset / unitHeight;
        this.value = min + index;
        while (this.value < this.min) {
            this.value += this.max - this.min + 1;
        }
        while (this.value > this.max) {
            this.value -= this.max - this.min + 1;
        }
        AppLog.d("Spin",String.format("ensureScrollWheelAdjusted mCurValue=%d", this.value));
        AppLog.d("Spin",String.format("onScrollStateChange SCROLL_STATE_IDLE 1"));
        // onScrollFinished fires on every settle, before the value is reported.
        if (this.scrollListener != null) {
            this.scrollListener.onScrollFinished(this);
        }

        // With a snap running, the change listener is called later from onScrollerFinished once
        // the snap ends; with no snap it is called here. The result says whether a snap was
        // started.
        if (adjustDeltaY != 0) {
            return true;
        } else {
            if (this.changeListener != null) {
                this.changeListener.onValueChanged(this, this.value, true);
            }
            return false;
        }
    }

    void measureFormat() {
        // Sizes the sample label format(min, max) at textSize; formatHeight is the font's
        // ascent-to-descent height rounded up and does not depend on the text.
        String maxValueText = formatter.format(min, max);
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        this.formatHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        this.formatWidth = (int) paint.measureText(maxValueText);
        AppLog.d("Spin","mFormatWidth=" + this.formatWidth);
        AppLog.d("Spin","mFormatHeight=" + this.formatHeight);
        AppLog.d("Spin","mUnitHeight=" + this.unitHeight);
    }
}
