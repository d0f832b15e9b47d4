// Stand-in for the platform's ReportQueryParam, written from its callers.
package kd.bos.entity.report;

/**
 * What a report query runs with: its filter.
 */
public class ReportQueryParam {

	private FilterInfo filter = new FilterInfo();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}
}
