package com.bramenex.view;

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
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import com.minelix.ams501.R;
import com.minelix.ams501.util.AppLog;

public class Spin extends View 
{
	/**
	 * Same values as the AbsListView.OnScrollListener constants named in the listener doc.
	 */
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	private static final int SCROLL_STATE_FLING = 2;

	/**
	 * The callback interface used to indicate the number wheel has been
	 * adjusted.
	 */
	public interface OnSpinChangeListener 
	{
		/**
		 * Called upon change of the number wheel.
		 * 
		 * @param picker
		 *            The number wheel that has changed.
		 * @param curValue
		 *            The current value on number wheel.
		 */
		void onValueChanged( Spin picker, int curValue, boolean isSmooth );
	}

	/**
	 * The callback interface used to indicate the number scrolling state has
	 * been changed.
	 */
	public interface OnScrollListener 
	{
		/**
		 * Called upon change of the number wheel scrolling state.
		 * 
		 * @param view
		 *            The view whose scroll state is being reported
		 * @param scrollState
		 *            The current scroll state (one of
		 *            {@link android.widget.AbsListView.OnScrollListener#SCROLL_STATE_TOUCH_SCROLL}
		 *            ,
		 *            {@link android.widget.AbsListView.OnScrollListener#SCROLL_STATE_FLING}
		 *            , or
		 *            {@link android.widget.AbsListView.OnScrollListener#SCROLL_STATE_IDLE}
		 *            ).
		 */
		public void onScrollStateChanged( Spin view, int scrollState );

		/**
		 * Called upon change of the number wheel scrolling stop.
		 * 
		 * @param mSpin
		 *            The view whose scroll state is being reported
		 */
		public void onScrollStopped( Spin mSpin );
	}

	/**
	 * The callback interface used to format the number wheel text.
	 */
	public interface Formatter 
	{
		/**
		 * Formats the text that is used to measure the width of the number
		 * wheel.
		 * 
		 * @param minValue
		 *            The MinValue of this number wheel.
		 * 
		 * @param value
		 *            this formatting number wheel.
		 * 
		 */
		String formatValueAt( int minValue, int value );

		/**
		 * Formats the normal text.
		 * @param formatStr The value to format
		 * @return formatted text.
		 * 
		 */
		public String formatValue( int formatStr );
	}

	// the formatter for showing the display value.
	public Formatter formatter = new DefaultFormatter();

	//the decorator drawable
	public Drawable highlightDrawable = null;

	// the color for selected text.
	public int selectedTextColor;

	// the font size for normal showing text.
	public int textSize;

	// the color for normal showing text.
	public int textColor;

	//the label showed in wheel
	public String label;

	//the label margin
	public int labelMargin;

	//the leftOffset for text showing
	public int leftOffset;

	//the rightOffset for text showing
	public int rightOffset;

	//the topOffset for text showing
	public int topOffset;

	//the bottomOffset for text showing
	public int bottomOffset;

	//if the view is draw cyclic
	public boolean cyclic = true;

	// The maximum value of this widget.
	public int maxValue;

	// The minimum value of this widget.
	public int minValue;

	public final Scroller flingScroller;

	public final Scroller snapScroller;

	/**
	 * The current offset of the scroll position.
	 */
	public int scrollOffset = 0;

	/**
	 * The unit height: one number text.
	 */
	public int itemHeight = 0;

	/**
	 * The width for computing the view.
	 */
	public int formatWidth;

	/**
	 * The height for computing the view.
	 */
	public int formatHeight;

	public int touchSlop;
	public int minFlingVelocity;
	public int maxFlingVelocity;
	public int scrollState = SCROLL_STATE_IDLE;
	public int lastScrollY;

	// The velocity tracker for handling fling gestures.
	public VelocityTracker velocityTracker;

	// The current value of this widget.
	public int value;

	// The y position where the touch went down.
	public float touchDownY;

	// The y position of the last time touched to the screen.
	public float lastTouchY;

