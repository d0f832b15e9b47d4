// Stand-in for the platform's SysParamHelper, written from its callers.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * Application parameters per org, read from the stored bos_sysparam rows (appid, viewtype, org, key,
 * value). A blank appid or viewtype on a row matches any.
 */
public class SysParamHelper {

	/**
	 * The value (text) of the parameter for each of the orgs that has it, keyed by the org id as text.
	 * Orgs without the parameter are absent.
	 */
	public static Map<String, Object> batchGetSysParam(String appId, String viewType, List<Long> orgIds, String paramKey) {
		Map<String, Object> values = new HashMap<>(orgIds == null ? 0 : orgIds.size());
		if (orgIds == null || orgIds.isEmpty()) {
			return values;
		}
		for (DynamicObject row : DataStore.all("bos_sysparam")) {
			long orgId = row.getLong("org");
			if (orgIds.contains(orgId) && paramKey.equals(row.getString("key"))
					&& matches(row.getString("appid"), appId) && matches(row.getString("viewtype"), viewType)) {
				values.put(String.valueOf(orgId), row.getString("value"));
			}
		}
		return values;
	}

	private static boolean matches(String rowValue, String wanted) {
		return rowValue == null || rowValue.trim().isEmpty() || rowValue.equals(wanted);
	}
}
