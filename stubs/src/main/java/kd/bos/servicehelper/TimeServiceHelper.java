// Stand-in for the platform's TimeServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

/**
 * The server time, here the machine's clock.
 */
public final class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * The start (00:00:00.000) of the current day.
	 */
	public static Date today() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
