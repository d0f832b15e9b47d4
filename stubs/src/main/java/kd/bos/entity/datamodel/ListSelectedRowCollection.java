// Stand-in for the platform's ListSelectedRowCollection, written from its callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rows selected in a list.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	/**
	 * The distinct primary keys of the selected rows, in selection order.
	 */
	public Object[] getPrimaryKeyValues() {
		Set<Object> pks = new LinkedHashSet<>();
		for (ListSelectedRow row : this) {
			pks.add(row.getPrimaryKeyValue());
		}
		return pks.toArray();
	}
}
