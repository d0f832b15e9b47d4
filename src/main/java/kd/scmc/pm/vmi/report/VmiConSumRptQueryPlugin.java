package kd.scmc.pm.vmi.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.ListDataSet;

/**
 * VMI耗用汇总表取数插件：按库存组织、采购组织、供应商、物料、项目汇总物权转移单分录数量
 */
public class VmiConSumRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final String SELECT = "org, purorg, billentry.supplier supplier, billentry.material material, "
			+ "billentry.project project, billentry.qty qty";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		FilterInfo filter = queryParam.getFilter();
		List<QFilter> filters = new ArrayList<>();
		addFilter(filters, "org", filter.getValue("invorg"));
		addFilter(filters, "purorg", filter.getValue("purorg"));
		addFilter(filters, "billentry.supplier", filter.getValue("supplier"));
		addFilter(filters, "billentry.material", filter.getValue("material"));
		addFilter(filters, "billentry.project", filter.getValue("project"));
		addFilter(filters, "billentry.warehouse", filter.getValue("warehouse"));
		Date startdate = filter.getDate("startdate");
		if (startdate != null) {
			filters.add(new QFilter("biztime", ">=", dayStart(startdate, 0)));
		}
		Date enddate = filter.getDate("enddate");
		if (enddate != null) {
			// 结束日期含当天
			filters.add(new QFilter("biztime", "<", dayStart(enddate, 1)));
		}
		Map<List<Object>, BigDecimal> sums = new LinkedHashMap<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "pm_transferbill", SELECT,
				filters.toArray(new QFilter[0]), null)) {
			for (Row row : ds) {
				List<Object> key = Arrays.asList(row.get("org"), row.get("purorg"), row.get("supplier"),
						row.get("material"), row.get("project"));
				BigDecimal qty = row.getBigDecimal("qty");
				sums.merge(key, qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>(sums.size());
		for (Map.Entry<List<Object>, BigDecimal> sum : sums.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("entry_invorg", sum.getKey().get(0));
			row.put("entry_purorg", sum.getKey().get(1));
			row.put("entry_supplier", sum.getKey().get(2));
			row.put("entry_material", sum.getKey().get(3));
			row.put("entry_project", sum.getKey().get(4));
			row.put("entry_qty", sum.getValue());
			rows.add(row);
		}
		return new ListDataSet(rows);
	}

	// 过滤值为基础资料对象或主键，为空时不过滤
	private static void addFilter(List<QFilter> filters, String field, Object value) {
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		if (pk != null) {
			filters.add(new QFilter(field, "=", pk));
		}
	}

	private static Date dayStart(Date date, int addDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, addDays);
		return cal.getTime();
	}
}
