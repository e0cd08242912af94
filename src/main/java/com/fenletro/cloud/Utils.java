/*
 * Converts epoch milliseconds to and from local-time text, in the default time zone.
 */
package com.fenletro.cloud;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	// The local time text that initLocalData builds and the label shows.
	private static final String FORMAT = "yyyy/M/d HH:mm:ss";

	public static String msToTime(long ms) {
		return new SimpleDateFormat(FORMAT).format(new Date(ms));
	}

	public static long dateToMs(String date) {
		try {
			// The text drops milliseconds, so a round trip rounds down to the second; unparseable
			// text becomes IllegalArgumentException.
			return new SimpleDateFormat(FORMAT).parse(date).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}
}
