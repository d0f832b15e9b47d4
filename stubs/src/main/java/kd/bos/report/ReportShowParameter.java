// Stand-in for the platform's ReportShowParameter, written from its callers.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/**
 * What to open for a report, with the query parameter it starts with.
 */
public class ReportShowParameter extends FormShowParameter {

	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
