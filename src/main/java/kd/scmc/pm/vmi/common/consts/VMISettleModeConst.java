/*
 * Holds the keys of a settlement mode. These are three settlement targets (source bill, transfer
 * bill and consigned purchase-in), with a conversion rule key for each. They also include the
 * price-quoting and recalculation flags, the pre-estimate flag, the pricing plugin, the enable
 * flag and the applicable org.
 */
package kd.scmc.pm.vmi.common.consts;

public class VMISettleModeConst {
	// 结算模式
	/** 来源单据结算 **/
	public static final String VMISETTLESRCBILL = "vmisettlesrcbill";
	/** 转库单结算 **/
	public static final String TRANSFERBILL = "transferbill";
	/** 寄售入库结算 **/
	public static final String PURINBILL = "purinbill";
	/** 转库单自动转单规则 **/
	public static final String TOTRANSFERBILLRULE = "totransferbillrule";
	/** 寄售入库自动转单规则 **/
	public static final String TOPURINBILLRULE = "topurinbillrule";
	/** 来源单据自动转单规则 **/
	public static final String TOVMISETTLESRCBILLRULE = "tovmisettlesrcbillrule";
	/** 是否引价 **/
	public static final String ISQUOTEPRICE = "isquoteprice";
	/** 是否重算价格*/
	public static final String ISCOVERPRICE = "iscoverprice";
	/** 是否自动生成预估入库 **/
	public static final String ISPRE = "ispre";
	/** 计价方案 **/
	public static final String PLUGIN = "plugin";
	/** 是否启用 **/
	public static final String ENABLE = "enable";
	/** 适用组织 **/
	public static final String SUITORG = "suitorg";
}
