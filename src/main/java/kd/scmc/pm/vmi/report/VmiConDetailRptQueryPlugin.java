/*
 * Lists the transfer-bill entries behind the summary report, one row per entry. It uses
 * VmiConSumRptQueryPlugin.filters, so the detail rows are exactly the rows the summary adds up.
 */
package kd.scmc.pm.vmi.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * VMI耗用明细表取数插件：列出汇总行所汇总的已审核物权转移单分录（基本单位数量）
 */
public class VmiConDetailRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * The entry_ aliases match the summary query's columns, so a detail row lines up with the
	 * group it was summed into.
	 */
	private static final String SELECT = "billno entry_billno, biztime entry_biztime, org entry_invorg, purorg entry_purorg, "
			+ "billentry.supplier entry_supplier, billentry.material entry_material, billentry.project entry_project, "
			+ "billentry.baseqty entry_qty";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		// Rows are sorted by billno. selectedObj is not used.
		return QueryServiceHelper.queryDataSet(getClass().getName(), "pm_transferbill", SELECT,
				VmiConSumRptQueryPlugin.filters(queryParam.getFilter()), "billno");
	}
}
