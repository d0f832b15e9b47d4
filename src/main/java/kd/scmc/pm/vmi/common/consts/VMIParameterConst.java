/*
 * Holds the keys of two VMI parameters: the settlement mode and the maximum number of bills a
 * settlement query fetches.
 */
package kd.scmc.pm.vmi.common.consts;

public class VMIParameterConst {
	/**
	 * 结算方式
	 */
	public final static String VMISETTLETYPE = "fvmisettletype";
	/** 结算单据查询最大数 */
	public final static String VMI_SETTLE_QUERY_COUNT = "vmisettlequerycount";

}
