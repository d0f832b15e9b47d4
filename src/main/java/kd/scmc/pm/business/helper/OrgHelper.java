/*
 * Looks up organisations for the current user and for a business unit. It turns the platform's
 * permission list into org ids and resolves a unit's accounting company into an id/number/name
 * map.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
			// Returns null rather than an empty list when nothing is permitted, so callers must
			// check for null.
			return null;
		}
		List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
		for (Map<String, String> org : hasPermissionOrgs) {
			// Each entry's "id" string is parsed into a Long; a non-numeric id throws
			// NumberFormatException.
			orgs.add(Long.valueOf(org.get("id")));
		}
		return orgs;
	}

	/**
	 * 业务单元的核算组织，Map 含 "id"（Long）、"number"、"name"：取组织的 company；没有 company 时，
	 * 若 onlyCompany 不成立且 includeSelf 成立则取组织自身；组织不存在或没有核算组织时返回 null
	 *
	 * @param orgId 业务单元
	 * @param onlyCompany 只取上级核算组织（不把自身当作核算组织）
	 * @param includeSelf 无上级核算组织时取自身
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean onlyCompany, Boolean includeSelf) {
		if (orgId == null) {
			return null;
		}
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		if (org == null) {
			return null;
		}
		DynamicObject company = org.getDynamicObject("company");
		// Boolean.TRUE.equals treats a null flag as false. Example: an org without a company, with
		// onlyCompany false and includeSelf true, resolves to itself; with includeSelf null, it
		// resolves to null.
		if (company == null && !Boolean.TRUE.equals(onlyCompany) && Boolean.TRUE.equals(includeSelf)) {
			company = org;
		}
		if (company == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<>(4);
		// "id" holds the primary key value exactly as the loaded object returns it.
		result.put("id", company.getPkValue());
		result.put("number", company.getString("number"));
		result.put("name", company.getString("name"));
		return result;
	}
}
