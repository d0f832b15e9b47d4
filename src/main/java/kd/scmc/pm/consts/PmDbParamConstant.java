package kd.scmc.pm.consts;

/**
 * Keys of the purchase-management database parameters.
 */
public class PmDbParamConstant {

	/** Maximum length of the short text columns of the new VMI settle log. */
	public static final String PM_VMISETTLELOG_NEW_SHORT_TAGLEN = "pm_vmisettlelog_new_short_taglen";

	/** Maximum length of the long text (tag) columns of the new VMI settle log. */
	public static final String PM_VMISETTLELOG_NEW_TAGLEN = "pm_vmisettlelog_new_taglen";
}
