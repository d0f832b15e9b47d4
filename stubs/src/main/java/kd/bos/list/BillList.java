// Stand-in for the platform's BillList, written from its callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * The grid of a list; remembers the rows the user selected.
 */
public class BillList extends Control {

	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection copy = new ListSelectedRowCollection();
		copy.addAll(selectedRows);
		return copy;
	}

	/**
	 * Stand-in: the user selects the rows with these primary keys.
	 */
	public void selectPks(Object... pks) {
		selectedRows = new ListSelectedRowCollection();
		if (pks != null) {
			for (Object pk : pks) {
				selectedRows.add(new ListSelectedRow(pk));
			}
		}
	}
}
