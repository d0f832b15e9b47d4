// Stand-in for the platform's StringUtils, written from its callers.
package kd.bos.util;

/**
 * Null-safe emptiness checks: empty means null or "".
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