	// The number wheel scroll-listener.
	public OnScrollListener scrollListener;

	// The number wheel change-listener.
	public OnSpinChangeListener spinChangeListener;

	public int contentWidth;
	public int contentHeight;



	public Spin( Context context ) 
	{
		this( context, null );
	}

	public Spin( Context context, AttributeSet attrs ) 
	{
		super( context, attrs );
		TypedArray array = context.obtainStyledAttributes( attrs,
				R.styleable.Spin );
		maxValue = array.getInt( 4, 10 );
		minValue = array.getInt( 5, 0 );
		textSize = array.getDimensionPixelSize( 0, 48 );
		textColor = array.getColor( 1, Color.BLACK );
		selectedTextColor = array.getColor( 2, Color.WHITE );
		leftOffset = array.getDimensionPixelSize( 8, 0 );
		rightOffset = array.getDimensionPixelSize( 9, 0 );
		topOffset = array.getDimensionPixelSize( 10, 0 );
		bottomOffset = array.getDimensionPixelSize( 7, 0 );
		labelMargin = array.getDimensionPixelSize( 12, 0 );
		label = array.getString( 11 );
		cyclic = array.getBoolean( 6, true );
		highlightDrawable = array.getDrawable( 3 );

		value = minValue;
		// Needed so that onDraw is called for this view.
		setWillNotDraw( false );

		new Camera();

		// setting for scrolling
		flingScroller = new Scroller( getContext(), null, true );
		snapScroller = new Scroller( getContext(),
				new DecelerateInterpolator( 2.5f ) );

		ViewConfiguration configuration = ViewConfiguration.get( context );
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		// Flings are capped at one eighth of the platform maximum.
		maxFlingVelocity = ( configuration.getScaledMaximumFlingVelocity() / 8 );

		array.recycle();
		
		updateFormatSize();
	}

	
	/**
	 * Keeps a scrolling parent from taking the drag once this view has started scrolling.
	 */
	public final void disallowParentIntercept( ) 
	{
		final ViewParent parent = getParent();

		// Disallow the parent to intercept touch events.
		if ( parent != null ) 
			parent.requestDisallowInterceptTouchEvent( true );
	}

	public final void updateScrollOffset( ) 
	{
		// minValue maps to offset 0, and each step up adds one itemHeight.
		scrollOffset = itemHeight * ( value - minValue );
	}

	public final boolean snapToItem( ) 
	{
		// the field itself is moved by snapScroller in computeScroll
		int offset = scrollOffset;
		int delta;
		// Needs itemHeight above zero, since it is the divisor. Rounds to the nearest row. With
		// itemHeight 60, offset 130 gives delta 10 and a target of 120. Offset 160 gives delta 40,
		// which becomes -20, and a target of 180.
		delta = offset % itemHeight;
		AppLog.debug( "Spin", String.format( "ensureScrollWheelAdjusted mCurrentScrollOffset=%d", offset ) );

		if ( delta != 0 ) {
			lastScrollY = 0;
			if ( delta > ( itemHeight / 2 ) ) {
				delta -= itemHeight;
			}
			offset -= delta;
			// The snap scroller runs Y from 0 to delta. computeScroll hands each step to scrollBy,
			// which subtracts it, so scrollOffset ends on the target. lastScrollY is reset so
			// computeScroll measures from the scroller's start.
			snapScroller.startScroll( 0, 0, 0, delta, 800 );
			invalidate();
		}
		else {
			snapScroller.forceFinished( true );
		}

		// value comes from the target offset at once, before the snap animation ends. A cyclic
		// target can equal the whole range: 600 with range 10 and itemHeight 60 gives minValue +
		// 10, which the loop wraps back to minValue.
		value = minValue + offset / itemHeight;
		while ( value < minValue ) {
			value += getValueRange();
		}
		while ( value > this.maxValue ) {
			value -= getValueRange();
		}
		
		AppLog.debug( "Spin", String.format( "ensureScrollWheelAdjusted mCurValue=%d", value ) );
		
		
		AppLog.debug( "Spin","onScrollStateChange SCROLL_STATE_IDLE 1" );
		if ( scrollListener != null ) {
			scrollListener.onScrollStopped( this );
		}
		
		
		// When a snap was started, onValueChanged is left to onScrollFinished when the snap
		// scroller ends. onScrollStopped is reported in both cases.
		if ( delta != 0 ) {
			// 需要调整归位
			return true;
		}
		else {
			if ( spinChangeListener != null ) {
				spinChangeListener.onValueChanged( this, value, true );
			}
			return false;
		}
	}

