/*
 * A vertical seek bar view whose fill grows from the bottom of the track to the top. Measuring
 * sizes the track from the thumb and progress drawables, clamped to the min and max attributes,
 * and stores trackWidth for onDraw. onDraw stacks the background, secondary progress, progress,
 * thumb and optional formatted text, each placed by value * height / max. onTouchEvent accepts a
 * gesture only if it starts near the thumb, maps the touch y to progress in
 * updateProgressFromEvent and reports start, change and stop to the listener.
 */
package com.quaronia.library_view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.minelix.ams501.util.AppLog;
import com.quaronia.library_view.R;

/**
 * 竖向SeekBar，可在滑块旁显示进度文字。
 *
 */
public class VerticalSeekbar extends View {

    /**
     * Callbacks for a drag: start, then one change per processed touch event, then stop; progress
     * set from code does not call them.
     */
    public interface OnVerticalSeekbarChangeListener {
        void onProgressChanged(VerticalSeekbar seekbar, int progress, boolean fromUser);
        void onStopTrackingTouch(VerticalSeekbar seekbar);
        void onStartTrackingTouch(VerticalSeekbar seekbar);
    }

    public interface ProgressFormatter {
        String formatProgress(int progress);
    }

    /**
     * Pads to two digits: 5 becomes "05", while 100 stays "100".
     */
    public class DefaultProgressFormatter implements ProgressFormatter {
        @Override
        public String formatProgress(int progress) {
            return String.format("%02d", progress);
        }
    }

    public Drawable thumb = null;
    public Drawable background = null;
    public Drawable progressDrawable = null;
    public Drawable secondaryProgressDrawable = null;
    public int minWidth = 24;
    public int maxWidth = 48;
    public int minHeight = 24;
    public int maxHeight = 48;
    public int max = 100;
    public int progress = 0;
    public int secondaryProgress = 0;
    /**
     * Width of the track drawables, written by measureWidth and read by onDraw to centre them
     * horizontally.
     */
    public int trackWidth = 0;
    public boolean showText;
    public int textSize;
    public int textColor;
    public int textOffsetX;
    public int textOffsetY;
    public ProgressFormatter textFormatter = new DefaultProgressFormatter();

    /**
     * True between startTrackingTouch and stopTrackingTouch; while false, a move must pass
     * touchSlop vertically before the bar reacts.
     */
    public boolean tracking;
    /**
     * Alpha factor for progressDrawable when disabled; 0.5 gives alpha 127.
     */
    public float disabledAlpha = 0.5f;
    public OnVerticalSeekbarChangeListener changeListener;

    /**
     * Set on ACTION_DOWN when the touch lands away from the thumb, so the rest of that gesture
     * changes nothing.
     */
    public boolean outOfRange = false;

    /**
     * Touch-down position, compared with later move positions against touchSlop.
     */
    public int downX;
    public int downY;
    public int touchSlop;


    /**
     * Walks up the ViewGroup ancestors and returns true if any of them delays child pressed state;
     * in that case a touch-down does not start tracking at once.
     */
    public boolean isChildPressDelayed() {
        ViewParent parent = getParent();

        while (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;

            if (group.shouldDelayChildPressedState()) {
                return true;
            }

            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Keeps ancestors from intercepting the later events of the drag, such as a scrolling parent
     * taking vertical moves.
     */
    public final void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * With EXACTLY the given size is kept. Otherwise the content height is the larger of the thumb
     * height and the progress drawable height clamped to [minHeight, maxHeight], plus vertical
     * padding, capped by the spec under AT_MOST. Example: thumb 30, drawable 0 and the defaults
     * 24..48 give 30 plus padding.
     */
    public final int measureHeight(int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            //Already height set
        } else {
            int height =
                    Math.max(thumb == null ? 0 : thumb.getIntrinsicHeight(),
                                    Math.max(minHeight, Math.min(maxHeight, progressDrawable == null ? 0 : progressDrawable.getIntrinsicHeight())))
                            + getPaddingTop() + getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(height, heightSize);
            } else {
                heightSize = height;
            }
        }

        return heightSize;
    }

