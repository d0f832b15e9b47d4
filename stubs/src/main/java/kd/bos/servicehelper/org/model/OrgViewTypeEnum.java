// Stand-in for the platform's OrgViewTypeEnum, written from its callers.
package kd.bos.servicehelper.org.model;

/**
 * Org view types. Stand-in extra: the boolean field of bos_org that marks an org as a business unit of
 * the view.
 */
public enum OrgViewTypeEnum {

	IS_PURCHASE("02", "ispurchase"),
	IS_INVENTORY("05", "isinventory");

	private final String viewType;
	private final String orgFlag;

	OrgViewTypeEnum(String viewType, String orgFlag) {
		this.viewType = viewType;
		this.orgFlag = orgFlag;
	}

	public String getViewType() {
		return viewType;
	}

	/** Stand-in extra: the bos_org flag field for a view type code, null for an unknown code. */
	public static String orgFlagOf(String viewType) {
		for (OrgViewTypeEnum value : values()) {
			if (value.viewType.equals(viewType)) {
				return value.orgFlag;
			}
		}
		return null;
	}
}