	@Override
	public void computeScroll( ) 
	{
		// A running fling takes priority, and the snap scroller is only stepped once the fling is
		// done.
		Scroller scroller = flingScroller;
		if ( scroller.isFinished() ) {
			scroller = snapScroller;
			if ( scroller.isFinished() ) {
				return;
			}
		}
		scroller.computeScrollOffset();
		int currentScrollY = scroller.getCurrY();
		// Zero marks a scroll that has not been stepped yet, so the first step is measured from
		// the scroller's start Y.
		if ( lastScrollY == 0 )
			lastScrollY = scroller.getStartY();

		int delta = currentScrollY - lastScrollY;

		// Without cycling, a fling stops at the ends. delta is cut so scrollOffset lands exactly
		// on 0 or on (range - 1) * itemHeight, and the scroller is finished so that
		// onScrollFinished snaps.
		if ( scroller == flingScroller && !cyclic ) {
			int newScrollOffset = scrollOffset - delta;
			int mVisibleValueCount = getValueRange() - 1;
			int totalScrollOffset = mVisibleValueCount * itemHeight;
			if ( newScrollOffset >= totalScrollOffset ) {
				delta = scrollOffset - totalScrollOffset;
				scroller.forceFinished( true );
			}
			else if ( newScrollOffset < 0 ) {
				delta = scrollOffset;
				scroller.forceFinished( true );
			}
		}

		this.scrollBy( 0, delta );
		lastScrollY += delta;

		if ( scroller.isFinished() ) {
			onScrollFinished( scroller );
		}
		else {
			this.invalidate();
		}
	}

	public final void startFling( int velocityY ) 
	{
		lastScrollY = 0;
		// The fling starts at 0 for a positive velocity and at Integer.MAX_VALUE for a negative
		// one, so either way it stays within the scroller's 0..Integer.MAX_VALUE bounds. Only the
		// change in Y between frames is used.
		flingScroller.fling( 0,
							 velocityY > 0 ? 0 : Integer.MAX_VALUE,
			                 0, velocityY, 0, 0, 0, Integer.MAX_VALUE );
		invalidate();
	}

	// 仅仅在 OnLayout 调用
	public final void computeItemHeight( ) 
	{
		// Three rows fill the content height, and the middle one is the selected value.
		itemHeight = ( getBottom() - getTop() - getPaddingBottom() - getPaddingTop() ) / 3;
	}

	public final int measureHeight( int measureSpec ) 
	{
		int result;

		int specMode = MeasureSpec.getMode( measureSpec );
		int specSize = MeasureSpec.getSize( measureSpec );
		
		if ( specMode == MeasureSpec.EXACTLY ) {
			result = specSize;
		}
		else {
			// Three rows of text height plus offsets. For example, formatHeight 60 with zero
			// offsets and padding gives 180.
			result = getPaddingBottom() + (formatHeight + topOffset + bottomOffset) * 3 + getPaddingTop();

			if ( specMode == MeasureSpec.AT_MOST ) {
				result = Math.min( result, specSize );
			}
			AppLog.debug( "Spin", "measureHeight=" + result );
		}

		return result;
	}

