// Stand-in for the platform's UserServiceHelper, written from its callers.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * The current user: its id comes from the request context, its record from the stored bos_user rows.
 */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * The stored bos_user record of the current user (all its fields; the select list is not needed
	 * to narrow an in-memory record), or null when the data has no such user.
	 */
	public static DynamicObject getCurrentUser(String selectProperties) {
		return DataStore.get("bos_user", getCurrentUserId());
	}
}
