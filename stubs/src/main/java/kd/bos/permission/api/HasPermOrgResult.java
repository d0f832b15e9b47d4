// Stand-in for the platform's HasPermOrgResult, written from its callers.
package kd.bos.permission.api;

import java.util.List;

/**
 * The orgs a user has a permission on, or the flag that the user has it on all orgs.
 */
public class HasPermOrgResult {

	private final boolean allOrgPerm;
	private final List<Long> hasPermOrgs;

	public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
		this.allOrgPerm = allOrgPerm;
		this.hasPermOrgs = hasPermOrgs;
	}

	public boolean hasAllOrgPerm() {
		return allOrgPerm;
	}

	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
