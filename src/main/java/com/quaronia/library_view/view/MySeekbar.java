/*
 * Draws a horizontal progress bar from up to three layered drawables plus a thumb and an optional
 * text label, and lets the user drag to set progress in [0, max]. Measuring fixes barHeight, which
 * onDraw uses to centre the layers vertically; the progress layer, thumb and label are placed at
 * barWidth*progress/max. A drag begins only with a press near the thumb, then runs through
 * startTracking, updateProgressFromTouch and stopTracking, reporting each step to the listener.
 * The public setters change values and redraw without calling the listener.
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
import res.R;

/**
 * 水平方向的进度条
 */
public class MySeekbar extends View {
    public OnMySeekbarChangeListener listener;
    /**
     * Turns progress into the label text when showText is set; it can be replaced through
     * setOnTextFormat.
     */
    public TextFormatter textFormatter=new DefaultTextFormatter();
    public Drawable thumb=null;
    public Drawable background=null;
    public Drawable progressDrawable=null;
    public Drawable secondaryProgressDrawable=null;
    /**
     * Bounds for the progress drawable's intrinsic size during measuring; the constructor that
     * takes attributes can override them from android:minWidth, maxWidth, minHeight and maxHeight.
     */
    public int minWidth=24;
    public int maxWidth=48;
    public int minHeight=24;
    public int maxHeight=48;
    public int max=100;
    public int progress=0;
    public int secondaryProgress=0;
    /**
     * Height given to each bar layer. It is set only in measureHeight, so onDraw relies on a
     * measure pass having run.
     */
    public int barHeight=0;
    /**
     * True between startTracking and stopTracking.
     */
    public boolean tracking;
    /**
     * Platform touch slop in pixels. It is both the hit distance around the thumb for a press and
     * the horizontal travel needed before a delayed press turns into a drag.
     */
    public int touchSlop;
    /**
     * Set by a press away from the thumb; while it is true, MOVE and UP leave progress alone.
     */
    public boolean ignoreTouches=false;
    /**
     * Press position, compared on MOVE to decide when a delayed press becomes a drag.
     */
    public int downX;
    public int downY;
    /**
     * Alpha factor for the progress layer while disabled: 0.5 gives 127 out of 255 in
     * drawableStateChanged.
     */
    public float disabledAlpha=0.5f;
    public boolean showText;
    public int textSize;
    public int textColor;
    /**
     * Extra label offsets in px, added after the label is centred on the thumb.
     */
    public int textOffsetX;
    public int textOffsetY;

    /**
     * onProgressChanged fires after every touch update with fromUser true; start and stop bracket
     * each drag.
     */
    public interface OnMySeekbarChangeListener {
        void onProgressChanged(MySeekbar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(MySeekbar seekBar);
        void onStopTrackingTouch(MySeekbar seekBar);
    }

    /**
     * Pads to at least two digits: 5 becomes "05", and 123 stays "123".
     */
    public class DefaultTextFormatter implements TextFormatter {
        @Override
        public String format(int number) {
            return String.format("%02d", number);
        }
    }

    public interface TextFormatter {
        String format(int number);
    }

