/*
 * Returns a spannable copy of text in which every case-insensitive, literal occurrence of the
 * keyword is colored.
 */
package com.minelix.ams501.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;


import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

	public static SpannableStringBuilder highlight(String text, String keyWord,
			int color) {
		SpannableStringBuilder textSpan = new SpannableStringBuilder(text);

		// keyword is matched literally, ignoring case
		Pattern p = Pattern.compile(Pattern.quote(keyWord),
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		while (m.find()) {
			AppLog.d("SpanableString","found");
			CharacterStyle span = new ForegroundColorSpan(color);
			// Each match needs its own span object. Exclusive-exclusive bounds keep text later
			// inserted at a match edge uncolored.
			textSpan.setSpan(span, m.start(), m.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return textSpan;
	}
}
