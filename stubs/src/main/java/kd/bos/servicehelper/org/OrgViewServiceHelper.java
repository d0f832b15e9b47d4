// Stand-in for the platform's OrgViewServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.standin.DataStore;

/**
 * Org views, read from the view flags of the stored bos_org records (see OrgViewTypeEnum).
 */
public class OrgViewServiceHelper {

	/** Whether the org is a business unit of the view: its bos_org flag; false for an unknown org or view. */
	public static Boolean isBizUnit(String viewType, long orgId) {
		String flag = OrgViewTypeEnum.orgFlagOf(viewType);
		DynamicObject org = DataStore.get("bos_org", orgId);
		if (flag == null || org == null) {
			return Boolean.FALSE;
		}
		return org.getBoolean(flag);
	}

	/**
	 * The orgs of the view the current user has permission on, each as a map with its "id" as text.
	 * The form is not used: permissions are per user and view type (perm_userorg).
	 */
	public static List<Map<String, String>> getAllPermissionOrgs(String entityNum, String viewType) {
		List<Long> orgIds = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), viewType, null, entityNum, null).getHasPermOrgs();
		List<Map<String, String>> orgs = new ArrayList<>(orgIds.size());
		for (Long orgId : orgIds) {
			Map<String, String> org = new HashMap<>(2);
			org.put("id", String.valueOf(orgId));
			orgs.add(org);
		}
		return orgs;
	}

	/** Stand-in extra: the ids of all stored orgs whose flag for the view is set, in store order. */
	public static List<Long> getViewOrgIds(String viewType) {
		String flag = OrgViewTypeEnum.orgFlagOf(viewType);
		List<Long> orgIds = new ArrayList<>();
		if (flag == null) {
			return orgIds;
		}
		for (DynamicObject org : DataStore.all("bos_org")) {
			if (org.getBoolean(flag)) {
				orgIds.add((Long) org.getPkValue());
			}
		}
		return orgIds;
	}
}
