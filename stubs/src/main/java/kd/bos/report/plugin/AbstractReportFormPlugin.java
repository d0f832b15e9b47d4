// Stand-in for the platform's AbstractReportFormPlugin, written from its callers.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.FormHost;

/**
 * Base of report form plug-ins: checks the filter before a query and reaches the report's query parameter.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

	/**
	 * Return false to stop the query.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public ReportQueryParam getQueryParam() {
		return ((FormHost) getView()).getQueryParam();
	}
}
