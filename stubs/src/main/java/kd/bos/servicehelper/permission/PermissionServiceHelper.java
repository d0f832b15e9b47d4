// Stand-in for the platform's PermissionServiceHelper, written from its callers.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.standin.DataStore;

/**
 * Org permissions, read from the stored perm_userorg rows (user, org, viewtype, allorg). A row applies
 * to the view types equal to its viewtype, or to every view type when viewtype is blank. App, form
 * and permission item are not distinguished: a user's permission on an org covers them all.
 */
public class PermissionServiceHelper {

	/**
	 * With a row of allorg = true the user has all-org permission, and the orgs are every stored org of
	 * the view; otherwise the orgs of the user's rows, in store order and without repeats.
	 */
	public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject row : DataStore.all("perm_userorg")) {
			String rowViewType = row.getString("viewtype");
			if (row.getLong("user") != userId || (rowViewType != null && !rowViewType.trim().isEmpty() && !rowViewType.equals(viewType))) {
				continue;
			}
			if (row.getBoolean("allorg")) {
				return new HasPermOrgResult(true, OrgViewServiceHelper.getViewOrgIds(viewType));
			}
			long orgId = row.getLong("org");
			if (orgId != 0L && !orgIds.contains(orgId)) {
				orgIds.add(orgId);
			}
		}
		return new HasPermOrgResult(false, orgIds);
	}
}
