// Stand-in for the platform's ListShowParameter, written from its callers.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * What to open for a list (an F7 pick list too): its filters and whether only approved rows show.
 */
public class ListShowParameter extends FormShowParameter {

	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private boolean showApproved = true;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public boolean isShowApproved() {
		return showApproved;
	}

	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}
}
