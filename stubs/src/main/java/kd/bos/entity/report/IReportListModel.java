// Stand-in for the platform's IReportListModel, written from its callers.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows a report list shows.
 */
public interface IReportListModel {

	int getRowCount();

	DynamicObject getRowData(int rowIndex);
}