    /**
     * Reads no attributes, so the view has no thumb or bar drawables unless the public fields are
     * set directly.
     */
    public MySeekbar(Context context) {
        super(context);
        touchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styled=context.obtainStyledAttributes(attrs, R.styleable.MySeekbar);

        thumb=styled.getDrawable(R.styleable.MySeekbar_android_thumb);
        styled.getDimensionPixelSize(R.styleable.MySeekbar_android_thumbOffset, 0);
        // The raw drawable is stored first; applyProgressDrawable then replaces progressDrawable
        // with the drawable's progress layer when it is a LayerDrawable.
        applyProgressDrawable(progressDrawable=styled.getDrawable(R.styleable.MySeekbar_android_progressDrawable));
        minWidth=styled.getDimensionPixelSize(R.styleable.MySeekbar_android_minWidth, minWidth);
        maxWidth=styled.getDimensionPixelSize(R.styleable.MySeekbar_android_maxWidth, maxWidth);
        minHeight=styled.getDimensionPixelSize(R.styleable.MySeekbar_android_minHeight, minHeight);
        maxHeight=styled.getDimensionPixelSize(R.styleable.MySeekbar_android_maxHeight, maxHeight);
        max=styled.getInteger(R.styleable.MySeekbar_android_max, max);
        progress=styled.getInteger(R.styleable.MySeekbar_android_progress, 0);
        secondaryProgress=styled.getInteger(R.styleable.MySeekbar_android_secondaryProgress, 0);

        showText=styled.getBoolean(R.styleable.MySeekbar_mySeekbarShowText, false);
        textSize=styled.getDimensionPixelSize(R.styleable.MySeekbar_android_textSize, 24);//单位px
        textColor=styled.getColor(R.styleable.MySeekbar_android_textColor, 0xFF000000);
        textOffsetX=styled.getDimensionPixelSize(R.styleable.MySeekbar_mySeekbarTextOffsetX, 0);
        textOffsetY=styled.getDimensionPixelSize(R.styleable.MySeekbar_mySeekbarTextOffsetY, 0);

        AppLog.log("MySeekbar", "max="+max);

        styled.recycle();

        touchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Stops ancestors such as scrolling containers from taking over the gesture once a drag has
     * begun; ViewGroup passes the request up the parent chain.
     */
    public final void requestParentDisallowIntercept() {
        if(getParent()!=null){
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Walks the ViewGroup ancestors and reports whether any of them wants the pressed state
     * delayed, as scrolling containers do. onTouchEvent then waits for horizontal travel or a
     * release before tracking.
     */
    public boolean shouldDelayChildPress() {
        ViewParent parent=getParent();
        while(parent!=null&&parent instanceof ViewGroup){
            if(((ViewGroup)parent).shouldDelayChildPressedState()){
                return true;
            }
            parent=parent.getParent();
        }
        return false;
    }

    /**
     * In exact mode the bar gets the whole spec size. Otherwise barHeight is the progress
     * drawable's intrinsic height clamped to [minHeight, maxHeight] (minHeight when there is no
     * drawable), and the view asks for the taller of bar and thumb plus padding. Example with the
     * defaults: a 10px bar becomes 24, and a 40px thumb makes the request 40 plus padding.
     */
    public final int measureHeight(int spec) {
        int result;
        int mode=MeasureSpec.getMode(spec);
        int size=MeasureSpec.getSize(spec);

        if (mode == MeasureSpec.EXACTLY) {
            result=size;
            barHeight=size;
        } else {
            int thumbHeight=(thumb==null)?0:thumb.getIntrinsicHeight();

            barHeight=Math.max(minHeight, Math.min(maxHeight, (progressDrawable==null)?0:progressDrawable.getIntrinsicHeight()));
            result=Math.max(thumbHeight, barHeight)+getPaddingTop()+getPaddingBottom();

            if (mode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for
                // by measureSpec
                result=Math.min(result, size);
            }
        }

        return result;
    }

    /**
     * Applies the same clamp as measureHeight to the width without touching barHeight; the thumb
     * width acts as a lower bound.
     */
    public final int measureWidth(int spec) {
        int result;
        int mode=MeasureSpec.getMode(spec);
        int size=MeasureSpec.getSize(spec);

        if (mode == MeasureSpec.EXACTLY) {
            result=size;
        } else {
            int thumbWidth=(thumb==null)?0:thumb.getIntrinsicWidth();

            result=Math.max(thumbWidth, Math.max(minWidth, Math.min(maxWidth, (progressDrawable==null)?0:progressDrawable.getIntrinsicWidth())));
            result+=getPaddingLeft()+getPaddingRight();

            if (mode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for
                // by measureSpec
                result=Math.min(result, size);
            }
        }

        return result;
    }

    /**
     * Dims the progress layer when the view is disabled, and passes the view's drawable state to a
     * stateful thumb, redrawing the thumb only if setState reports a change.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        if(progressDrawable!=null&&disabledAlpha<1.0f){
            progressDrawable.setAlpha(isEnabled()?255:((int)(255*disabledAlpha)));
        }

        Drawable d=thumb;
        if(d!=null&&d.isStateful()){
            if(d.setState(getDrawableState())){
                invalidateDrawable(d);
            }
        }
    }

    public void startTracking() {
        tracking=true;
        if(listener!=null){
            listener.onStartTrackingTouch(this);
        }
    }

    public void stopTracking() {
        tracking=false;
        if(listener!=null){
            listener.onStopTrackingTouch(this);
        }
    }

    /**
     * Splits a LayerDrawable into the standard background, secondary and progress layers, which
     * onDraw then sizes separately. ClipDrawable layers are set to level 10000, their full level,
     * because the visible length comes from setBounds rather than from levels. A missing layer
     * leaves its field null. Any other drawable becomes the progress layer alone; null leaves
     * every field unchanged.
     */
    public void applyProgressDrawable(Drawable d) {
        if(d==null){
            return;
        }
        if(d instanceof LayerDrawable){
            LayerDrawable layers=(LayerDrawable)d;
            background=layers.findDrawableByLayerId(android.R.id.background);

            Drawable secondary=layers.findDrawableByLayerId(android.R.id.secondaryProgress);
            secondaryProgressDrawable=secondary;
            if(secondary instanceof ClipDrawable){
                secondary.setLevel(10000);
            }

            Drawable progress=layers.findDrawableByLayerId(android.R.id.progress);
            progressDrawable=progress;
            if(progress instanceof ClipDrawable){
                progress.setLevel(10000);
            }
        }else{
            progressDrawable=d;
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
     * Maps the touch x inside the padded bar to progress with integer math, clamping x to the bar
     * ends: barWidth 200, max 100 and x 150 give 75. It needs a positive bar width because it
     * divides by it. The listener is called every time, even when progress is unchanged.
     */
    public final void updateProgressFromTouch(MotionEvent event) {
        int barWidth=getWidth()-getPaddingRight()-getPaddingLeft();
        int x=(int)event.getX();
        x-=getPaddingLeft();
        if(x<0){
            x=0;
        }else if(x>barWidth){
            x=barWidth;
        }

        progress=max*x/barWidth;

        if(listener!=null){
            listener.onProgressChanged(this, progress, true);
        }

        invalidate();
    }

    /**
     * Draws background, secondary progress, progress, thumb and label in that order, each inside
     * the padded area and centred vertically; later items paint over earlier ones.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int thumbWidth=(thumb==null)?0:thumb.getIntrinsicWidth();
        int thumbHeight=(thumb==null)?0:thumb.getIntrinsicHeight();

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        int barWidth=getWidth()-getPaddingLeft()-getPaddingRight();
        int barPaddingHeight=(getHeight()-getPaddingBottom()-getPaddingTop());

        if(background!=null){
            canvas.save();
            canvas.translate(0, (barPaddingHeight-barHeight)/2);
            background.setBounds(0, 0, barWidth, barHeight);
            background.draw(canvas);
            canvas.restore();
        }

        if(secondaryProgressDrawable!=null){
            // Width scales with value/max: barWidth 200, value 30 and max 100 give 60px. max must
            // stay nonzero because of this division.
            int secondaryWidth=barWidth*secondaryProgress/max;
            canvas.save();
            canvas.translate(0, (barPaddingHeight-barHeight)/2);
            secondaryProgressDrawable.setBounds(0, 0, secondaryWidth, barHeight);
            secondaryProgressDrawable.draw(canvas);
            canvas.restore();
        }

        if(progressDrawable!=null){
            int progressWidth=barWidth*progress/max;
            canvas.save();
            canvas.translate(0, (barPaddingHeight-barHeight)/2);
            progressDrawable.setBounds(0, 0, progressWidth, barHeight);
            progressDrawable.draw(canvas);
            canvas.restore();
        }

        if(thumb!=null){
            // The thumb is centred on the end of the progress, so at 0 or at max half of it
            // extends past the bar's edge.
            int thumbX=barWidth*progress/max;
            canvas.save();
            canvas.translate(thumbX-thumbWidth/2, (barPaddingHeight-thumbHeight)/2);
            thumb.setBounds(0, 0, thumbWidth, thumbHeight);
            thumb.draw(canvas);
            canvas.restore();
        }

        if(showText){
            Paint paint=new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            Rect bounds=new Rect();
            String text=textFormatter.format(progress);
            // The measured text bounds give the size used to centre the label on the thumb's x
            // position.
            paint.getTextBounds(text, 0, text.length(), bounds);
            int textWidth=bounds.right-bounds.left;
            int textHeight=bounds.bottom-bounds.top;
            int textX=barWidth*progress/max;
            canvas.save();
            //注意手动添加偏移
            canvas.translate((textX-textWidth/2)+textOffsetX, (barPaddingHeight-textHeight)/2+textOffsetY);
            // drawText treats y as the baseline, so the label sits above the vertical centre
            // unless textOffsetY moves it down.
            canvas.drawText(text, 0, 0, paint);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled()){
            return false;
        }

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX=(int)event.getX();
                downY=(int)event.getY();

                // Hit test: (handleLeft, handleTop) is the thumb centre, and the press must fall
                // within touchSlop of it on both axes. Example: with slop 8 and the thumb centre
                // at (120, 20), a press at (126, 15) is accepted.
                int barWidth=getRight()-getLeft()-getPaddingLeft()-getPaddingRight();
                int barPaddingHeight=getHeight()-getPaddingTop()-getPaddingBottom();
                int handleX=barWidth*progress/max;
                int handleLeft=getPaddingLeft()+handleX;
                int handleTop=getPaddingTop()+barPaddingHeight/2;
                int diffleft=downX-handleLeft;
                int difftop=downY-handleTop;
                if(diffleft>=-touchSlop&&diffleft<=touchSlop&&difftop>=-touchSlop&&difftop<=touchSlop){
                    ignoreTouches=false;
                    //按下准备拖拽的状态
                    if(shouldDelayChildPress()==true){
                        return true;
                    }else{
                        startTracking();
                        requestParentDisallowIntercept();
                    }
                }else{
                    // Returning false for ACTION_DOWN means the view is not sent the rest of this
                    // gesture.
                    ignoreTouches=true;
                    return false;
                }

                // Reached only after tracking started directly, so the press itself moves the
                // thumb.
                updateProgressFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                //拖拽完成状态
                if(tracking==true){
                    if(ignoreTouches==false){
                        updateProgressFromTouch(event);
                    }
                }else{
                    // A delayed press released without enough horizontal travel still counts as a
                    // tap, giving start, update and then the stop below.
                    startTracking();
                    if(ignoreTouches==false){
                        updateProgressFromTouch(event);
                    }
                }
                // Every UP calls stopTracking, pairing it with the start made here or earlier in
                // the gesture.
                stopTracking();
                return true;
            case MotionEvent.ACTION_MOVE:
                //拖拽未完成状态，横向位移超过touchSlop才开始拖拽
                if(ignoreTouches==false){
                    if(tracking==false){
                        int curX=(int)event.getX();
                        int curY=(int)event.getY();
                        int diffX=curX-downX;
                        int diffY=curY-downY;
                        // Only horizontal travel beyond the slop turns a delayed press into a
                        // drag. Vertical travel leaves the view waiting, and because interception
                        // is not blocked, the parent can still take the gesture.
                        if(Math.abs(diffX)>touchSlop){
                            startTracking();
                            updateProgressFromTouch(event);
                            requestParentDisallowIntercept();
                        }else if(Math.abs(diffY)>touchSlop){
                            //竖向的就不管了
                        }
                    }else{
                        updateProgressFromTouch(event);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                //拖拽取消状态
                if(tracking==true){
                    stopTracking();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * No range check and no listener call; the current progress is kept as it is.
     */
    public void setMax(int max) {
        if(this.max!=max){
            this.max=max;
            invalidate();
        }
    }

    public void setOnMySeekbarChangeListener(OnMySeekbarChangeListener listener) {
        this.listener=listener;
    }

    public void setOnTextFormat(TextFormatter textFormatter) {
        this.textFormatter=textFormatter;
    }

    /**
     * Changes made from code redraw only when the value differs and do not notify the listener;
     * the value is not limited to [0, max].
     */
    public void setProgress(int progress) {
        if(this.progress!=progress){
            this.progress=progress;
            invalidate();
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if(this.secondaryProgress!=secondaryProgress){
            this.secondaryProgress=secondaryProgress;
            invalidate();
        }
    }

}
