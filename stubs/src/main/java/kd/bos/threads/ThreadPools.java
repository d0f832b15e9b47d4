// Stand-in for the platform's ThreadPools, written from its callers.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Thread pools. The platform runs executeOnce's task on a pool thread; this stand-in runs it
 * synchronously on the caller's thread, so its effects are visible (and deterministic) as soon as
 * executeOnce returns. As with a pool thread, an exception from the task does not reach the
 * caller: it is logged.
 */
public final class ThreadPools {

	private static final Log log = LogFactory.getLog(ThreadPools.class);

	private ThreadPools() {
	}

	public static void executeOnce(String name, Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			log.error("task " + name + " failed", e);
		}
	}
}
