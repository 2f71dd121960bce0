package com.britedor.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class NableTime 
{
	/** return local date of day as string */
	public static String now() 
	{
		
		Date myDate = new Date();
		// Always US English long date format, whatever the default locale; the day comes from the
		// default time zone.
		return DateFormat.getDateInstance(DateFormat.LONG,Locale.US).format(myDate);
		
	}
}
