// Stand-in for the platform's ReportList, written from its callers.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid of a report: the rows of the last query and the hyperlink listeners.
 */
public class ReportList extends Control {

	private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
	private final List<DynamicObject> rows = new ArrayList<>();

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkClickListeners.add(listener);
	}

	public IReportListModel getReportModel() {
		return new IReportListModel() {
			@Override
			public int getRowCount() {
				return rows.size();
			}

			@Override
			public DynamicObject getRowData(int rowIndex) {
				return rows.get(rowIndex);
			}
		};
	}

	/**
	 * Stand-in: the listeners a hyperlink click notifies.
	 */
	public List<HyperLinkClickListener> getHyperLinkClickListeners() {
		return hyperLinkClickListeners;
	}

	/**
	 * Stand-in: replaces the rows shown.
	 */
	public void setRows(List<DynamicObject> newRows) {
		rows.clear();
		rows.addAll(newRows);
	}
}
