/*
 * Holds the keys used when settling. The header keys cover the supplier side, purchasing org,
 * business date range, source bill type, org lists, settle date, settling org and summary mode.
 * The entry keys describe each row being settled, with links back to its source bill and entry,
 * quantities in three units, currency, tax pricing and cross-org flags.
 */
package kd.scmc.pm.vmi.common.consts;

public class VMISettleConst {

	// 字段名称
	public final static String RECORG = "recorg";// 供货方
	public final static String PURORG = "purorg";// 采购组织
	public final static String SUPPLIER = "supplier";// 供应商
	/**
	 * The constant names differ from their values: STARTDATE and ENDDATE map to "start_bizdate"
	 * and "end_bizdate".
	 */
	public final static String STARTDATE = "start_bizdate";// 开始业务日期
	public final static String ENDDATE = "end_bizdate";// 结束业务日期
	public final static String SRCENTITYNO = "srcentityno";// 单据类型
	/**
	 * These keys hold collections, whereas RECORG and PURORG hold single values.
	 */
	public final static String RECORGLIST = "recorglist";// 供货方对象集合
	public final static String PURORGLIST = "purorglist";// 采购组织ID集合
	public final static String SETTLEDATE = "settledate";// 结算日期
	public final static String ORG = "org";// 结算组织
	public final static String SUMSETTLETYPE = "sumsettletype";// 汇总结算
	
	// 分录字段
		public static final String DT = "billentry";// 子单据体标识
		public static final String SEQ = "seq";// 序列号
		/**
		 * The entry points back to its source bill through both the entry id and the bill id.
		 */
		public static final String BILLENTRYID = "billentryid";// 来源单据分录内码
		public static final String BILLID = "billid";// 来源单据内码
		public static final String ENTRYSETTLEORG = "entrysettleorg";// 结算组织
		public static final String MATERIAL = "material";// 物料
		public static final String QTY = "qty";// 数量
		public static final String ISPRESENT = "ispresent";// 即时库存
		public static final String UNIT = "unit";// 单位
		public static final String AUXUNIT = "auxunit";// 辅助单位
		public static final String AUXQTY = "auxqty";// 辅助数量
		public static final String BASEUNIT = "baseunit";// 基本单位
		public static final String BASEQTY = "baseqty";// 基本单位数量
		public static final String SETTLECURRENCY = "settlecurrency";// 结算币别
		public static final String ISTAX = "istax";// 含税
		/**
		 * The unit price excludes tax, while PRICEANDTAX includes it.
		 */
		public static final String PRICE = "price";// 不含税单价
		public static final String PRICEANDTAX = "priceandtax"; // 含税单价
		public static final String TAXRATEID = "taxrateid"; // 税率
		public static final String TAXRATE = "taxrate";// 税率%
		public static final String AMOUNTANDTAX = "amountandtax"; // 价税合计
		/**
		 * Marks a settlement that crosses organisations, next to the entry-level purchasing org.
		 */
		public static final String ISINTERTRANSACTION = "isintertransaction";// 跨组织结算
		public static final String ENTRYPURORG = "entrypurorg";// 采购组织
		/**
		 * The value "entryseq" differs from the constant name BILLENTRYSEQ and from SEQ ("seq"),
		 * which is the row's own sequence.
		 */
		public static final String BILLENTRYSEQ = "entryseq";// 来源单据分录序号
		public static final String JOINBASEQTY = "joinbaseqty";// 累计入库基本数量
}
