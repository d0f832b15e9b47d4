// Stand-in for the platform's EntryGrid, written from its callers.
package kd.bos.form.control;

/**
 * The grid that shows an entry; remembers which rows the user selected.
 */
public class EntryGrid extends Control {

	private int[] selectRows = new int[0];

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	/**
	 * Stand-in: the user selects these rows (zero-based).
	 */
	public void selectRows(int... rows) {
		this.selectRows = rows == null ? new int[0] : rows.clone();
	}
}
