/*
 * Formats a duration in seconds as h:mm:ss from one hour up and as m:ss below.
 */
package com.minelix.library.util;

public class Time
{
	/**
	 * 时长转字符串
	 */
	public static String durationToString(long duration)
	{
		if (duration >= 60 * 60) // 显示为时分秒的格式
		{
			// E.g. 3725 gives 1 hour, 125 % 60... i.e. (3725 % 3600) / 60 = 2 and 3725 % 60 = 5,
			// formatted as "1:02:05"; 59 gives "0:59".
			return String.format("%d:%02d:%02d", duration / 60 / 60, (duration % (60 * 60)) / 60, duration % 60);
		}
		else
		{// 显示为分秒的格式
			return String.format("%d:%02d", duration / 60, duration % 60);
		}
	}
}
