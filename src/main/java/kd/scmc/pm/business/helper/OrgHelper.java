package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * 组织相关帮助类
 */
public class OrgHelper {

	/**
	 * 当前用户在该表单上有权限的业务组织（组织职能 orgViewType），没有时返回 null
	 */
	public static List<Long> getHasPermissionOrg(String formId, String orgViewType) {
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(formId, orgViewType);
		if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return null;
		}
		List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
		for (Map<String, String> org : hasPermissionOrgs) {
			orgs.add(Long.valueOf(org.get("id")));
		}
		return orgs;
	}
}
