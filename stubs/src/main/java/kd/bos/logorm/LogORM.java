// Stand-in for the platform's LogORM, written from its callers.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * The log store: log records are kept in the data store under their own entity.
 */
public class LogORM {

	public static LogORM create() {
		return new LogORM();
	}

	/** Stores the records and returns their ids, in order. */
	public long[] insert(List<DynamicObject> logs) {
		long[] ids = new long[logs.size()];
		for (int i = 0; i < ids.length; i++) {
			DynamicObject log = logs.get(i);
			DataStore.save(log);
			ids[i] = (Long) log.getPkValue();
		}
		return ids;
	}
}
