/*
 * Formats a date with milliseconds and a numeric zone offset such as +0100, using a fresh
 * formatter for each call.
 */
package com.britedor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {

	public static String formatTimeWithTZ(Date date) {
		SimpleDateFormat sdf_full = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS Z");
		return sdf_full.format(date);
	}

}
