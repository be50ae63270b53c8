/*
 * Turns a millisecond count into a clock string, dropping the leftover milliseconds.
 */
package com.privinor.ostsamuraix;

import java.util.Locale;

/** Formats play times. */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Returns the time as m:ss, or h:mm:ss from an hour. */
	public static String format(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		// Example: 3,725,000 ms gives 3725 s, so 1 hour, 62 % 60 = 2 minutes and 5 seconds,
		// "1:02:05".
		int minutes = seconds / 60 % 60;

		seconds %= 60;

		return hours > 0
			? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
			: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
