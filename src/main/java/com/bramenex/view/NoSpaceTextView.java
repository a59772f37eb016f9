/*
 * Trims the blank space a font reserves above the first line and below the last line of the text.
 * onMeasure lets TextView measure normally, then trimFontPadding compares font metrics with the
 * ink bounds of the first and last lines, moving the top padding up and shortening the measured
 * height. setText flags one extra measure so new text is trimmed against its fresh layout.
 */
package com.bramenex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * 去除文本顶部与底部的空白
 *
 */
@SuppressLint("AppCompatCustomView")
public class NoSpaceTextView extends TextView {

    /**
     * Set by setText and cleared by trimFontPadding, so each text change causes one nested measure
     * call.
     */
    public boolean needsRemeasure;

    /**
     * Top padding shift applied last time, subtracted before a new one is added so the base
     * padding is recovered; e.g. base 0 and shift -10 give padding -10, and the next pass restores
     * 0 before adding the new shift.
     */
    private int trimmedTop;

    public NoSpaceTextView(Context context) {
        super(context);
    }

    public NoSpaceTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSpaceTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Splits the text at each layout line end; each piece keeps its trailing newline or space.
     */
    private String[] getLinesText() {
        final int numLines = getLineCount();
        final String[] lines    = new String[numLines];
        final String   text     = getText().toString();

        final Layout layout = getLayout();

        for (int i = 0, start = 0, end = 0; i < numLines; i++) {
            start    = end;
            end      = layout.getLineEnd(i);
            lines[i] = text.substring(start, end);
        }

        return lines;
    }

    public final void trimFontPadding(int widthMeasureSpec, int heightMeasureSpec) {
        final String[]             lines  = getLinesText();
        final TextPaint            paint  = getPaint();
        final Rect                 bounds = new Rect();
        final Paint.FontMetricsInt fmi    = new Paint.FontMetricsInt();

        String line = lines[0];

        paint.getTextBounds(line, 0, line.length(), bounds);
        paint.getFontMetricsInt(fmi);

        // Negative when the font's top reaches above the first line's ink, e.g. top -40 and ink
        // top -30 give -10, pulling the text up by 10 px.
        int diff = fmi.top - bounds.top;

        final int top = getPaddingTop() - trimmedTop;
        trimmedTop = diff;
        setPadding(getPaddingLeft(),  diff + top,
                getPaddingRight(), getPaddingBottom());

        line = lines[lines.length - 1];

        paint.getTextBounds(line, 0, line.length(), bounds);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - (fmi.bottom - bounds.bottom));

        if (needsRemeasure) {
            needsRemeasure = false;
            measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        trimFontPadding(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        needsRemeasure = true;
    }

}
