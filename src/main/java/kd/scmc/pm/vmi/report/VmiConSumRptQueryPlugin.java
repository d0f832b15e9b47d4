/*
 * Builds the summary report. It queries the entries of pm_transferbill bills in status C under the
 * report's filters, then sums their base quantity per inventory org, purchase org, supplier,
 * material and project. The static filters method is also called by the detail report, so both
 * reports always select the same entries.
 */
package kd.scmc.pm.vmi.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.utils.DateUtil;

/**
 * VMI耗用汇总表取数插件：按库存组织、采购组织、供应商、物料、项目汇总已审核物权转移单分录的基本单位数量
 */
public class VmiConSumRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final String SELECT = "org entry_invorg, purorg entry_purorg, billentry.supplier entry_supplier, "
			+ "billentry.material entry_material, billentry.project entry_project, billentry.baseqty entry_qty";

	/**
	 * Every selected column except entry_qty is a group key, so each output row holds these five
	 * keys and one summed quantity.
	 */
	private static final String[] GROUP_FIELDS = {"entry_invorg", "entry_purorg", "entry_supplier", "entry_material",
			"entry_project"};

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "pm_transferbill", SELECT,
				filters(queryParam.getFilter()), null);
		// For example, two entries with the same five keys and quantities 3 and 4 become one row
		// with entry_qty 7.
		return ds.groupBy(GROUP_FIELDS).sum("entry_qty").finish();
	}

	// 已审核物权转移单在报表过滤条件下的分录（明细表同用）
	static QFilter[] filters(FilterInfo filter) {
		List<QFilter> filters = new ArrayList<>();
		// The status filter always applies. Each optional filter below is added only when its
		// value is set, so an empty panel returns every entry in status C.
		filters.add(new QFilter("billstatus", "=", "C"));
		addFilter(filters, "org", filter.getValue("invorg"));
		addFilter(filters, "purorg", filter.getValue("purorg"));
		addFilter(filters, "billentry.supplier", filter.getValue("supplier"));
		addFilter(filters, "billentry.material", filter.getValue("material"));
		addFilter(filters, "billentry.project", filter.getValue("project"));
		// Warehouse narrows the entries but is not a group key, so it changes the sums without
		// splitting the rows.
		addFilter(filters, "billentry.warehouse", filter.getValue("warehouse"));
		Date startdate = filter.getDate("startdate");
		if (startdate != null) {
			// Using the start of the day makes the start date inclusive, whatever time the date
			// value carries.
			filters.add(new QFilter("biztime", ">=", DateUtil.getStartOfDay(startdate)));
		}
		Date enddate = filter.getDate("enddate");
		if (enddate != null) {
			// 结束日期含当天
			filters.add(new QFilter("biztime", "<=", DateUtil.getEndOfDay(enddate)));
		}
		return filters.toArray(new QFilter[0]);
	}

	// 过滤值为基础资料对象或主键，为空时不过滤
	private static void addFilter(List<QFilter> filters, String field, Object value) {
		// A base-data object is reduced to its primary key. Any other value is used as the key as
		// it is.
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		if (pk != null) {
			filters.add(new QFilter(field, "=", pk));
		}
	}
}