	public void updateFormatSize( )
	{
		// The formatted maxValue is the sample for the widest text.
		String maxText = formatter.formatValueAt(this.minValue, this.maxValue);
		Paint paint = new Paint();
		paint.setTextSize( textSize );
		Paint.FontMetrics fm = paint.getFontMetrics();
		formatHeight = (int) Math.ceil( fm.descent - fm.ascent );
		formatWidth = (int) paint.measureText( maxText );
		AppLog.debug( "Spin", "mFormatWidth=" + formatWidth );
		AppLog.debug( "Spin", "mFormatHeight=" + formatHeight );
		AppLog.debug( "Spin", "mUnitHeight=" + itemHeight );		
	}
	
	public int getValue( ) 
	{
		return value;
	}

	public int getValueRange( ) 
	{
		// Inclusive count: min 0 and max 10 give 11.
		return this.maxValue - this.minValue + 1;
	}

	public final int measureWidth( int measureSpec ) 
	{
		int result;

		int specMode = MeasureSpec.getMode( measureSpec );
		int specSize = MeasureSpec.getSize( measureSpec );

		if ( specMode == MeasureSpec.EXACTLY ) {
			result = specSize;
		}
		else {
			result = getPaddingLeft() + formatWidth + getPaddingRight() + ( leftOffset + rightOffset );

			if ( specMode == MeasureSpec.AT_MOST ) {
				result = Math.min( result, specSize );
			}
			AppLog.debug( "Spin", "measureWidth=" + result );
		}

		return result;
	}
	
	//设置滚动状态
	public final void setScrollState( int state ) 
	{
		// Listeners hear only real transitions.
		if ( scrollState == state )
			return;

		scrollState = state;

		if ( scrollListener != null )
			scrollListener.onScrollStateChanged( this, scrollState );
	}

	public final void onScrollFinished( Scroller scroller ) 
	{
		if ( scroller == flingScroller ) {
			snapToItem();
			setScrollState( SCROLL_STATE_IDLE );
		}
		else 
		{
			if ( scrollState != SCROLL_STATE_TOUCH_SCROLL ) {
				AppLog.debug( "Spin","onScrollStateChange SCROLL_STATE_IDLE 2" );

				// 顺利停留在中心刻度
				if ( scrollState == SCROLL_STATE_IDLE && spinChangeListener != null ) {
					spinChangeListener.onValueChanged( this, value, true );
				}
			}
		}
	}

	/**
	 * The default formatter for this spin.
	 */
	public class DefaultFormatter implements Formatter
	{
		@Override
		public String formatValueAt( int minValue, int value )
		{
			return formatValue( value );
		}

		@Override
		public String formatValue( int value ) 
		{
			// Pads to two digits, so 5 becomes "05". minValue is ignored.
			return String.format( "%02d", value );
		}
	}

