/*
 * A horizontal seek bar view that draws a background, a secondary bar, a primary bar, a thumb and
 * optional formatted text, each placed by the progress's share of the min..max range. Measuring
 * clamps the progress drawable's intrinsic size to the min/max bounds and grows to fit the thumb
 * plus padding; the resulting height also sets the bar strip height that onDraw uses. A touch
 * begins only near the progress end. Tracking starts on down, or after horizontal movement past
 * the touch slop inside scrolling containers, and each tracked event turns x into progress and
 * reports it to the listener.
 */
package com.bramenex.view;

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

import com.minelix.ams501.R;
import com.minelix.ams501.util.AppLog;

public class MySeekbar extends View {
	public interface TextFormat {
		public String format(int progress);
	}

	public class DefaultTextFormat implements TextFormat {
		@Override
		public String format(int progress) {
			return String.format("%02d", progress);
		}
	}

	public interface OnSeekbarChangeListener {
		void onProgressChanged(MySeekbar seekbar, int progress, boolean fromUser);

		void onStartTrackingTouch(MySeekbar seekbar);

		void onStopTrackingTouch(MySeekbar seekbar);
	}

	public boolean showText;
	public int textSize;
	public int textColor;
	public int textOffsetX;
	public int textOffsetY;
	public TextFormat textFormat = new DefaultTextFormat();

	public Drawable thumb = null;
	public int thumbOffset = 0;
	public Drawable background = null;
	public Drawable progressDrawable = null;
	public Drawable secondaryProgressDrawable = null;
	public int minWidth = 24;
	public int maxWidth = 48;
	public int minHeight = 24;
	public int maxHeight = 48;
	public int min = 0;
	public int max = 100;
	public int progress = 0;
	public int secondaryProgress = 0;
	public OnSeekbarChangeListener listener;
	public boolean tracking;
	public int touchSlop;
	public int downX, downY;
	public int measuredWidth = 0;
	public int measuredHeight = 0;
	public boolean touchOutside = false;
	public float disabledAlpha = 0.5f;

	public MySeekbar(Context context) {
		super(context);
	}

	/**
	 * Offset of progress from min, so the start of the range maps to zero pixels; e.g. min 10 and
	 * progress 35 give 25.
	 */
	private int getMappedProgress() {
		return progress - min;
	}

	private int getMappedSecondaryProgress() {
		return secondaryProgress - min;
	}

	/**
	 * Divisor for every progress-to-pixel ratio in drawing and touch handling.
	 */
	private int getRange() {
		return max - min;
	}

	/**
	 * Keeps ancestors such as scroll containers from taking over the rest of the gesture once a
	 * drag is tracked.
	 */
	public final void disallowParentIntercept() {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Inverse of getMappedProgress: turns an offset from min back into a progress value.
	 */
	public final int toValue(int value) {
		return value + min;
	}

	/**
	 * Walks up through ViewGroup ancestors and returns true if any of them delays child pressed
	 * state, which scrolling containers use so that a down can still become a scroll.
	 */
	public boolean hasDelayedPressedParent() {
		ViewParent parent = getParent();
		while (parent != null && parent instanceof ViewGroup) {
			ViewGroup pg = (ViewGroup) parent;
			if (pg.shouldDelayChildPressedState()) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * EXACTLY uses the given size and stores it as the strip height. Otherwise the strip is the
	 * progress drawable's intrinsic height clamped to minHeight..maxHeight, and the view height is
	 * the larger of the strip and the thumb plus vertical padding, capped under AT_MOST. E.g.
	 * intrinsic 60, maxHeight 48, thumb 40, padding 4+4: strip 48, height 56.
	 */
	public final int measureHeight(int measureSpec) {
		int mode = View.MeasureSpec.getMode(measureSpec);
		int height = View.MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			return measuredHeight = height;
		} else {
			measuredHeight = Math.max(minHeight, Math.min(maxHeight, progressDrawable == null ? 0 : progressDrawable.getIntrinsicHeight()));
			height = Math.max(thumb == null ? 0 : thumb.getIntrinsicHeight(), measuredHeight) + getPaddingTop() + getPaddingBottom();
			if (mode == View.MeasureSpec.AT_MOST) {
				return Math.min(height, View.MeasureSpec.getSize(measureSpec));
			}
			return height;
		}
	}

	/**
	 * Fades the progress drawable while disabled, but only when disabledAlpha is below one; 0.5
	 * gives alpha 127. A stateful thumb then receives the view state and is redrawn if its look
	 * changed.
	 */
	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		if (progressDrawable != null && disabledAlpha < 1.0f) {
			progressDrawable.setAlpha(isEnabled() ? 0xFF : (int) (disabledAlpha * 0xFF));
		}

		Drawable thumb = this.thumb;
		if (thumb != null && thumb.isStateful()) {
			if (thumb.setState(getDrawableState())) {
				invalidateDrawable(thumb);
			}
		}
	}

	/**
	 * Same rules as measureHeight, applied horizontally with minWidth/maxWidth and the thumb
	 * width; EXACTLY stores the full width in measuredWidth.
	 */
	public final int measureWidth(int measureSpec) {
		int mode = View.MeasureSpec.getMode(measureSpec);
		int width = View.MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			return measuredWidth = width;
		} else {
			measuredWidth = Math.max(minWidth, Math.min(maxWidth, progressDrawable == null ? 0 : progressDrawable.getIntrinsicWidth()));
			width = Math.max(thumb == null ? 0 : thumb.getIntrinsicWidth(), measuredWidth) + getPaddingLeft() + getPaddingRight();
			if (mode == View.MeasureSpec.AT_MOST) {
				return Math.min(width, View.MeasureSpec.getSize(measureSpec));
			}
			return width;
		}
	}

