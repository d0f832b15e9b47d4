/*
 * Treats null and empty alike for collections and maps. The overload is picked by static type, so
 * a list passed as Object goes to isNull(Object) and counts as not null even when empty.
 */
package kd.scmc.pm.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks.
 */
public class CommonUtils {

	/**
	 * True for null or an empty collection.
	 */
	public static boolean isNull(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	/**
	 * True for null or an empty map.
	 */
	public static boolean isNull(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * True for null.
	 */
	public static boolean isNull(Object obj) {
		return obj == null;
	}
}
