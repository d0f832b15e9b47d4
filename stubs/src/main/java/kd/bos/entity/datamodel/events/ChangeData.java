// Stand-in for the platform's ChangeData, written from its callers.
package kd.bos.entity.datamodel.events;

/**
 * One changed value of a property: the row it changed in (the entry row index for entry fields)
 * with the value before and after.
 */
public class ChangeData {

	private final int rowIndex;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
