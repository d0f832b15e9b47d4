/*
 * Holds the field keys of a settlement record bill. The header holds the lot number, settling and
 * supplying orgs, date, creator, number, type, result, details and conditions. Each entry row can
 * link a consigned purchase-in bill and a consigned invoice, each by entity key, bill id, entry
 * id, number, status and row number. It also links the originating bill the same way, plus its
 * form, along with material, supplier, quantities in three units and their units. The values are
 * data-model keys, and "settledate", "org", "recorg" and "settleparam" also appear in other
 * constant classes.
 */
package kd.scmc.pm.vmi.common.consts;

public class VMISRConst {

	/**
	 * 表头基础字段
	 */
	public static final String SETTLELOTNO = "settlelotno";// 结算批次号
	/**
	 * The settling org and the supplying org are separate header fields.
	 */
	public static final String ORG = "org";// 结算组织
	public static final String RECORG = "recorg";// 供货方组织
	public static final String SETTLEDATE = "settledate";// 结算日期
	public static final String SETTLEMENTMAN = "settlementman";// 创建人
	public static final String BILLNO = "billno";// 单据编号
	public static final String SETTLETYPE = "settletype";// 结算方式
	public static final String SETTLERESULT = "settleresult";// 结算结果
	public static final String SETTLEDETAIL = "settledetail";// 结算详情
	/**
	 * Has the same key value as VMISettleLogNewConst.SETTLEPARAM.
	 */
	public static final String SETTLEPARAM = "settleparam";// 结算条件

	/**
	 * 分录字段
	 */
	public static final String DT = "billentry";
	// 物料
	public static final String MATERIAL = "material";
	// 供应商
	public static final String SUPPLIER = "supplier";
	// 寄售采购入库单对象标识
	public static final String PURINBILLENTITY = "purinbillentity";
	// 寄售采购入库单子单据体ID
	public static final String PURINBILLENTRYID = "purinbillentryid";
	// 寄售采购入库单ID
	public static final String PURINBILLID = "purinbillid";
	// 寄售采购入库单编号
	public static final String PURINBILLNUMBER = "purinbillnumber";
	// 寄售采购入库单状态
	public static final String PURINBILLSTATUS = "purinbillstatus";

	// 寄售采购入库单分录行号
	public static final String PURINBILLENTRYSEQ = "purinbillentryseq";
	
	// 寄售发票对象标识
	public static final String INVBILLENTITY = "invbillentity";
	// 寄售发票子单据体ID
	public static final String INVBILLENTRYID = "invbillentryid";
	// 寄售发票ID
	public static final String INVBILLID = "invbillid";
	// 寄售发票编号
	public static final String INVBILLNUMBER = "invbillnumber";//发票号码
	// 寄售发票状态
	public static final String INVBILLSTATUS = "invbillstatus";
	// 寄售发票分录行号
	public static final String INVBILLENTRYSEQ = "invbillentryseq";
	
	// 数量
	public static final String QTY = "qty";
	// 基本数量
	public static final String BASEQTY = "baseqty";
	// 辅助数量
	public static final String AUXQTY = "auxqty";
	// 单位
	public static final String UNIT = "unit";
	// 基本单位
	public static final String BASEUNIT = "baseunit";
	// 辅助单位
	public static final String AUXUNIT = "auxunit";
	// 即时库存
	public static final String ISPRESENT = "ispresent";

	// 来源单据对象标识
	public static final String SRCBILLENTITY = "srcbillentity";
	// 来源单据ID
	public static final String SRCBILLID = "srcbillid";
	// 来源单据子单据体ID
	public static final String SRCBILLENTRYID = "srcbillentryid";
	// 来源单据编号
	public static final String SRCBILLNUMBER = "srcbillnumber";
	// 来源单据分录行号
	public static final String SRCBILLENTRYSEQ = "srcbillentryseq";
	// 来源单据形态
	public static final String SRCBILLFORM = "srcbillform";
}
