// Stand-in for the platform's BaseDataServiceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/**
 * Base data control by org.
 */
public class BaseDataServiceHelper {

	/**
	 * The base data records the org may use, as a filter "id in (...)": records whose creation org
	 * (field createorg) is the org or empty; every record when the entity has no createorg field.
	 */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		boolean byOrg = EntityMetadataCache.getDataEntityType(entityName).findProperty("createorg") != null;
		List<Object> ids = new ArrayList<>();
		for (DynamicObject record : DataStore.all(entityName)) {
			long createOrg = byOrg ? record.getLong("createorg") : 0L;
			if (createOrg == 0L || (orgId != null && createOrg == orgId.longValue())) {
				ids.add(record.getPkValue());
			}
		}
		return new QFilter("id", "in", ids);
	}
}
