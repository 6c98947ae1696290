package com.zenmetro.laguindonesiatimur;

import java.util.Locale;

/** Formats player times. */
public class TimeFormatter {

	/** Milliseconds as minutes and seconds, "m:ss" ("0:00" for 0; minutes go past 59). */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
