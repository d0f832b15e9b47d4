// Stand-in for the platform's BizMetricsServiceHelper, written from its callers.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

/**
 * Business metrics are not collected here: reporting one does nothing.
 */
public final class BizMetricsServiceHelper {

	private BizMetricsServiceHelper() {
	}

	public static void bizMetrics(String name, Date time, Map<String, String> labels, long value) {
		// no-op
	}
}