	@Override
	public void onDraw( Canvas canvas ) 
	{
		super.onDraw( canvas );

		contentWidth = getRight() - getLeft() - getPaddingLeft() - getPaddingRight();
		contentHeight = getBottom() - getTop() - getPaddingBottom() - getPaddingTop();

		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setTextSize( textSize );

		//draw the highlight drawable
		if ( highlightDrawable != null )
		{
			canvas.save();
			// Drawn first, so it lies under the middle row's text.
			canvas.translate( getPaddingLeft(), getPaddingTop() + itemHeight );
			
			Rect bounds = new Rect( 0, 0, contentWidth, itemHeight );
			highlightDrawable.setBounds( bounds );
			highlightDrawable.draw( canvas );
			canvas.restore();
		}

		// 获取最长的字符串，用于居中显示
		String format = formatter.formatValueAt( this.minValue, this.maxValue );
		Rect bounds = new Rect();
		paint.setAlpha( 255 );
		paint.getTextBounds( format, 0, format.length(), bounds );

		// 从当前滚动位置顶上开始滚动（一半可见）
		int offset = scrollOffset;

		// 当前值
		int value = offset / itemHeight - 1 + this.minValue;

		// 起始绘制滚动位置
		int viewPoint = 0 - offset % itemHeight;

		// 分别显示上两行 和 下两行
		int baseLine;
		// All rows are drawn in textColor to an offscreen bitmap, which is then split into three
		// bands. Rows start at viewPoint, up to one row above the top, so four rows cover the
		// three visible ones. With itemHeight 60 and offset 130, the first row is minValue + 1
		// drawn 10 pixels up, and the middle row shows minValue + 2.
		Bitmap totalView = Bitmap.createBitmap( contentWidth, contentHeight,
				Bitmap.Config.ARGB_8888 );
		Canvas totalCanvas = new Canvas( totalView );
		totalCanvas.drawARGB( 0, 0, 0, 0 );

		paint.setColor( textColor );
		Rect rect = new Rect();
		
		for ( int i = 0; i < 4; i++, value++ ) 
		{
			// Out-of-range rows stay blank unless cyclic. Cyclic rows wrap by one range, so
			// minValue - 1 shows maxValue.
			if ( cyclic || value >= this.minValue && value <= this.maxValue ) // 可以循环显示
			{
				int displayValue = value;
				if ( value > this.maxValue )
					displayValue = value - getValueRange();
				else if ( value < this.minValue )
					displayValue = value + getValueRange();

				// 显示文本
				baseLine = viewPoint + i * itemHeight + itemHeight / 2 + textSize / 2 + (topOffset - bottomOffset)/2;
				String text = formatter.formatValue( displayValue );

				paint.getTextBounds( text, 0, text.length(), rect );
				int x = ( contentWidth - rect.width() ) / 2 + (leftOffset - rightOffset)/2;

				totalCanvas.drawText( text, x, baseLine, paint );
			}
		}

		Bitmap itemView = Bitmap.createBitmap( contentWidth, itemHeight,
				Bitmap.Config.ARGB_8888 );
		
		//draw the current value in canvas
		Canvas itemViewCanvas = new Canvas( itemView );
		itemViewCanvas.drawARGB( 0, 0, 0, 0 );

		itemViewCanvas.drawBitmap( totalView, new Rect( 0, itemHeight,
				contentWidth, itemHeight * 2 ), new Rect( 0, 0, contentWidth,
				itemHeight ), null );

		Drawable drawable = new BitmapDrawable( itemView );
		// SRC_IN keeps the glyph alpha and replaces its color, so text crossing the middle band is
		// shown in selectedTextColor only inside that band.
		drawable.setColorFilter( this.selectedTextColor, PorterDuff.Mode.SRC_IN );
		drawable.setBounds( 0, 0, contentWidth, itemHeight );

		canvas.save();
		canvas.translate( getPaddingLeft(), getPaddingTop() + itemHeight );
		drawable.draw( canvas );
		canvas.restore();

		// The top and bottom bands are copied untinted.
		canvas.save();
		canvas.translate( getPaddingLeft(), getPaddingTop() );
		canvas.drawBitmap( totalView, new Rect( 0, 0, contentWidth, itemHeight ),
									  new Rect( 0, 0, contentWidth, itemHeight ), null );

		canvas.drawBitmap( totalView, new Rect( 0, itemHeight * 2, contentWidth,
				itemHeight * 3 ), new Rect( 0, itemHeight * 2, contentWidth,
				itemHeight * 3 ), null );
		canvas.restore();

		//draw label
		if ( label != null ) 
		{
			canvas.save();
			canvas.translate( getPaddingLeft(), getPaddingTop() + itemHeight );
			
			paint.setColor( this.selectedTextColor );
			// The label sits in the middle row, right-aligned labelMargin from the content edge,
			// and does not scroll.
			baseLine = itemHeight / 2 + textSize / 2 + (topOffset - bottomOffset)/2;
			paint.getTextBounds( label, 0, label.length(), rect );
			int x = contentWidth - rect.width() - labelMargin;

			canvas.drawText( label, x, baseLine, paint );
			canvas.restore();
		}

	}

