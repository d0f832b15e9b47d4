/*
 * Holds the string keys of the fields on a transfer bill's entry rows, with DT naming the entry
 * collection itself. Each value is a data-model field key, so changing one changes which field
 * every user of the constant reads or writes. Several values are the same as those in
 * VMISettleConst and VMISRConst, such as "billentry", "qty" and "baseqty".
 */
package kd.scmc.pm.vmi.common.consts;

public class TransferBillEntryConst {
	public static final String DT = "billentry";
	public static final String SEQ = "seq";
	public static final String MATERIAL = "material";// 物料
	public static final String AUXPTY = "auxpty";// 辅助属性
	public static final String LOTNUMBER = "lotnumber";// 批号
	
	/**
	 * Quantities are kept in three units: the entry unit in qty, an auxiliary unit in auxqty and
	 * the base unit in baseqty.
	 */
	public static final String UNIT = "unit";// 单位
	public static final String QTY = "qty";// 数量
	public static final String AUXQTY = "auxqty";// 辅助单位数量
	public static final String ISPRESENT = "ispresent";// 即时入库
	public static final String BASEUNIT = "baseunit";// 基本单位
	public static final String BASEQTY = "baseqty";// 基本单位数量
	
	/**
	 * Pricing is held both excluding tax (price) and including tax (priceandtax). The tax rate
	 * appears both as a reference (taxrateid) and as a percentage (taxrate).
	 */
	public static final String PRICE = "price";// 价格
	public static final String PRICEANDTAX = "priceandtax";// 含税单价
	public static final String TAXRATEID = "taxrateid";// 税率
	public static final String TAXRATE = "taxrate";// 税率%
	public static final String AMOUNTANDTAX = "amountandtax";// 价税合计

	public static final String PROJECT = "project";// 项目
	public static final String SUPPLIER = "supplier";// 供应商
	public static final String WAREHOUSE = "warehouse";// 仓库
	public static final String LOCATION = "location";// 仓位
	
	
	public static final String ISTAX = "istax";// 含税
	/**
	 * The cumulative received quantities follow the same three units as qty, auxqty and baseqty.
	 */
	public static final String JOINQTY = "joinqty";// 累计入库数量
	public static final String JOINAUXQTY = "joinauxqty";// 累计入库辅助数量
	public static final String JOINBASEQTY = "joinbaseqty";// 累计入库基本数量

	public static final String LINETYPE = "linetype";// 行类型

	/**
	 * The source bill is tracked by both its number and its internal id.
	 */
	public static final String SRCBILLNUMBER = "srcbillnumber";// 来源单号
	public static final String SRCBILLID = "srcbillid";// 来源单据内码

	public static final String ENTRYREQORG = "entryreqorg";// 申请组织-表体级
	public static final String ENTRYSETTLEORG = "entrysettleorg";// 结算组织-表体级
	/**
	 * The executed quantities again come in entry, base and auxiliary units, next to the execution
	 * status.
	 */
	public static final String EXCUTEDSTATUS = "excutedstatus";// 执行状态
	public static final String EXCUTEDQTY = "excutedqty";// 累计执行数量
	public static final String EXCUTEDBASEQTY = "excutedbaseqty";// 累计执行基本单位数量
	public static final String EXCUTEDAUXQTY = "excutedauxqty";// 累计执行辅助单位数量

	
}
