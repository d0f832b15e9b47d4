// Stand-in for the platform's ListFilterParameter, written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters a list opens with: one main filter and a list of further ones (all ANDed).
 */
public class ListFilterParameter {

	private QFilter filter;
	private final List<QFilter> qFilters = new ArrayList<>();

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
