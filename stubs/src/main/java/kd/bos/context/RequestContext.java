// Stand-in for the platform's RequestContext, written from its callers.
package kd.bos.context;

/** The current user and org of the request. */
public class RequestContext {
    /**
     * One context for all threads here; the platform keeps one per thread.
     */
    private static RequestContext current = new RequestContext(0L, 0L);
    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Stand-in: sets who is logged in, and in which org. */
    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return userId;
    }
}