    /**
     * Also sets trackWidth: the full spec size under EXACTLY, padding included, otherwise the
     * progress drawable width clamped to [minWidth, maxWidth]. Example: drawable 10 and thumb 36
     * give trackWidth 24 and width 36 plus horizontal padding.
     */
    public final int measureWidth(int widthMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            //Already width set
            trackWidth = widthSize;
        } else {
            trackWidth = Math.max(minWidth, Math.min(maxWidth, progressDrawable == null ? 0 : progressDrawable.getIntrinsicWidth()));
            int width = Math.max(thumb == null ? 0 : thumb.getIntrinsicWidth(), trackWidth)
                            + getPaddingLeft() + getPaddingRight();

            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(width, widthSize);
            } else {
                widthSize = width;
            }
        }

        return widthSize;
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable progressDrawable = this.progressDrawable;
        // Alpha is only touched when disabledAlpha is below 1, so a value of 1 leaves any alpha
        // set elsewhere.
        if (progressDrawable != null && disabledAlpha < 1.0f) {
            progressDrawable.setAlpha(isEnabled() ? 255 : (int) (disabledAlpha * 255.0f));
        }

        Drawable thumb = this.thumb;
        if (thumb != null && thumb.isStateful()) {
            int[] state = getDrawableState();
            // Redraws only when the new state changed the thumb's appearance.
            if (thumb.setState(state)) {
                invalidateDrawable(thumb);
            }
        }
    }

    /**
     * Called before the first progress change of a drag, so listeners see start before change.
     */
    public void startTrackingTouch() {
        tracking = true;

        if (changeListener != null) {
            changeListener.onStartTrackingTouch(this);
        }
    }

    public void stopTrackingTouch() {
        tracking = false;

        if (changeListener != null) {
            changeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Reads no attributes, so all drawables stay null and nothing is drawn until they are
     * assigned.
     */
    public VerticalSeekbar(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        float density = context.getResources().getDisplayMetrics().density;

        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekbar);

        thumb = styleAttrs.getDrawable(R.styleable.VerticalSeekbar_android_thumb);
        styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_thumbOffset, 0);

        // applyProgressDrawable replaces progressDrawable with the progress layer when the
        // drawable is a LayerDrawable, so the value read here is kept only for a plain drawable.
        progressDrawable = styleAttrs.getDrawable(R.styleable.VerticalSeekbar_android_progressDrawable);
        applyProgressDrawable(progressDrawable);

        minWidth = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_minWidth, minWidth);
        maxWidth = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_maxWidth, maxWidth);
        minHeight = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_minHeight, minHeight);
        maxHeight = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_maxHeight, maxHeight);
        max = styleAttrs.getInteger(R.styleable.VerticalSeekbar_android_max, max);
        // Values are stored as read; progress is not clamped to max.
        progress = styleAttrs.getInteger(R.styleable.VerticalSeekbar_android_progress, 0);
        secondaryProgress = styleAttrs.getInteger(R.styleable.VerticalSeekbar_android_secondaryProgress, 0);

        showText = styleAttrs.getBoolean(R.styleable.VerticalSeekbar_verticalSeekbarShowText, false);
        textSize = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_textSize, 24);
        textColor = styleAttrs.getColor(R.styleable.VerticalSeekbar_android_textColor, 0xFF000000);
        textOffsetX = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_verticalSeekbarTextOffsetX, 0);
        textOffsetY = styleAttrs.getDimensionPixelSize(R.styleable.VerticalSeekbar_verticalSeekbarTextOffsetY, 0);

        AppLog.debug("VerticalSeekbar", "max=" + max);


        // recycle must come after the last read from styleAttrs.
        styleAttrs.recycle();

        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
    }

    /**
     * A LayerDrawable is split into its background, secondaryProgress and progress layers by the
     * standard ids; a layer it lacks leaves that field null and that part undrawn. Any other
     * drawable becomes the progress drawable and no background is set.
     */
    public void applyProgressDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;

            background = ld.findDrawableByLayerId(android.R.id.background);

            secondaryProgressDrawable = ld.findDrawableByLayerId(android.R.id.secondaryProgress);
            // Level 10000 is a ClipDrawable's full level, so nothing is clipped; onDraw shows the
            // amount through the bounds it sets instead.
            if (secondaryProgressDrawable instanceof ClipDrawable) {
                secondaryProgressDrawable.setLevel(10000);
            }

            progressDrawable = ld.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable instanceof ClipDrawable) {
                progressDrawable.setLevel(10000);
            }
        } else {
            progressDrawable = drawable;
        }
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    /**
     * Clamps the touch y to the padded track and inverts it, because progress grows upward. With
     * height 200 and max 100, a touch 50 px below the top padding gives 100 - 50*100/200 = 75; the
     * top edge gives max and the bottom gives 0. The listener gets fromUser true even if the value
     * is unchanged.
     */
    public final void updateProgressFromEvent(MotionEvent event) {
        int posy = (int) event.getY();
        int height = getHeight() - getPaddingBottom() - getPaddingTop();

        int density = posy - getPaddingTop();

        if (density < 0) {
            density = 0;
        } else if (density > height) {
            density = height;
        }

        progress = max - density * max / height;

        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, true);
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // All following coordinates are inside the padding.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingBottom() - getPaddingTop();

        if (background != null) {
            canvas.save();
            canvas.translate((width - trackWidth) / 2, 0);

            background.setBounds(0, 0, trackWidth, height);
            background.draw(canvas);

            canvas.restore();
        }

        if (secondaryProgressDrawable != null) {
            // Fill height is proportional to the value and anchored at the bottom:
            // secondaryProgress 30, max 100 and height 200 give 60 px drawn from y 140 to 200.
            int secondaryMeasureHeight = secondaryProgress * height / max;

            canvas.save();
            canvas.translate((width - trackWidth) / 2, height - secondaryMeasureHeight);

            secondaryProgressDrawable.setBounds(0, 0, trackWidth, secondaryMeasureHeight);
            secondaryProgressDrawable.draw(canvas);

            canvas.restore();
        }

        if (progressDrawable != null) {
            int progressMeasureHeight = progress * height / max;

            canvas.save();
            canvas.translate((width - trackWidth) / 2, height - progressMeasureHeight);

            progressDrawable.setBounds(0, 0, trackWidth, progressMeasureHeight);
            progressDrawable.draw(canvas);

            canvas.restore();
        }

        if (thumb != null) {
            int thumbHeight = thumb.getIntrinsicHeight();
            int thumbWidth = thumb.getIntrinsicWidth();

            int progressMeasureHeight = progress * height / max;

            canvas.save();
            // The thumb is centred vertically on the top edge of the progress fill and
            // horizontally on the content area.
            canvas.translate((width - thumbWidth) / 2, height - progressMeasureHeight - (thumbHeight / 2));

            thumb.setBounds(0, 0, thumbWidth, thumbHeight);
            thumb.draw(canvas);

            canvas.restore();
        }
        
        if (showText) {
            Paint paintText = new Paint();
            paintText.setAntiAlias(true);
            paintText.setTextSize(textSize);

            paintText.setColor(textColor);
            Rect boundsText = new Rect();
            String progressText = textFormatter.formatProgress(progress);
            paintText.getTextBounds(progressText, 0, progressText.length(), boundsText);
            int widthText = boundsText.right - boundsText.left;
            int heightText = boundsText.bottom - boundsText.top;
            int progressMeasureHeight = progress * height / max;

            canvas.save();
            // The baseline sits half the text height below the fill's top edge, so the text is
            // roughly centred on the thumb line; textOffsetX and textOffsetY move it from there.
            canvas.translate((width - widthText) / 2 + textOffsetX, height - progressMeasureHeight + heightText / 2 + textOffsetY);

            canvas.drawText(progressText, 0.0f, 0.0f, paintText);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches, so its parents receive them.
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();

                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                int progressMeasureHeight = progress * height / max;

                // Centre of the thumb, computed the same way onDraw places it.
                int xcenter = getPaddingLeft() + width / 2;
                int ycenter = getPaddingTop() + height - progressMeasureHeight;

                int xoff = downX - xcenter;
                int yoff = downY - ycenter;

                // The hit area reaches a full thumb size on each side of the centre, or touchSlop
                // if that is larger: a 40x40 thumb with slop 16 accepts touches within 40 px on
                // both axes.
                int xrange = touchSlop;
                int yrange = touchSlop;

                if (thumb != null) {
                    xrange = Math.max(xrange, thumb.getIntrinsicWidth());
                    yrange = Math.max(yrange, thumb.getIntrinsicHeight());
                }

                if (xoff < -xrange || xoff > xrange || yoff < -yrange || yoff > yrange) {
                    outOfRange = true;

                    // Returning false from ACTION_DOWN means this view gets no further events of
                    // the gesture.
                    return false;
                } else {
                    outOfRange = false;
                }

                // Inside a delaying container, tracking waits for a vertical move past touchSlop,
                // so the parent can still take the gesture as a scroll.
                if (isChildPressDelayed()) {
                    break;
                }

                startTrackingTouch();

                disallowParentIntercept();

                updateProgressFromEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (outOfRange)
                    return false;

                // Only the vertical distance decides whether a drag starts.
                if (!tracking) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    Math.abs(x - downX);

                    if (Math.abs(y - downY) > touchSlop) {
                        startTrackingTouch();
                        updateProgressFromEvent(event);

                        // 阻止父布局拦截后续的触摸事件
                        disallowParentIntercept();
                    }
                } else {
                    updateProgressFromEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                    if (tracking) {
                        if (!outOfRange) {
                            updateProgressFromEvent(event);
                        }
                    } else {
                        // An up without an earlier qualifying move still reports a full start,
                        // change and stop sequence.
                        startTrackingTouch();

                        if (!outOfRange) {
                            updateProgressFromEvent(event);
                        }
                    }

                    // Runs on every up that reaches here, ending the drag started here or earlier.
                    stopTrackingTouch();

                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel reports stop only for a drag that started, and leaves progress as it was.
                if (tracking) {
                    stopTrackingTouch();
                }

                break;
        }

        return true;
    }

    /**
     * onDraw and onTouchEvent divide by max, so it must not be zero; the current progress is not
     * adjusted to the new max.
     */
    public void setMax(int max) {
        if (this.max != max) {
            this.max = max;

            invalidate();
        }
    }

    public void setOnTextFormat(ProgressFormatter formatter) {
        textFormatter = formatter;
    }

    public void setOnVerticalSeekbarChangeListener(OnVerticalSeekbarChangeListener l) {
        changeListener = l;
    }

    /**
     * Sets the value from code without notifying the listener or clamping it to [0, max]; only a
     * changed value invalidates.
     */
    public void setProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;

            invalidate();
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (this.secondaryProgress != secondaryProgress) {
            this.secondaryProgress = secondaryProgress;

            invalidate();
        }
    }
}
