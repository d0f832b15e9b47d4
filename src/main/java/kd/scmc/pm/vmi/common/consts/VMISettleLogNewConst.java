/*
 * Holds the field keys of the settlement log. They cover the user, operation name and details,
 * timings, settle date, type, lot number, operation and status. They also cover the source bill
 * type, progress JSON, total time, step bar, parameters, log text and the transfer bills produced,
 * stored both on the header and per entry.
 */
package kd.scmc.pm.vmi.common.consts;

public class VMISettleLogNewConst {
	/** 用户名 **/
	public static final String USERNAME = "username";
	/** 操作结果 **/
	public static final String OPNAME = "opname";
	/** 操作详情 **/
	public static final String OPDESC = "opdesc";
	/** 单据操作时间 **/
	public static final String OPDATE = "opdate";
	/** 结算时间 **/
	public static final String DATETIME = "datetime";
	/** 操作用户 **/
	public static final String SETTLEUSER = "settleuser";

	/** 结算日期 **/
	public static final String SETTLEDATE = "settledate";
	/** 结算类型  **/
	public static final String SETTLETYPE = "settletype";
	/** 结算批次号  **/
	public static final String SETTLELOTNO = "settlelotno";
	/** 单据操作  **/
	public static final String SETTLEOP = "settleop";

	/** 结算状态  **/
	public static final String SETTLESTATUS = "settlestatus";

	public static final String VMISETTLESRCBILLENTITY = "vmisettlesrcbillentity";// 结算单据类型
	public static final String PROGRESSJSON = "progressjson";// 结算进度

	/**
	 * Kept separate from the progress JSON key.
	 */
	public static final String ALLCOSTTIME = "allcosttime";// 总耗时

	/**
	 * Has the same value as VMISettleModeConst.TRANSFERBILL.
	 */
	public static final String TRANSFERBILL = "transferbill";// 生成的转库单

	public static final String STEP = "step";// 进度条

	/**
	 * Has the same key value as VMISRConst.SETTLEPARAM.
	 */
	public static final String SETTLEPARAM = "settleparam";// 结算参数

	public static final String SETTLELOGTAG = "settlelogtag";// 结算信息

	/** 分录转库单编号  **/
	public static final String TRANSFERBILLNUMBER= "entrytransferno";
	/** 分录转库单ID  **/
	public static final String TRANSFERBILLID= "entrytransferid";
	/** 转库单编号  **/
	public static final String TRANSFERBILLNO= "transferbillno";
}
