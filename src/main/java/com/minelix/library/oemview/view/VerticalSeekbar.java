/*
 * Draws a vertical slider and moves it by touch: a background, a secondary and a primary progress
 * drawable and a thumb, filled upward from the bottom, plus an optional text label. The
 * constructor reads styled attributes and splits a layered progress drawable into its layers.
 * onMeasure picks a track size between the min and max bounds and keeps it in fields that onDraw
 * reuses. Touch events start tracking, turn Y into progress through updateProgressFromEvent, and
 * report start, change and stop to the listener; the public setters only store values and redraw,
 * without calling the listener.
 */
package com.minelix.library.oemview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.minelix.library.oemview.R;

public class VerticalSeekbar extends View {

	public interface TextFormatter {
		public String format(int value);
	}

	public interface OnVerticalSeekbarChangeListener {
		void onProgressChanged(VerticalSeekbar seekBar, int progress,
				boolean fromUser);

		void onStartTrackingTouch(VerticalSeekbar seekBar);

		void onStopTrackingTouch(VerticalSeekbar seekBar);
	}

	/**
	 * Pads to at least two digits, so 5 becomes "05" and 123 stays "123".
	 */
	public class DefaultTextFormatter implements TextFormatter {

		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}

	}

	/**
	 * A single listener that may be null; each callback is skipped while it is null.
	 */
	private OnVerticalSeekbarChangeListener changeListener;

	/**
	 * Where the last ACTION_DOWN landed; ACTION_MOVE compares the Y value against it to decide
	 * when a touch inside a scrolling parent becomes a slider drag.
	 */
	int touchDownX;
	int touchDownY;
	TextFormatter textFormatter = new DefaultTextFormatter();

	public void setOnVerticalSeekbarChangeListener(
			OnVerticalSeekbarChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * Used only by onDraw when showText is true; the setter does not redraw, so the new format
	 * appears at the next invalidate.
	 */
	public void setOnTextFormat(TextFormatter formatter) {
		textFormatter = formatter;
	}

	/**
	 * Keeps every field at its declared default; touchSlop stays 0 here, so inside a scrolling
	 * parent any vertical movement at all starts tracking.
	 */
	public VerticalSeekbar(Context context) {
		super(context);
	}

	public VerticalSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.VerticalSeekbar);
		thumb = a.getDrawable(R.styleable.VerticalSeekbar_android_thumb);
		thumbOffset = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_android_thumbOffset, 0);
		progressDrawable = a
				.getDrawable(R.styleable.VerticalSeekbar_android_progressDrawable);

		// Runs before the size attributes are read; for a LayerDrawable it replaces
		// progressDrawable with the progress layer and fills background and
		// secondaryProgressDrawable.
		applyProgressDrawable(progressDrawable);
		minWidth = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_android_minWidth, minWidth);
		maxWidth = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_android_maxWidth, maxWidth);
		minHeight = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_android_minHeight, minHeight);
		maxHeight = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_android_maxHeight, maxHeight);
		// Field initializers have already run, so a missing attribute leaves max at 100 and both
		// progress values at 0.
		max = a.getInteger(R.styleable.VerticalSeekbar_android_max, max);
		progress = a.getInteger(R.styleable.VerticalSeekbar_android_progress, progress);
		secondaryProgress = a.getInteger(
				R.styleable.VerticalSeekbar_android_secondaryProgress,
				secondaryProgress);
		showText = a.getBoolean(R.styleable.VerticalSeekbar_verticalSeekbarShowText,
				false);
		textSize = a.getDimensionPixelSize(R.styleable.VerticalSeekbar_android_textSize,
				24);
		textColor = a.getColor(R.styleable.VerticalSeekbar_android_textColor,
				Color.BLACK);
		textOffsetX = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_verticalSeekbarTextOffsetX, 0);
		textOffsetY = a.getDimensionPixelSize(
				R.styleable.VerticalSeekbar_verticalSeekbarTextOffsetY, 0);
		com.minelix.ams501.util.AppLog.log("VerticalSeekbar", "max="+max);

		a.recycle();

		// System touch slop in pixels; ACTION_MOVE uses it to tell a deliberate vertical drag from
		// a tap inside a scrolling container.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected Drawable thumb = null;
	protected int thumbOffset = 0;
	protected Drawable background = null;
	protected Drawable progressDrawable = null;
	protected Drawable secondaryProgressDrawable = null;

	protected int minWidth = 24;
	protected int maxWidth = 48;
	protected int minHeight = 24;
	protected int maxHeight = 48;
	protected int max = 100;
	protected int progress = 0;
	protected int secondaryProgress = 0;

	protected int reserved1 = 0;
	protected int reserved2 = 0;
	protected int reserved3 = 0;
	protected int reserved4 = 0;
	protected int reserved5 = 0;
	protected int reserved6 = 0;

	protected boolean showText;
	protected int textSize;
	protected int textColor;
	protected int textOffsetX;
	protected int textOffsetY;

	/**
	 * Only a layered drawable is split. Each ClipDrawable layer is set to level 10000, the full
	 * level, so clipping never hides any of it; the visible fill comes from the bounds onDraw sets
	 * instead. A missing layer leaves its field null, and onDraw then skips that part.
	 */
	void applyProgressDrawable(Drawable d) {
		if (d == null) {
			return;
		}
		if (d instanceof LayerDrawable) {
			LayerDrawable background = (LayerDrawable) d;
			this.background = background.findDrawableByLayerId(
					android.R.id.background);
			secondaryProgressDrawable = background
					.findDrawableByLayerId(android.R.id.secondaryProgress);
			if (secondaryProgressDrawable instanceof ClipDrawable) {
				secondaryProgressDrawable.setLevel(10000);
			}

			progressDrawable = background
					.findDrawableByLayerId(android.R.id.progress);
			if (progressDrawable instanceof ClipDrawable) {
				progressDrawable.setLevel(10000);
			}
		} else {
			progressDrawable = d;
		}
	}

	/**
	 * The track size chosen while measuring, not the view size; onDraw uses it for drawable bounds
	 * and thumb placement.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
			measuredWidth = specSize;
		} else {
			// Example: a 30px wide progress drawable with min 24 and max 48 gives a 30px track; a
			// 60px thumb then widens the result to 60 plus left and right padding.
			measuredWidth = Math.min(maxWidth,
					null == progressDrawable ? 0 : progressDrawable.getIntrinsicWidth());
			measuredWidth = Math.max(minWidth, measuredWidth);
			result = Math.max(measuredWidth,
					null == thumb ? 0 : thumb.getIntrinsicWidth())
					+ getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
			measuredHeight = specSize;
		} else {
			// Same clamp as the width: with no progress drawable the intrinsic size is 0, so the
			// track falls back to minHeight.
			measuredHeight = Math.min(maxHeight,
					null == progressDrawable ? 0 : progressDrawable.getIntrinsicHeight());
			measuredHeight = Math.max(minHeight, measuredHeight);
			result = Math.max(measuredHeight,
					null == thumb ? 0 : thumb.getIntrinsicHeight())
					+ getPaddingTop() + getPaddingBottom();

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int off = reserved5;
		int thumbHeight = (null == thumb) ? 0 : thumb.getIntrinsicHeight();
		int width = getRight() - getLeft();
		int height = getBottom() - getTop();

		canvas.translate(getPaddingLeft(), getPaddingTop());

		// From here height is the travel length of the fill: the content height minus one thumb
		// height.
		height -= (getPaddingBottom() + getPaddingTop() + thumbHeight);
		width -= (getPaddingRight() + getPaddingLeft());

		if (null != background) {
			canvas.save();
			// Centres the track across the width and moves it down half a thumb, so its ends line
			// up with the thumb centre at 0 and at max.
			canvas.translate((width - measuredWidth) / 2 + 0, thumbHeight / 2);
			background.setBounds(0, 0, measuredWidth, height);
			background.draw(canvas);
			canvas.restore();
		}
		if (null != secondaryProgressDrawable) {
			// The fill grows from the bottom: with height 200, max 100 and secondary progress 25,
			// the layer is 50px tall and is moved down by 150 plus half a thumb.
			int level = height * secondaryProgress / max;
			canvas.save();
			canvas.translate((width - measuredWidth) / 2 + 0,
					height - level + thumbHeight / 2);
			secondaryProgressDrawable.setBounds(0, 0, measuredWidth, level);
			secondaryProgressDrawable.draw(canvas);
			canvas.restore();
		}

		if (null != progressDrawable) {
			int level = height * progress / max;
			canvas.save();
			canvas.translate((width - measuredWidth) / 2 + 0,
					height - level + thumbHeight / 2);
			progressDrawable.setBounds(0, 0, measuredWidth, level);
			progressDrawable.draw(canvas);
			canvas.restore();
		}

		if (null != thumb) {
			int thumbWidth = thumb.getIntrinsicWidth();
			int thumbHeight1 = thumb.getIntrinsicHeight();
			// The thumb is placed within measuredHeight; with measuredHeight 48, a 16px thumb and
			// progress 50 of 100, level is 16 and the thumb top sits at 48 - 16 - 16 = 16.
			int level = (measuredHeight - thumbHeight1) * progress / max;

			canvas.save();
			canvas.translate((width - thumbWidth) / 2,
					measuredHeight - level - thumbHeight1);
			thumb.setBounds(0, 0, thumbWidth, thumbHeight1);
			thumb.draw(canvas);
			canvas.restore();
		}

		if (showText) {
			// A new Paint and Rect are made on each draw; getTextBounds gives the pixel box of the
			// formatted label so it can be centred.
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setTextSize(textSize);
			p.setColor(textColor);
			Rect rect = new Rect();
			String strProgress = textFormatter.format(progress);
			p.getTextBounds(strProgress, 0, strProgress.length(), rect);

			int textWidth = rect.right - rect.left;
			int textHeight = rect.bottom - rect.top;
			// The label follows the thumb with the same level formula, then is centred on it by
			// adding half of the text plus thumb height; drawText puts the baseline at that point,
			// shifted by the configured offsets.
			int level = (measuredHeight - thumbHeight) * progress / max;
			canvas.save();
			canvas.translate((width - textWidth) / 2 + textOffsetX,
					measuredHeight - level - thumbHeight
							+ (textHeight + thumbHeight) / 2 + textOffsetY);
			canvas.drawText(strProgress, 0, 0, p);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	int touchSlop;
	boolean tracking;

	/**
	 * While enabled, every event is consumed so the view gets the whole gesture; a disabled view
	 * returns false and leaves touches to the parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			// Inside a scrolling container, tracking waits until movement shows a vertical drag;
			// otherwise the slider takes the touch at once and jumps to the touched point.
			if (!hasScrollingAncestor()) {
				startTracking();
				requestDisallowParentIntercept();
				updateProgressFromEvent(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				updateProgressFromEvent(event);
			} else {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int xDiff = Math.abs(x - touchDownX);
				int yDiff = Math.abs(y - touchDownY);
				// Only vertical movement beyond touchSlop starts the drag; the parent is then told
				// to stop intercepting so it cannot take over the gesture.
				if (yDiff > touchSlop) {
					startTracking();
					updateProgressFromEvent(event);
					requestDisallowParentIntercept();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A tap that never passed the slop still sets progress; tracking starts here so the
			// listener sees a start before the stop.
			if (!tracking) {
				startTracking();
			}
			updateProgressFromEvent(event);
			stopTracking();
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the last progress set and only ends tracking if it had
			// begun.
			if (tracking) {
				stopTracking();
			}
			break;

		default:
			break;
		}

		return true;
	}

	// Maps the touch Y position to progress; the top of the track is max.
	private void updateProgressFromEvent(MotionEvent event) {

		int touchY = (int) event.getY();

		int thumbHeight = (null == thumb) ? 0 : thumb.getIntrinsicHeight();
		int rangeMax = getBottom() - getTop() - getPaddingBottom()
				- getPaddingTop() - thumbHeight;

		// offset is the touch distance below the thumb centre at the top end, clamped to
		// 0..rangeMax. Example: rangeMax 200, top padding 10, a 20px thumb and a touch at Y 70
		// give offset 50 and progress 100 - 50*100/200 = 75.
		int offset = touchY - getPaddingTop() - (thumbHeight / 2);

		if (offset < 0) {
			offset = 0;
		} else if (offset > rangeMax) {
			offset = rangeMax;
		}

		int newProgress = max - offset * max / rangeMax;

		// Progress is stored and reported on every event, even when it has not changed, and
		// fromUser is always true here.
		progress = newProgress;
		if (changeListener != null) {
			changeListener.onProgressChanged(this, progress, true);
		}
		invalidate();

		return;
	}

	/**
	 * The tracking flag gates ACTION_MOVE: once it is set, every move updates progress without
	 * checking the slop again.
	 */
	void startTracking() {
		tracking = true;
		if (changeListener != null) {
			changeListener.onStartTrackingTouch(this);
		}
	}

	void stopTracking() {
		tracking = false;
		if (changeListener != null) {
			changeListener.onStopTrackingTouch(this);
		}
	}

	/**
	 * Walks up through ViewGroup parents and stops at the first parent that is not one; any
	 * ancestor that delays its children's pressed state counts as scrolling.
	 */
	public boolean hasScrollingAncestor() {
		for (ViewParent parent = getParent(); parent != null
				&& parent instanceof ViewGroup; parent = parent.getParent()) {
			if (((ViewGroup) parent).shouldDelayChildPressedState()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the direct parent is asked; ViewGroup passes the request on up its own parent chain.
	 */
	private void requestDisallowParentIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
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
	 * This setter and the two below store the value as given and redraw only when it changed; they
	 * do not call the listener or re-measure.
	 */
	public void setMax(int max) {
		if (this.max != max) {
			this.max = max;
			invalidate();
		}
	}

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
