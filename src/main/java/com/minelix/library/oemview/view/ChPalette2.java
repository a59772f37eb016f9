/*
 * Circular hue/saturation picker. onSizeChanged sizes a wheel bitmap to the padded area, onDraw
 * paints it with an indicator drawable at an offset from the center, and touches move that offset.
 * The angle around the center gives hue (0° at the right, rising counter-clockwise on screen), and
 * the distance over the radius gives saturation. computeHueSaturation converts an offset to
 * hue/saturation, and setColorHsv does the reverse. A color set before layout has no radius to
 * work with, so it is parked in needsColorUpdate and applied by the next onDraw.
 */
package com.minelix.library.oemview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minelix.library.oemview.R;
import com.minelix.ams501.util.AppLog;

public class ChPalette2 extends View {
    /**
     * Carries the wheel shader set in createColorWheel; anti-aliasing and dithering smooth the rim
     * and the gradients.
     */
    private Paint paint;

    //半径
    private int radius = 0;

    /**
     * Square bitmap, 2*radius on a side, rebuilt on every size change; it is null until
     * onSizeChanged has run.
     */
    private Bitmap colorWheel;

    protected int thumbWidth; // 指示器宽度
    protected int thumbHeight; // 指示器高度
    protected Drawable thumb = null;

    //当前色值
    float hue = 0.0f;
    /**
     * Last requested color, replayed by onDraw when setColorHsv ran before layout.
     */
    float saturation = 0.0f;

    /**
     * View size minus padding; the wheel fits the smaller of the two.
     */
    protected int viewWidth = 0;
    protected int viewHeight = 0;

    /**
     * Wheel center in view coordinates, padding included.
     */
    protected int centerX = 0;
    protected int centerY = 0;

    // 指示器相对圆心的偏移量
    protected int indicatorOffsetX = 0;
    /**
     * Screen axes: a positive Y offset lies below the center, and computeHueSaturation flips it
     * before taking the angle.
     */
    protected int indicatorOffsetY = 0;

    protected boolean needsColorUpdate = false;
    /**
     * True after a DOWN within 1.05 radii and cleared on UP/CANCEL; while false, MOVE and UP are
     * ignored, so a gesture that starts outside never moves the indicator.
     */
    protected boolean isTouching = false;

