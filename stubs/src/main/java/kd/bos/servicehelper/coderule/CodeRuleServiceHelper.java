// Stand-in for the platform's CodeRuleServiceHelper, written from its callers.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandIn;

/**
 * Bill numbers from a counter per entity: the n-th number of an entity is "<entity>-" and n in six
 * digits, e.g. "im_purinbill-000001". Stand-in extra: clear() (also run by StandIn.reset()) restarts
 * every counter.
 */
public class CodeRuleServiceHelper {

	private static final Map<String, Integer> counters = new HashMap<>();

	static {
		StandIn.onReset(CodeRuleServiceHelper::clear);
	}

	/** One new number for each of the given bills, in order. */
	public static synchronized List<String> getNumbers(String entityNumber, List<DynamicObject> dataObjects) {
		int count = dataObjects == null ? 0 : dataObjects.size();
		List<String> numbers = new ArrayList<>(count);
		int last = counters.getOrDefault(entityNumber, 0);
		for (int i = 0; i < count; i++) {
			last++;
			numbers.add(String.format("%s-%06d", entityNumber, last));
		}
		counters.put(entityNumber, last);
		return numbers;
	}

	/** Stand-in extra: restarts the counters. */
	public static synchronized void clear() {
		counters.clear();
	}
}
