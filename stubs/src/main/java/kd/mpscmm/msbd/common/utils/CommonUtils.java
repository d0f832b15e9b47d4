// Stand-in for the platform's CommonUtils (kd.mpscmm.msbd.common.utils), written from its callers.
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * Null and emptiness checks, and a test for whether a property change really changed the value.
 */
public final class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * True for null or blank text.
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().isEmpty();
	}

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
	 * True for null or an empty array.
	 */
	public static boolean isNull(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * True for null, and for blank text, an empty collection, map or array whatever the static
	 * type the caller holds it as.
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return isNull((String) obj);
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	/**
	 * True when the new value differs from the old one. Null and blank text count as the same,
	 * decimals are compared by value and referenced objects by primary key.
	 */
	public static boolean isRealChanged(ChangeData changeData) {
		Object oldValue = normalize(changeData.getOldValue());
		Object newValue = normalize(changeData.getNewValue());
		if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
			return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
		}
		return !Objects.equals(oldValue, newValue);
	}

	private static Object normalize(Object value) {
		if (value instanceof String && ((String) value).trim().isEmpty()) {
			return null;
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		return value;
	}
}