	/**
	 * Each tracking helper sets the flag before calling the listener, so a listener reading
	 * tracking sees the new state.
	 */
	public void startTracking() {
		tracking = true;
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	public void stopTracking() {
		tracking = false;
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getProgress() {
		return progress;
	}

	public int getSecondaryProgress() {
		return secondaryProgress;
	}

	/**
	 * A plain drawable becomes only the primary bar. For a LayerDrawable the background, secondary
	 * and progress layers are found by their standard ids, and clip layers are set to full level
	 * because onDraw shows progress by narrowing bounds rather than by clipping. A missing layer
	 * stays null and is skipped when drawing; a null argument leaves every field unchanged.
	 */
	public void applyProgressDrawable(Drawable d) {
		if (d != null) {
			if (!(d instanceof LayerDrawable)) {
				progressDrawable = d;
			} else {
				LayerDrawable layer = (LayerDrawable) d;
				background = layer.findDrawableByLayerId(android.R.id.background);
				secondaryProgressDrawable = layer.findDrawableByLayerId(android.R.id.secondaryProgress);
				if (secondaryProgressDrawable instanceof ClipDrawable) {
					secondaryProgressDrawable.setLevel(10000);// MAX_LEVEL
				}
				progressDrawable = layer.findDrawableByLayerId(android.R.id.progress);
				if (progressDrawable instanceof ClipDrawable) {
					progressDrawable.setLevel(10000);// MAX_LEVEL
				}
			}
		}
	}

	/**
	 * Maps touch x onto the track minus one thumb width, so the thumb centre follows the finger.
	 * E.g. width 220, padding 10 on each side, thumb 20: work width 180; x 110 becomes 110-10-10 =
	 * 90, and range 100 gives 100*90/180 = 50, so progress is min+50. Integer division rounds
	 * toward min.
	 */
	public final void updateFromTouch(MotionEvent event) {
		int x = (int) event.getX();
		int thumbWidth = thumb != null ? thumb.getIntrinsicWidth() : 0;
		int halfThumbWidth = thumbWidth / 2;
		int workWidth = getWidth() - getPaddingRight() - getPaddingLeft() - thumbWidth;
		x = x - getPaddingLeft() - halfThumbWidth;
		if (x < 0) {
			x = 0;
		} else if (x > workWidth) {
			x = workWidth;
		}
		// progress first holds the offset and is then overwritten with the final value; x carries
		// that value to the listener, which is called with fromUser true even if the value is
		// unchanged.
		x = progress = toValue(progress = getRange() * x / workWidth);
		if (listener != null) {
			listener.onProgressChanged(this, x, true);
		}
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int thumbWidth = thumb != null ? thumb.getIntrinsicWidth() : 0;
		int thumbHeight = thumb != null ? thumb.getIntrinsicHeight() : 0;
		// Everything is drawn with the origin at the padding corner; this outer save is undone by
		// the final restore.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		int progressWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingBottom() - getPaddingTop();
		// draw background
		if (background != null) {
			canvas.save();
			// Centres the strip of measuredHeight within the content height; e.g. content 56 and
			// strip 48 give an offset of 4.
			canvas.translate(0, (height - measuredHeight) / 2);
			background.setBounds(0, 0, progressWidth, measuredHeight);
			background.draw(canvas);
			canvas.restore();
		}
		// draw secondary progress
		if (secondaryProgressDrawable != null) {
			// Width is proportional to the secondary offset over the range; e.g. offset 30, range
			// 100 and width 400 give 120.
			int secondaryWidth = getMappedSecondaryProgress() * progressWidth / getRange();
			canvas.save();
			canvas.translate(0, (height - measuredHeight) / 2);
			secondaryProgressDrawable.setBounds(0, 0, secondaryWidth, measuredHeight);
			secondaryProgressDrawable.draw(canvas);
			canvas.restore();
		}

		// draw primary progress
		if (progressDrawable != null) {
			int primaryWidth = getMappedProgress() * progressWidth / getRange();
			canvas.save();
			canvas.translate(0, (height - measuredHeight) / 2);
			progressDrawable.setBounds(0, 0, primaryWidth, measuredHeight);
			progressDrawable.draw(canvas);
			canvas.restore();
		}

		// draw thumb
		if (thumb != null) {
			// The thumb moves over the width minus its own width, so it stays inside the content
			// area at both ends, while the bars span the full width.
			int thumbX = getMappedProgress() * (progressWidth - thumbWidth) / getRange();
			canvas.save();
			canvas.translate(thumbX, (height - thumbHeight) / 2);
			thumb.setBounds(0, 0, thumbWidth, thumbHeight);
			thumb.draw(canvas);
			canvas.restore();
		}

		// draw text
		if (showText) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setColor(textColor);
			Rect textBounds = new Rect();

			// Falls back to empty text when no formatter is set, so measuring and drawing still
			// get a string.
			String text = "";
			if (null != textFormat) {
				text = textFormat.format(progress);
			}
			paint.getTextBounds(text, 0, text.length(), textBounds);
			int textW = textBounds.right - textBounds.left;
			int textH = textBounds.bottom - textBounds.top;
			// The text is centred horizontally on the end of the primary bar and then shifted by
			// the offsets; the translated y serves as the drawText baseline.
			int textX = getMappedProgress() * progressWidth / getRange();
			canvas.save();
			canvas.translate(textX - textW / 2 + textOffsetX, (height - textH) / 2 + textOffsetY);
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
		// A disabled bar consumes no events, leaving them to its parent.
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			// The target point is the end of the primary bar at the vertical centre, in view
			// coordinates.
			int width = getRight() - getLeft() - getPaddingLeft() - getPaddingRight();
			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			int progressWidth = getMappedProgress() * width / getRange();
			int x = getPaddingLeft() + progressWidth;
			int y = getPaddingTop() + height / 2;
			int deltaX = downX - x;
			int deltaY = downY - y;
			// The accepted box around that point is three slops on each side, widened to the thumb
			// size plus three slops per axis when a thumb exists; e.g. slop 8 and thumb 40 give 64
			// each way.
			int enablePadding = touchSlop * 3;
			int enablePaddingX = enablePadding;
			int enablePaddingY = enablePadding;
			if (thumb != null) {
				enablePaddingX = Math.max(enablePaddingX, thumb.getIntrinsicWidth() + touchSlop * 3);
				enablePaddingY = Math.max(enablePaddingY, thumb.getIntrinsicHeight() + touchSlop * 3);
			}
			// A down outside the box returns false, so the rest of the gesture goes elsewhere;
			// touchOutside also makes move return early.
			if (deltaX < -enablePaddingX || deltaX > enablePaddingX || deltaY < -enablePaddingY || deltaY > enablePaddingY) {
				touchOutside = true;
				return false;
			}
			touchOutside = false;
			// Inside a scrolling container, tracking waits for horizontal movement so that a
			// vertical scroll can still win.
			if (!hasDelayedPressedParent()) {
				startTracking();
				disallowParentIntercept();
				updateFromTouch(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchOutside) {
				return false;
			}
			if (tracking) {
				updateFromTouch(event);
			} else {
				// Reuses x and y declared in the ACTION_DOWN case; only horizontal distance is
				// compared.
				x = (int) event.getX();
				y = (int) event.getY();
				// only horizontal movement starts tracking
				if (Math.abs(x - downX) > touchSlop) {
					startTracking();
					updateFromTouch(event);
					disallowParentIntercept();
				}
			}
			break;
		// Cancel ends tracking without changing progress.
		case MotionEvent.ACTION_CANCEL:
			if (tracking) {
				stopTracking();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tracking) {
				if (!touchOutside) {
					updateFromTouch(event);
				}
				stopTracking();
			} else {
				// A tap that never started tracking still sends start, progress and stop, so
				// listeners get a full sequence.
				startTracking();
				if (!touchOutside) {
					updateFromTouch(event);
				}
				stopTracking();
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Setters only store the value and redraw; they call no listener and do not clamp or adjust
	 * progress.
	 */
	public void setMax(int max) {
		if (this.max != max) {
			this.max = max;
			invalidate();
		}
	}

	public void setMin(int min) {
		if (this.min != min) {
			this.min = min;
			invalidate();
		}
	}

	public void setOnMySeekbarChangeListener(OnSeekbarChangeListener listener) {
		this.listener = listener;
	}

	public void setOnTextFormat(TextFormat textFormat) {
		this.textFormat = textFormat;
	}

	public void setProgress(int progress) {
		if (this.progress != progress) {
			this.progress = progress;
			invalidate();
		}
	}

	public void setSecondaryProgress(int progress) {
		if (this.secondaryProgress != progress) {
			this.secondaryProgress = progress;
			invalidate();
		}
	}

	/**
	 * Reads the MySeekbar styleable. android:max is read first and then replaced by maxValue when
	 * that is set; minValue and maxValue are read as floats and truncated.
	 */
	public MySeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySeekbar);
		thumb = a.getDrawable(R.styleable.MySeekbar_android_thumb);
		thumbOffset = a.getDimensionPixelSize(R.styleable.MySeekbar_android_thumbOffset, 0);
		progressDrawable = a.getDrawable(R.styleable.MySeekbar_android_progressDrawable);
		// For a LayerDrawable this replaces progressDrawable with its progress layer.
		applyProgressDrawable(progressDrawable);
		minWidth = a.getDimensionPixelSize(R.styleable.MySeekbar_android_minWidth, minWidth);
		maxWidth = a.getDimensionPixelSize(R.styleable.MySeekbar_android_maxWidth, maxWidth);
		minHeight = a.getDimensionPixelSize(R.styleable.MySeekbar_android_minHeight, minHeight);
		maxHeight = a.getDimensionPixelSize(R.styleable.MySeekbar_android_maxHeight, maxHeight);
		max = a.getInteger(R.styleable.MySeekbar_android_max, max);
		min = (int) a.getFloat(R.styleable.MySeekbar_minValue, min);
		max = (int) a.getFloat(R.styleable.MySeekbar_maxValue, max);
		progress = a.getInteger(R.styleable.MySeekbar_android_progress, 0);
		secondaryProgress = a.getInteger(R.styleable.MySeekbar_android_secondaryProgress, 0);
		showText = a.getBoolean(R.styleable.MySeekbar_mySeekbarShowText, false);
		textSize = a.getDimensionPixelSize(R.styleable.MySeekbar_android_textSize, 24);
		textColor = a.getColor(R.styleable.MySeekbar_android_textColor, 0xff000000);
		textOffsetX = a.getDimensionPixelSize(R.styleable.MySeekbar_mySeekbarTextOffsetX, 0);
		textOffsetY = a.getDimensionPixelSize(R.styleable.MySeekbar_mySeekbarTextOffsetY, 0);
		AppLog.log("MySeekbar","max="+max);
		// The TypedArray is recycled, so it must not be read after this point.
		a.recycle();
		// Density-scaled system slop, used by both the down hit box and the move threshold.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
}
