/*
 * A ring-shaped value picker: a colour ring is pre-rendered into a bitmap whenever the size
 * changes, and an indicator drawn over it marks a value between the minimum and maximum. Only the
 * indicator's angle around the centre counts, measured from the left of the ring to the right
 * through either the top or the bottom half, so both halves give the same values. Touches move the
 * indicator through updateValueFromTouch, and getValue turns its position into a value; setValue
 * does the reverse. A value set before layout is held until the first draw. The value text is
 * drawn in the centre through a replaceable formatter.
 */
package com.quaronia.library_view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.quaronia.library_view.R;

public class ChCCT extends View {


    public Paint mPaint;
    public int mValue = 0;
    public int mContentWidth = 0;
    public int mContentHeight = 0;
    public int mCenterX = 0;
    public int mCenterY = 0;
    public int mMinValue = 25;
    public int mMaxValue = 85;
    public int mRadius = 0;
    public Bitmap mBuffer;

    public int mThickness = 60;
    public Drawable mIndicator = null;
    public int mIndicatorWidth;
    public int mIndicatorHeight;

    /**
     * Indicator offset from the ring centre in pixels. Its angle gives the value, and the sign of
     * its Y picks the half that setValue keeps.
     */
    public int mPointerX = 0;
    public int mPointerY = 0;

    /**
     * Set when setValue runs before onSizeChanged has given a radius; onDraw then re-applies
     * mValue.
     */
    public boolean mPendingValueSync = false;
    public OnValueChangeListener mOnChCctChangeListener;
    public boolean mDragging = false;
    public boolean mShowText = true;
    public int mTextSize = 40;
    public int mTextColor = Color.rgb(0, 0, 0);

    public TextFormatter mTextFormatter = new DefaultTextFormatter();
    /**
     * Colour table for the ring; createRingBitmap uses the entries from index 1 on, mirrored.
     */
    public int[] mGradientColors = new int[]{
            16754245, 16753999, 16755031, 16756062, 16757093, 16757867, 16758898, 16759672, 16760446,
            16761220, 16761993, 16762767, 16763284, 16764057, 16764575, 16765347, 16765864, 16766381, 16766897,
            16767414, 16767930, 16768446, 16768962, 16769478, 16769994, 16770254, 16770770, 16771285, 16771545,
            16772060, 16772320, 16772835, 16773094, 16773353, 16773868, 16774127, 16774386, 16774645, 16774904,
            16775419, 16775677, 16710143
    };

    public ChCCT(Context context) {
        super(context);
        initPaint();
    }

    public ChCCT(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChCct);

        mMaxValue = a.getInteger(R.styleable.ChCct_android_max, mMaxValue);
        mMinValue = a.getInteger(R.styleable.ChCct_cctMinValue, mMinValue);
        mThickness = a.getDimensionPixelSize(R.styleable.ChCct_cctThick, mThickness);
        mShowText = a.getBoolean(R.styleable.ChCct_cctShowText, mShowText);
        mIndicator = a.getDrawable(R.styleable.ChCct_cctIndicator);
        mTextSize = a.getDimensionPixelSize(R.styleable.ChCct_android_textSize, mTextSize);
        mTextColor = a.getColor(R.styleable.ChCct_android_textColor, mTextColor);

        if (mIndicator != null) {
            mIndicatorWidth = mIndicator.getIntrinsicWidth();
            mIndicatorHeight = mIndicator.getIntrinsicHeight();

            mIndicator.setBounds(0, 0, mIndicatorWidth, mIndicatorHeight);
        }

