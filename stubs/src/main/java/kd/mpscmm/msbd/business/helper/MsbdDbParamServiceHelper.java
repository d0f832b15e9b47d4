// Stand-in for the platform's MsbdDbParamServiceHelper, written from its callers.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * Database parameters, read from the stored bos_dbparam rows (key, value).
 */
public class MsbdDbParamServiceHelper {

	/**
	 * True when the parameter's value is "true" (any case); false when it is anything else or absent.
	 * The parameters are not per org, so the org is not used (the caller passes null).
	 */
	public static boolean getBoolean(String key, Long orgId) {
		for (DynamicObject row : DataStore.all("bos_dbparam")) {
			if (key.equals(row.getString("key"))) {
				String value = row.getString("value");
				return value != null && Boolean.parseBoolean(value.trim());
			}
		}
		return false;
	}
}
