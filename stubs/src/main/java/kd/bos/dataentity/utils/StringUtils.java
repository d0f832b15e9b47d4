// Stand-in for the platform's StringUtils, written from its callers.
package kd.bos.dataentity.utils;

/**
 * Null-safe string checks. Blank means null, empty or only whitespace; empty means null or "".
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * Blank for null or for an object whose text is blank.
	 */
	public static boolean isBlank(Object obj) {
		return obj == null || isBlank(obj.toString());
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
