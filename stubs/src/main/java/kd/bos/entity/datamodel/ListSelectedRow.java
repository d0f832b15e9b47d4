// Stand-in for the platform's ListSelectedRow, written from its callers.
package kd.bos.entity.datamodel;

/**
 * One selected row of a list, by primary key.
 */
public class ListSelectedRow {

	private final Object primaryKeyValue;

	private Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	/** The stand-in pushes by entry primary key alone; the entry key is ignored. */
	public void setEntryEntityKey(String entryEntityKey) {
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}
}
