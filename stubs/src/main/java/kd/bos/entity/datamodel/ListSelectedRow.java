// Stand-in for the platform's ListSelectedRow, written from its callers.
package kd.bos.entity.datamodel;

/**
 * One selected row of a list, by primary key.
 */
public class ListSelectedRow {

	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}
}
