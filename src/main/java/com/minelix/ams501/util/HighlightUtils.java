/*
 * Wraps text in a SpannableStringBuilder and colours every case-insensitive match of the given
 * pattern, returning the styled copy.
 */
package com.minelix.ams501.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.minelix.ams501.util.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightUtils {

    public static SpannableStringBuilder highlight(String text,String keyword,int color){
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // keyword is compiled as a regular expression, so "a.c" also matches "ABC", and a
        // malformed keyword throws PatternSyntaxException.
        Pattern p= Pattern.compile(keyword,Pattern.CASE_INSENSITIVE);
        Matcher m= p.matcher(text);
        while(m.find())
        {
            AppLog.log("SpanableString","found");
            // Each match gets its own span. Zero-length matches, such as from an empty keyword,
            // add empty spans.
            builder.setSpan(new ForegroundColorSpan(color),
                    m.start(),
                    m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;

    }
}
