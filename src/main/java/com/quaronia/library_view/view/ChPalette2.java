/*
 * Shows a round hue/saturation wheel with a draggable indicator, and converts between the
 * indicator's position and a hue/saturation pair. onSizeChanged derives the radius and centre from
 * the padded content area and renders the wheel once into a bitmap. onDraw copies that bitmap to
 * the screen and draws the indicator at the centre plus offsetX/offsetY. Touches go from
 * onTouchEvent to moveIndicator, which keeps the offset on the disc and reports the result to the
 * listener through computeHueSaturation. setColorHsv does the reverse mapping; if it runs before a
 * size is known, it sets colorPending and the next onDraw applies the stored values.
 */
package com.quaronia.library_view.view;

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
import com.minelix.ams501.util.AppLog;
import res.R;

/**
 * 色盘/颜色选择器/色相环上的圆形指示块可拖动
 */
public class ChPalette2 extends View {
    public OnChPalette2ChangeListener listener;
    public Bitmap wheelBitmap;
    public Drawable indicator=null;//拖动手柄图标
    public int indicatorWidth;
    public int indicatorHeight;
    public Paint paint;
    public float hue=0;//色相(0~360)
    public float saturation=0f;//由色盘中心沿半径的距离决定
    public int contentWidth=0;
    public int contentHeight=0;
    /**
     * Wheel centre in view coordinates, set by onSizeChanged; touch positions and the indicator
     * are both measured from it.
     */
    public int centerX=0;
    public int centerY=0;
    /**
     * Indicator position relative to the centre in pixels, with y growing downward as on screen;
     * moveIndicator keeps each axis within [-radius, radius-1], and computeHueSaturation and
     * setColorHsv convert it to and from hue/saturation.
     */
    public int offsetX=0;
    public int offsetY=0;
    /**
     * Set when setColorHsv runs while radius is still 0; onDraw then replays the stored hue and
     * saturation once the size is known.
     */
    public boolean colorPending=false;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL; moveIndicator ignores
     * MOVE and UP events while it is false.
     */
    public boolean dragging=false;
    /**
     * 绘制色相环的半径，取横向或纵向较小的为准
     */
    public int radius=0;

    /**
     * Hue is in degrees in [0, 360) and saturation is the distance from the centre divided by
     * radius; calls from moveIndicator pass fromUser as true.
     */
    public interface OnChPalette2ChangeListener {
        /**
         * 拖动指示块时触发
         */
        void onColorChanged(ChPalette2 view, float hue, float saturation, boolean fromUser);
    }

    public ChPalette2(Context context) {
        super(context);
        initPaint();
    }

    public ChPalette2(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();

        // The indicator's bounds are pinned to its intrinsic size at the origin, so onDraw only
        // needs to translate the canvas to place it.
        TypedArray styled=context.obtainStyledAttributes(attrs, R.styleable.ChPalette2);

        indicator=styled.getDrawable(R.styleable.ChPalette2_palette2Indicator);
        if(indicator!=null){
            indicatorWidth=indicator.getIntrinsicWidth();
            indicatorHeight=indicator.getIntrinsicHeight();
            indicator.setBounds(0, 0, indicatorWidth, indicatorHeight);
        }

        styled.recycle();
    }

