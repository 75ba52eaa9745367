package com.fendenia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DBUtils {
	public static String toSQLiteDate(Date date) {
		// Each call builds its own formatter, since SimpleDateFormat is not thread-safe. The
		// output uses the default time zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return dateFormatter.format(date);
	}
	
	public static java.sql.Date today(){
		Calendar c = Calendar.getInstance();
		// java.sql.Date(int, int, int) expects the year minus 1900
		return new java.sql.Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Counts whole-day steps from start to end. Gives 0 when end is on or before start. Runs in
	 * time linear in the gap.
	 */
	public static long daysBetween(java.sql.Date start, java.sql.Date end){		
		Calendar c1 = getDatePart(start);
		Calendar c2 = getDatePart(end);
		
		long days = 0;
		while (c1.before(c2)) {
			c1.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}
	
	/**
	 * Truncates to local midnight, so time of day never changes the day count.
	 */
	public static Calendar getDatePart(java.sql.Date date){
		Calendar cal = Calendar.getInstance();       // get calendar instance
		cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;
	}
}