        a.recycle();
    }

    public final void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
    }

    /**
     * Builds a bitmap, 2r square, holding the sweep-gradient ring: a full disc of radius mRadius
     * is painted, then a disc mThickness smaller is cleared from its centre.
     */
    public final Bitmap createRingBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int len = mGradientColors.length;

        // Mirrors the table so the ring matches across the horizontal axis. For entries e0..e3 the
        // array is e3 e2 e1 e1 e2 e3; the sweep starts at 3 o'clock, so the last entry sits at the
        // right and e1 at the left, as getValue expects. Adding 0xff000000 makes each colour
        // opaque, which relies on the entries having no alpha bits.
        int[] colors = new int[len * 2 - 2];
        for (int i = 1; i < len; i++) {
            int c = mGradientColors[i] + 0xff000000;
            colors[len - 1 - i] = c;
            colors[len - 2 + i] = c;
        }

        SweepGradient gradient = new SweepGradient(w / 2, h / 2, colors, null);

        mPaint.setShader(gradient);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(w / 2, h / 2, mRadius, mPaint);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(w / 2, h / 2, mRadius - mThickness, paint);

        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Applies a value set before layout, now that onSizeChanged has set mRadius and the
        // buffer.
        if (mPendingValueSync) {
            mPendingValueSync = false;
            setValue(mValue);
        }

        canvas.save();
        // The buffer is 2*mRadius square, so its corner goes at the centre minus the radius.
        canvas.translate(mCenterX - mRadius, mCenterY - mRadius);
        canvas.drawBitmap(mBuffer, 0, 0, null);
        canvas.restore();

        if (mIndicator != null) {
            canvas.save();

            canvas.translate(mPointerX + mCenterX - mIndicatorWidth / 2,
                    mPointerY + mCenterY - mIndicatorHeight / 2);
            mIndicator.draw(canvas);

            canvas.restore();
        }

        if (mShowText) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(mTextSize);
            paint.setColor(mTextColor);

            Rect bounds = new Rect();
            String text = mTextFormatter.format(mValue);
            paint.getTextBounds(text, 0, text.length(), bounds);
            int w, h;
            w = bounds.right - bounds.left;
            h = bounds.bottom - bounds.top;

            canvas.save();
            // Centres the text on its measured bounds. Placing the baseline half a text height
            // below the centre puts the glyphs roughly in the middle.
            canvas.translate(mCenterX - w / 2, mCenterY + h / 2);
            canvas.drawText(text, 0, 0, paint);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureWidth(widthMeasureSpec);
        int h = measureHeight(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius is half the smaller content side, so the ring fits a view that is not square,
        // and the centre is that of the content area. For example, 500 by 400 with no padding
        // gives radius 200 and centre (250, 200).
        mContentWidth = w - getPaddingLeft() - getPaddingRight();
        mContentHeight = h - getPaddingTop() - getPaddingBottom();

        int l = Math.min(mContentWidth, mContentHeight) / 2;
        mRadius = l;

        mBuffer = createRingBitmap(l * 2, l * 2);

        mCenterX = mContentWidth / 2 + getPaddingLeft();
        mCenterY = mContentHeight / 2 + getPaddingTop();
    }

    /**
     * Without an exact size, the view asks for padding plus 100 px plus the indicator's intrinsic
     * height, clamped under AT_MOST.
     */
    public final int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Padding plus a default size and the indicator
            result = getPaddingTop() + getPaddingBottom() + 100;
            if (mIndicator != null) result += mIndicator.getIntrinsicHeight();

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Same rule as measureHeight, on the width.
     */
    public final int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Padding plus a default size and the indicator
            result = getPaddingLeft() + getPaddingRight() + 100;
            if (mIndicator != null) result += mIndicator.getIntrinsicWidth();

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
            case MotionEvent.ACTION_MOVE:
                updateValueFromTouch(event);
                break;
            // UP applies the final point, then falls through to end the drag.
            case MotionEvent.ACTION_UP:
                updateValueFromTouch(event);
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }

        return true;
    }

    /**
     * Works in coordinates relative to the centre and tests the point against the outer and inner
     * ellipses given by the content size and mThickness. A drag starts only on a DOWN on the ring
     * or just beside it; later points off the ring are projected onto its nearer edge before
     * clamping.
     */
    public final void updateValueFromTouch(MotionEvent event) {
        double x = event.getX();
        double y = event.getY();

        x = x - mCenterX;
        y = y - mCenterY;

        double a = mContentWidth / 2.0;
        double b = mContentHeight / 2.0;
        double ia = mContentWidth / 2.0 - mThickness;
        double ib = mContentHeight / 2.0 - mThickness;
        double l = x * x / a / a + y * y / b / b;
        double il = x * x / ia / ia + y * y / ib / ib;
        // Inside the hole, sqrt(il) is how far toward the inner edge the point lies. With a 400 px
        // square and thickness 60, the inner semi-axis is 140: a DOWN 130 px from the centre gives
        // about 0.93 and is ignored, while one at 135 gives about 0.96, starts a drag and is
        // pushed out to 140.
        if (il < 1) {
            // Inside the inner edge of the ring
            l = Math.sqrt(il);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (l < 0.95) return;

                mDragging = true;
            } else if (!mDragging || l < 0.1) {
                return;
            }

            x = x / l;
            y = y / l;
        } else if (l > 1) {
            // Outside the outer edge of the ring
            l = Math.sqrt(l);

            // A DOWN more than 5% beyond the outer edge is ignored; otherwise, points outside are
            // scaled back onto the outer edge.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (l > 1.05) return;
                mDragging = true;
            } else if (!mDragging) {
                return;
            }

            x = x / l;
            y = y / l;
        } else {
            // On the ring
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDragging = true;
            } else if (!mDragging) {
                return;
            }
        }

        // Keeps the pointer inside the bitmap square, from -mRadius up to mRadius - 1.
        if (x < -mRadius) {
            x = -mRadius;
        } else if (x >= mRadius) {
            x = mRadius - 1;
        }

        mPointerX = (int) x;

        if (y < -mRadius) {
            y = -mRadius;
        } else if (y >= mRadius) {
            y = mRadius - 1;
        }

        mPointerY = (int) y;

        // mValue, and so the drawn text, is refreshed here only when a listener is set.
        if (mOnChCctChangeListener != null) {
            mValue = getValue();
            mOnChCctChangeListener.onValueChanged(this, mValue, true);
        }

        invalidate();
    }

    /**
     * Uses only the angle, not the distance: atan(|y|/x) gives 0 at the left, pi/2 at the top or
     * bottom and pi at the right, then scales to min..max and rounds. With 25..85, (-100, -100)
     * gives pi/4, so 40; (100, 100) gives 3pi/4, so 70; x = 0 gives 55. Before layout it returns
     * 0.
     */
    public int getValue() {
        if (mRadius == 0) return 0;

        double angle = 0;
        if (mPointerX == 0) {
            angle = Math.PI / 2.0;
        } else {
            angle = Math.abs(Math.atan(Math.abs(mPointerY) / (double) mPointerX));
            if (mPointerX > 0) {
                angle = Math.PI - angle;
            }
        }
        double progress = angle / Math.PI;
        double value = progress * (mMaxValue - (double) mMinValue) + mMinValue;
        int result = (int) (value + 0.5);

        return result;
    }

    /**
     * Inverse of getValue; before layout, only mValue is stored. The new angle stays in the
     * indicator's current half, taking the lower half when mPointerY is 0. It keeps the pointer's
     * distance unless that lies in the hole, in which case the ring's mid-line is used. For
     * example, with radius 200, thickness 60, the pointer at (0, 0) and value 55 of 25..85, the
     * angle is pi - pi/2 and r = 170, so the pointer goes to (0, 170). The value is neither
     * clamped nor reported to the listener.
     */
    public void setValue(int value) {
        mValue = value;
        if (mRadius == 0) {
            mPendingValueSync = true;
            return;
        }

        double progress = value - mMinValue;
        double range = mMaxValue - mMinValue;
        double angle = progress / range * Math.PI;
        if (mPointerY < 0) {
            angle = Math.PI + angle;
        } else {
            angle = Math.PI - angle;
        }
        double r = Math.sqrt(mPointerX * mPointerX + mPointerY * mPointerY);
        if (r < mRadius - mThickness) {
            r = mRadius - mThickness / 2;
        }
        double x = r * Math.cos(angle);
        double y = r * Math.sin(angle);

        mPointerX = (int) x;
        mPointerY = (int) y;
        invalidate();
    }

    public void setOnChCctChangeListener(OnValueChangeListener listener) {
        mOnChCctChangeListener = listener;
    }

    /**
     * Takes effect on the next redraw; no invalidate is made here.
     */
    public void setOnTextFormat(TextFormatter formatter) {
        mTextFormatter = formatter;
    }

    /**
     * fromUser is true at the one call site in this class.
     */
    public interface OnValueChangeListener {
        void onValueChanged(ChCCT progress, int value, boolean fromUser);
    }

    /**
     * Zero-pads to two digits, so 5 shows as 05; wider values print in full.
     */
    public class DefaultTextFormatter implements TextFormatter {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    }

    public interface TextFormatter {
        String format(int value);
    }
}