    /**
     * Renders the wheel into a width×height bitmap centred at (width/2, height/2). It reads the
     * radius field, so radius must already be set, as onSizeChanged does.
     */
    public final Bitmap createWheelBitmap(int width, int height) {
        Bitmap result=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int colors[]=new int[13];
        float hsv[]={0, 1f, 1f};
        // Twelve stops, one per 30°: hues 0, 330, 300 … 30. The sweep runs clockwise on screen, so
        // falling hues along it make hue grow counterclockwise from 3 o'clock, which matches the
        // angle computeHueSaturation derives.
        for(int i=0; i<colors.length-1; i++) {
            hsv[0]=(360-30*i)%360;
            colors[i]= Color.HSVToColor(hsv);
        }
        // Repeating the first stop as the 13th closes the ring, so the colours blend from hue 30
        // back to 0 with no seam.
        colors[colors.length-1]=colors[0];
        //色相SweepGradient，饱和度RadialGradient
        SweepGradient sweepGradient=new SweepGradient(width/2, height/2, colors, null);
        // Opaque white at the centre fading to transparent at the radius, drawn over the hue
        // sweep: the centre is white (saturation 0) and the rim shows fully saturated hues.
        RadialGradient radialGradient=new RadialGradient(width/2, height/2, radius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        ComposeShader shader=new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
        paint.setShader(shader);
        Canvas canvas=new Canvas(result);
        canvas.drawCircle(width/2, height/2, radius, paint);
        return result;
    }

    /**
     * Writes the hue in degrees to result[0] and the saturation to result[1]. offsetY is negated
     * so the angle is measured with y pointing up. Example: radius 100 and offset (30, -40) give
     * atan(40/30)≈53.1° and saturation 50/100 = 0.5. With radius 0 it returns without writing to
     * result.
     */
    public void computeHueSaturation(float result[]) {
        double radian;
        if(radius==0){
            return;
        }
        // atan cannot take a zero x, so the vertical axis is handled directly: at or above the
        // centre is 90°, below is 270°. The exact centre therefore yields hue 90 with saturation
        // 0.
        if(offsetX==0){
            if(-offsetY>=0){
                radian=Math.PI/2;
            }else{
                radian=Math.PI/2*3;
            }
        }else{
            //计算arctan，取极坐标中的角度theta
            radian=Math.atan((-offsetY)/(double)offsetX);
            AppLog.log("ChPalette2", String.format("angle 1=%.3f", radian));
            // atan returns (-90°, 90°); shifting by quadrant maps the angle into [0°, 360°). A
            // point right of and below the centre gets 360° added (offset (10, 10): -45° → 315°),
            // and any point in the left half gets 180° added.
            if(offsetX>0){
                if(-offsetY<0){
                    radian+=2*Math.PI;
                }
            }else{
                radian+=Math.PI;
            }
            AppLog.log("ChPalette2", String.format("angle 3=%.3f", radian));
        }
        result[0]=(float)(radian/Math.PI*180);
        result[1]=(float)(Math.sqrt(offsetX*offsetX+offsetY*offsetY)/radius);
    }

    /**
     * The single Paint is reused by createWheelBitmap, which replaces its shader on each call.
     */
    public final void initPaint() {
        paint=new Paint();
        paint.setAntiAlias(true);//抗锯齿
        paint.setDither(true);//抖动
    }

    /**
     * Uses the exact size when one is given. Otherwise it asks for 100px plus padding plus the
     * indicator's intrinsic height, capped by the size under AT_MOST. Example: padding 8+8 and a
     * 20px indicator give 136.
     */
    public final int measureHeight(int spec) {
        int result;
        int mode=MeasureSpec.getMode(spec);
        int size=MeasureSpec.getSize(spec);

        if (mode == MeasureSpec.EXACTLY) {
            result=size;
        } else {
            // Measure the picker
            result=100+getPaddingTop()+getPaddingBottom();
            if (indicator!=null) {
                result+=indicator.getIntrinsicHeight();
            }
            if (mode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for
                // by measureSpec
                result=Math.min(result, size);
            }
        }

        return result;
    }

    /**
     * Same rule as measureHeight, applied to the horizontal axis.
     */
    public final int measureWidth(int spec) {
        int result;
        int mode=MeasureSpec.getMode(spec);
        int size=MeasureSpec.getSize(spec);

        if (mode == MeasureSpec.EXACTLY) {
            result=size;
        } else {
            // Measure the picker
            result=100+getPaddingLeft()+getPaddingRight();
            if (indicator!=null) {
                result+=indicator.getIntrinsicWidth();
            }
            if (mode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for
                // by measureSpec
                result=Math.min(result, size);
            }
        }

        return result;
    }

    /**
     * Maps a touch to a new indicator offset. A press inside the disc, or up to 5% past its rim,
     * starts a drag; MOVE and UP count only while dragging. Points outside are scaled back onto
     * the rim: with radius 100, a drag to (120, 0) has distance 1.2 and lands at (100, 0), which
     * the clamp below turns into (99, 0).
     */
    public final void moveIndicator(MotionEvent event) {
        double deltaX=(double)event.getX()-centerX;
        double deltaY=(double)event.getY()-centerY;

        // Equal half axes turn the ellipse test into a plain circle test against radius.
        double halfWidth=radius;
        double halfHeight=radius;
        double distance;

        //触摸点在色盘圆形外时，缩放回圆形边缘
        if(deltaX*deltaX/halfWidth/halfWidth+deltaY*deltaY/halfHeight/halfHeight>1){
            // A normalized distance of 1 is the rim of the wheel. A down press up
            // to 5% beyond the rim is still accepted. The point is then scaled back onto the rim.
            distance=Math.sqrt(deltaX*deltaX/halfWidth/halfWidth+deltaY*deltaY/halfHeight/halfHeight);
            if(event.getAction()== MotionEvent.ACTION_DOWN) {
                if(distance<=1.05) {
                    dragging = true;
                }else{
                    return;
                }
            }else if(!dragging){
                return;
            }
            deltaX/=distance;
            deltaY/=distance;
        }else{
            if(event.getAction()== MotionEvent.ACTION_DOWN) {
                dragging=true;
            }else if(!dragging){
                return;
            }
        }

        // Clamps each axis to [-radius, radius-1] before truncating to int, so the offset stays
        // inside the bitmap's 2*radius pixel range.
        if(deltaX<-radius){
            deltaX=-radius;
        }else if(deltaX>=radius){
            deltaX=radius-1;
        }
        offsetX=(int)deltaX;
        if(deltaY<-radius){
            deltaY=-radius;
        }else if(deltaY>=radius){
            deltaY=radius-1;
        }
        offsetY=(int)deltaY;

        // Hue and saturation are computed only when a listener is set; the saturation field is
        // refreshed here as well.
        if(listener!=null){
            float hsv[]=new float[3];
            computeHueSaturation(hsv);
            saturation=hsv[1];
            listener.onColorChanged(this, hsv[0], hsv[1], true);
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Applies a colour that was set before the view had a size, so the indicator is placed
        // using the real radius before it is drawn.
        if(colorPending==true){
            colorPending=false;
            setColorHsv(hue, saturation);
        }

        canvas.save();
        // The bitmap is 2*radius square, so its top-left corner sits one radius up and to the left
        // of the centre.
        canvas.translate(centerX-radius, centerY-radius);
        canvas.drawBitmap(wheelBitmap, 0, 0, null);
        canvas.restore();

        if(indicator!=null){
            canvas.save();
            canvas.translate(offsetX+centerX-indicatorWidth/2, offsetY+centerY-indicatorHeight/2);
            indicator.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The radius comes from the smaller content side: content 300×200 gives radius 100, a
        // 200×200 bitmap and centre (padLeft+150, padTop+100). radius is assigned before
        // createWheelBitmap because that method reads it.
        contentWidth=w-getPaddingLeft()-getPaddingRight();
        contentHeight=h-getPaddingTop()-getPaddingBottom();

        //横向和纵向尺寸较小的为准
        radius=Math.min(contentWidth, contentHeight)/2;
        wheelBitmap=createWheelBitmap(2*radius, 2*radius);

        centerX=getPaddingLeft()+contentWidth/2;
        centerY=getPaddingTop()+contentHeight/2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action while enabled, so the view keeps receiving the gesture
        // even when moveIndicator ignores a press outside the disc. UP moves the indicator once
        // more before ending the drag; CANCEL ends it without moving.
        if(!isEnabled()){
            return false;
        }
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                moveIndicator(event);
                break;
            case MotionEvent.ACTION_MOVE:
                moveIndicator(event);
                break;
            case MotionEvent.ACTION_UP:
                moveIndicator(event);
                dragging=false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging=false;
                break;
        }

        return true;
    }

    /**
     * Stores the colour and, once a radius exists, places the indicator. The angle is 360-hue
     * because screen y grows downward, making this the inverse of computeHueSaturation. Example:
     * hue 90, saturation 1, radius 100 → offset (0, -100), straight up. The listener is not
     * called. Before layout it only sets colorPending for onDraw.
     */
    public void setColorHsv(float hue, float saturation) {
        this.hue=hue;
        this.saturation=saturation;
        if(radius!=0) {
            //扫描角度沿逆时针增长，所以需要用360减一下
            double radian=(360-hue)*Math.PI/180;
            offsetX=(int)(saturation*radius*Math.cos(radian));
            offsetY=(int)(saturation*radius*Math.sin(radian));
            invalidate();
        }else{
            colorPending=true;
        }
    }

    public void setOnChPalette2ChangeListener(OnChPalette2ChangeListener listener) {
        this.listener=listener;
    }

}