    private OnChPalette2ChangeListener listener;

    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int result = height;
        // The indicator size is added so an indicator sitting on the rim still fits; AT_MOST caps
        // the result.
        if (mode != MeasureSpec.EXACTLY) {
            result = getPaddingTop() + getPaddingBottom();
            result += 100;
            if (thumb != null) {
                result += thumb.getIntrinsicHeight();
            }

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, height);
            }
        }
        return result;
    }

    private int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int result = width;
        if (mode != MeasureSpec.EXACTLY) {
            result = getPaddingLeft() + getPaddingRight();
            // TODO 直接写死的
            result += 100;
            if (thumb != null) {
                result += thumb.getIntrinsicWidth();
            }

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, width);
            }
        }
        return result;
    }

    public ChPalette2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors create the paint first, so it exists before onSizeChanged builds the
        // wheel.
        initPaint();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChPalette2);

        thumb = a.getDrawable(R.styleable.ChPalette2_palette2Indicator);

        if (thumb != null) {
            thumbWidth = thumb.getIntrinsicWidth();
            thumbHeight = thumb.getIntrinsicHeight();
            thumb.setBounds(0, 0, thumbWidth, thumbHeight);
        }

        a.recycle();
    }

    public ChPalette2(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Draws a circle of the current radius field, so radius must be set before this is called.
     */
    private Bitmap createColorWheel(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int mCenterX = width / 2;
        int mCenterY = height / 2;

        int colorCount = 12;
        int colorAngleStep = 360 / 12;
        int colors[] = new int[colorCount + 1];
        float hsv[] = new float[] {0F, 1F, 1F};
        // Thirteen stops 30° apart with hues 0, 330, 300 … 30, 0. SweepGradient advances clockwise
        // on screen, so hue rises counter-clockwise, which matches computeHueSaturation.
        for(int i = 0; i < colors.length; i++){
            hsv[0] = (360 - i * colorAngleStep) % 360;
            colors[i] = Color.HSVToColor(hsv);
        }
        // 这里最后一位要设置为红色，才能将色环补充完整
        colors[colors.length - 1] = colors[0];
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, colors, null);
        // The radial layer fades from opaque white at the center to fully transparent white at the
        // rim and is drawn over the sweep with SRC_OVER, so saturation grows from the center
        // outward.
        int mS = 0xffffff;
        int mV = 0xffffffff;
        RadialGradient radialGradient = new RadialGradient(mCenterX, mCenterY, radius,
                mV, mS,
                Shader.TileMode.CLAMP);

        ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
        paint.setShader(composeShader);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(mCenterX, mCenterY, radius, paint);
        return bitmap;
    }

    private final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private void updateColorFromTouch(MotionEvent event) {
        double xPos = event.getX() - centerX;
        double yPos = event.getY() - centerY;
        // Normalised squared distance over the wheel radius. A value above 1
        // is outside.
        double bl = (xPos * xPos + yPos * yPos) / radius / radius;
        // With radius 100, a DOWN at offset (150, 0) gives bl 2.25 and a scale of 1.5, and is
        // ignored; at (103, 0) the scale is about 1.03, so the touch is accepted and projected to
        // (100, 0), then clamped to 99.
        if (bl > 1) {
            double scaleValue = Math.sqrt(bl);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (scaleValue > 1.05)
                    return;
                else
                    isTouching = true;
            } else {
              if (!isTouching)
                  return;
            }
            // Dividing by the distance ratio moves the point onto the rim along the same
            // direction.
            xPos /= scaleValue;
            yPos /= scaleValue;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isTouching = true;
            } else {
                if (!isTouching)
                    return;
            }
        }
        // Keeps each offset within -radius..radius-1.
        if (xPos < -radius)
            xPos = -radius;
        else if (xPos  >= radius)
            xPos = radius - 1;
        indicatorOffsetX = (int) xPos;
        if (yPos < -radius)
            yPos = -radius;
        else if (yPos >= radius )
            yPos = radius - 1;
        indicatorOffsetY = (int) yPos;

        // Hue and saturation are computed only when a listener exists; fromUser is true here.
        if (listener != null) {
            float[] hsv = new float[3];
            computeHueSaturation(hsv);
            saturation = hsv[1];
            listener.onColorChanged(this, hsv[0], hsv[1], true);
        }

        invalidate();
    }

    void computeHueSaturation(float[] hsv) {
        // With no radius the array is left untouched, so the caller's zeros remain.
        if (radius == 0)
            return;
        // Negating Y gives an upward-positive axis for the angle math.
        int downAngle = -indicatorOffsetY;
        double angle = 0;
        // Straight up is 90° and straight down is 270°.
        if (indicatorOffsetX == 0) {
          if (downAngle >= 0) {
              angle = Math.PI * 1 / 2;
          } else {
              angle = Math.PI * 3 / 2;
          }
        } else {
            // atan covers only -90°..90°, so the lower-right quadrant adds 2π and the left half
            // adds π, giving 0..2π. For example, screen offset (50, 50) gives atan(-1) + 2π =
            // 315°, and (-50, 0) gives 180°.
            angle = Math.atan(((double) downAngle) / ((double) indicatorOffsetX));
            AppLog.log("ChPalette2", String.format("angle 1=%.3f", angle));
            if (indicatorOffsetX > 0) {
                if (downAngle < 0)
                    angle += 2 * Math.PI;
            } else {
                angle += Math.PI;
            }
            AppLog.log("ChPalette2", String.format("angle 3=%.3f", angle));
        }
        hsv[0] = (float) (angle / Math.PI * 180.0);
        double r = Math.sqrt(indicatorOffsetX * indicatorOffsetX + downAngle * downAngle);
        // An offset 50 from the center of a wheel with radius 100 gives 0.5.
        hsv[1] = (float)(r / radius);
    }

    // 绘制色环与指针
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is known by now; the offsets are set before drawing below, so this frame
        // already shows the color.
        if (needsColorUpdate) {
            needsColorUpdate = false;
            setColorHsv(this.hue, this.saturation);
        }
        // 绘制色块
        canvas.save();
        // The bitmap is 2*radius square, so its top-left corner is the center minus the radius.
        canvas.translate(centerX - radius,
                        centerY - radius);
        canvas.drawBitmap(colorWheel, 0, 0, null);
        canvas.restore();
        // 绘制摇杆指针
        canvas.save();
        canvas.translate(indicatorOffsetX + centerX - thumbWidth / 2,
                        indicatorOffsetY + centerY - thumbHeight / 2);
        // Drawn only when palette2Indicator is set.
        if (thumb != null)
            thumb.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // radius is assigned before createColorWheel, which reads the field.
        viewWidth = w - getPaddingLeft() - getPaddingRight();
        viewHeight = h - getPaddingTop() - getPaddingBottom();
        radius = Math.min(viewWidth, viewHeight) / 2;
        colorWheel = createColorWheel(radius * 2,
                radius * 2);
        centerX = viewWidth / 2 + getPaddingLeft();
        centerY = viewHeight / 2 + getPaddingTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            // UP updates the color and then falls through into CANCEL to end the touch.
            case MotionEvent.ACTION_UP: {
                updateColorFromTouch(event);
            }
            case MotionEvent.ACTION_CANCEL: {
                isTouching = false;
                break;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // updateColorFromTouch decides through isTouching whether DOWN or MOVE takes
                // effect.
                updateColorFromTouch(event);
                break;
            }
        }

        return true;
    }

    public void setColorHsv(float h, float s) {
        hue = h;
        saturation = s;
        if (radius != 0) {
            // Screen angle is 360 - h: with radius 100, h 90 and s 1, the offsets are (0, -100),
            // straight above the center. The listener is not called.
            double r = radius * s;
            indicatorOffsetX = (int) (r * Math.cos((360.0f - h) * Math.PI / 180));
            indicatorOffsetY = (int) (r * Math.sin((360.0f - h) * Math.PI / 180));
            invalidate();
        } else {
            // Before layout the color is deferred to onDraw.
            needsColorUpdate = true;
        }
    }

    public void setOnChPalette2ChangeListener(OnChPalette2ChangeListener l) {
        listener = l;
    }

    // 颜色变化的回调接口
    public interface OnChPalette2ChangeListener {
        /**
         * h is in degrees within 0..360 and s is distance over radius; touch always passes
         * fromUser true.
         */
        public void onColorChanged(ChPalette2 palette2, float h, float s, boolean fromUser);
    }
}
