// Stand-in for the platform's report list rows, written from its callers.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Turns the rows a report query returns into the row objects a report grid shows. The columns are
 * the fields of the report's entry named like the grid (reportlistap): a column of the query is
 * copied into the field of the same name, so base-data columns (given by primary key) read back
 * as the referenced objects.
 */
final class ReportRows {

	private ReportRows() {
	}

	static List<DynamicObject> of(DataSet dataSet, MainEntityType reportType, String gridKey) {
		if (!reportType.getEntryKeys().contains(gridKey)) {
			throw new IllegalStateException("Report " + reportType.getName() + " declares no entry " + gridKey + " for its row columns");
		}
		DynamicObjectType rowType = reportType.getEntryType(gridKey);
		List<DynamicObject> rows = new ArrayList<>();
		if (dataSet == null) {
			return rows;
		}
		for (Row values : dataSet) {
			DynamicObject row = new DynamicObject(rowType);
			for (IDataEntityProperty prop : rowType.getProperties()) {
				Object value;
				try {
					value = values.get(prop.getName());
				} catch (IllegalArgumentException absent) {
					continue;
				}
				row.set(prop.getName(), value);
			}
			rows.add(row);
		}
		dataSet.close();
		return rows;
	}
}
