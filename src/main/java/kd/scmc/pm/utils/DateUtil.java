/*
 * Clamps a date to the start or end of its calendar day in the default time zone. The two bounds
 * together cover a whole day inclusively.
 */
package kd.scmc.pm.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day boundaries.
 */
public class DateUtil {

	/**
	 * The same day at 00:00:00.000.
	 */
	public static Date getStartOfDay(Date date) {
		// Calendar.getInstance uses the JVM's default time zone and locale, so the day boundaries
		// follow that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The same day at 23:59:59.999.
	 */
	public static Date getEndOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		// With 999 ms, a range ending at this bound still includes anything stamped earlier on the
		// same day.
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * The date without its time of day, that is the start of the day.
	 */
	public static Date getDate(Date date) {
		return getStartOfDay(date);
	}
}
