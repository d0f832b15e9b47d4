// Stand-in for the platform's AbstractTask, written from its callers.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * A scheduled task: the scheduler calls execute with the request context and the job's parameters.
 */
public abstract class AbstractTask {

	public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

	/** Whether the scheduler may run the task again; off unless a task says so. */
	public boolean isSupportReSchedule() {
		return false;
	}
}
