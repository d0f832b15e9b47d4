// Stand-in for the platform's OrgUnitServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * Business relations between orgs, read from the stored bos_org_biz_relation rows
 * (fromorg, fromviewtype, toorg, toviewtype).
 */
public class OrgUnitServiceHelper {

	/**
	 * The orgs of view fromViewType related to orgId in view toViewType, in store order and without
	 * repeats. The boolean is not used by the stand-in (the one caller passes false).
	 */
	public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType, boolean flag) {
		List<Long> fromOrgs = new ArrayList<>();
		if (orgId == null) {
			return fromOrgs;
		}
		for (DynamicObject relation : DataStore.all("bos_org_biz_relation")) {
			if (relation.getLong("toorg") == orgId.longValue()
					&& toViewType.equals(relation.getString("toviewtype"))
					&& fromViewType.equals(relation.getString("fromviewtype"))) {
				long fromOrg = relation.getLong("fromorg");
				if (fromOrg != 0L && !fromOrgs.contains(fromOrg)) {
					fromOrgs.add(fromOrg);
				}
			}
		}
		return fromOrgs;
	}
}
