// Stand-in for the platform's AbstractReportListDataPlugin, written from its callers.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * The query class of a report (named by "queryPlugin" in the report's metadata): returns the
 * report's rows for the query parameter.
 */
public abstract class AbstractReportListDataPlugin {

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
