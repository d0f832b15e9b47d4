// Stand-in for the platform's FilterInfo, written from its callers.
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The values of a report's filter fields, by field name (base data as the loaded object, or
 * whatever value was added).
 */
public class FilterInfo {

	private final Map<String, Object> items = new LinkedHashMap<>();

	/**
	 * Sets the value of a filter item, replacing any earlier value.
	 */
	public void addFilterItem(String propName, Object value) {
		items.put(propName, value);
	}

	public Object getValue(String propName) {
		return items.get(propName);
	}

	public DynamicObject getDynamicObject(String propName) {
		Object value = items.get(propName);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public Date getDate(String propName) {
		return (Date) items.get(propName);
	}
}