	@Override
	public void onLayout( boolean changed, int left, int top,
			int right, int bottom ) 
	{
		super.onLayout( changed, left, top, right, bottom );
		// Only on a size or position change. This resets scrollOffset from value, which drops any
		// partial scroll.
		if ( changed ) 
		{			
			computeItemHeight();
			updateScrollOffset();
		}
	}

	@Override
	public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) 
	{
		// Try greedily to fit the max width and height, but if it's too
		// big, adjust if to the available space.
		final int desiredWidth = measureWidth( widthMeasureSpec );
		final int desiredHeight = measureHeight( heightMeasureSpec );

		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if ( !isEnabled() ) {
			return false;
		}

		if ( velocityTracker == null ) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement( event );

		switch ( event.getActionMasked() ) {
		case MotionEvent.ACTION_MOVE: {
			final float y = event.getY();
			// The first move past touchSlop only switches to TOUCH_SCROLL and stops the parent
			// from intercepting. Later moves scroll by the change since the last event.
			if ( scrollState != SCROLL_STATE_TOUCH_SCROLL 
				 && (int) Math.abs( y - touchDownY ) > touchSlop ) 
			{
				setScrollState( SCROLL_STATE_TOUCH_SCROLL );

				disallowParentIntercept();
			}
			else if ( scrollState == SCROLL_STATE_TOUCH_SCROLL )
			{
				int deltaScroller = (int) ( y - lastTouchY );

				// clamp to the value range when not cyclic
				if ( !cyclic ) {
					// Lands exactly on an end. With itemHeight 60 and range 10 the limit is 540,
					// so from 530 a delta of -30 is cut to -10.
					int newScrollOffset = scrollOffset - deltaScroller;
					int mVisibleValueCount = getValueRange() - 1;
					int totalScrollOffset = mVisibleValueCount * itemHeight;

					if ( newScrollOffset >= totalScrollOffset ) {
						deltaScroller = scrollOffset - totalScrollOffset;
					}
					else if ( newScrollOffset < 0 ) {
						deltaScroller = scrollOffset;
					}
				}

				scrollBy( 0, deltaScroller );
				invalidate();
			}
			lastTouchY = y;
			return true;
		}
		case MotionEvent.ACTION_UP: 
		{
			// Execute a fling if necessary.
			VelocityTracker velocityTracker = this.velocityTracker;
			// Velocity in pixels per second, capped at maxFlingVelocity.
			velocityTracker.computeCurrentVelocity( 1000, maxFlingVelocity );
			final int velocityY = (int) velocityTracker.getYVelocity();
			if ( Math.abs( velocityY ) > minFlingVelocity ) 
			{
				startFling( velocityY ); 
				setScrollState( SCROLL_STATE_FLING );
			}
			else
			{
				snapToItem();
			}
			// Every UP ends in IDLE, even right after a fling starts, so the listener sees FLING
			// and then IDLE. Because the state is IDLE when the later snap ends, onScrollFinished
			// reports onValueChanged.
			setScrollState( SCROLL_STATE_IDLE );
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			snapToItem();
			setScrollState( SCROLL_STATE_IDLE );
			invalidate();
			break;
		// Other actions, DOWN among them, keep the velocity tracker for the gesture. Only UP and
		// CANCEL recycle it.
		case MotionEvent.ACTION_DOWN:
			touchDownY = event.getY();
			lastTouchY = touchDownY;
			flingScroller.forceFinished( true );
			snapScroller.forceFinished( true );
			return true;
		default:
			return true;
		}
		
		velocityTracker.recycle();
		velocityTracker = null;

		return true;
	}

	/**
	 * Moves only scrollOffset and never the View's own scroll position, so the canvas never shifts
	 * and onDraw places the rows itself. A positive y lowers the offset. In cyclic mode the offset
	 * is wrapped into [0, range * itemHeight). With itemHeight 60 and range 10, 610 becomes 10 and
	 * -20 becomes 580. These loops need itemHeight above zero, which onLayout sets. In non-cyclic
	 * mode nothing is wrapped here, so callers clamp first.
	 */
	@Override
	public void scrollBy( int x, int y ) 
	{	
		scrollOffset -= y;
		
		int mVisibleValueCount = (this.maxValue - this.minValue + 1);
		int totalScrollOffset = mVisibleValueCount * itemHeight; 

		if ( cyclic ) { // 循环滚动
			while ( scrollOffset >= totalScrollOffset ) {
				scrollOffset -= totalScrollOffset;
			}
			while ( scrollOffset < 0 ) {
				scrollOffset += totalScrollOffset;
			}
		}
	}


	/**
	 * Sets the max value.
	 * 
	 * @param maxValue
	 *            The max value,inclusive.
	 * 
	 */
	public void setMax( int maxValue )
	{
		// Neither value, scrollOffset nor the measured width is updated here. Only the constructor
		// and setOnSpinFormat re-measure.
		this.maxValue = maxValue;
		invalidate();
	}

	/**
	 * Set the min value.
	 * 
	 * @param minValue
	 *            The min value,inclusive.
	 * 
	 */
	public void setMin( int minValue ) 
	{
		this.minValue = minValue;
		invalidate();
	}

	/**
	 * Sets the listener to be called when the spin stops scrolling.
	 * 
	 * @param onScrollListener
	 *            The listener to be called when the spin stops scrolling.
	 */
	public void setOnScrollListener( OnScrollListener onScrollListener ) 
	{
		this.scrollListener = onScrollListener;
	}

	/**
	 * Set the listener to be called when the spin value has changed.
	 * 
	 * @param onWheelChangeListener
	 *            the spin change listener to be called when the spin value has
	 *            changed.
	 */
	public void setOnSpinChangeListener( OnSpinChangeListener onWheelChangeListener )
	{
		this.spinChangeListener = onWheelChangeListener;
	}

	/**
	 * Sets the data formatter for number spin.
	 * 
	 * @param newFormatter
	 *            the formatter to set.
	 */
	public void setOnSpinFormat( Formatter newFormatter )
	{
		this.formatter = newFormatter;
		updateFormatSize();
	}

	/**
	 * Set the number value of current spin.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setValue( int value ) 
	{
		// Out-of-range values are ignored. The jump is immediate, and no listener is told.
		if ( value < minValue || value > maxValue ) {
			return;
		}
		if ( this.value != value ) {
			this.value = value;
			updateScrollOffset();
			invalidate();
		}
	}

	public void setValueSmooth( int value ) 
	{ 
		AppLog.debug( "Spin", String.format( "setValueSmooth value=%d", value ) );
		
		if ( value < minValue || value > maxValue ) {
			return;
		}
		if ( this.value != value ) {
			this.value = value;
			
			int delta = itemHeight;
			int deltaScrollOffset = scrollOffset - delta * ( value - minValue );
			int totalScrollOffset = delta * ( maxValue - minValue + 1 );
			// A cyclic wheel takes the shorter way round. With itemHeight 60, range 10, offset 540 and
			// target minValue, the raw delta 540 exceeds 300 and becomes -60. scrollBy then moves
			// the offset to 600, which wraps to 0.
			if ( cyclic && deltaScrollOffset > ( totalScrollOffset / 2 ) ) 
				deltaScrollOffset -= totalScrollOffset;
			else if ( cyclic && deltaScrollOffset < ( -totalScrollOffset / 2 ) ) 
				deltaScrollOffset += totalScrollOffset;

			AppLog.debug( "Spin", String.format( "setValueSmooth mCurrentScrollOffset=%d", scrollOffset ) );

			snapScroller.abortAnimation();
			lastScrollY = 0;
			// Runs on flingScroller, so its end goes through onScrollFinished and snapToItem.
			// value was already set above, before the animation.
			flingScroller.startScroll( flingScroller.getCurrX(), 0, 0, deltaScrollOffset );
			invalidate();
		}
	}

}
