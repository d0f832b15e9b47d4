// Stand-in for the platform's CollectionUtils, written from its callers.
package kd.bos.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}
}
