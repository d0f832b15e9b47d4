/*
 * Audit operation for transfer bills. onPreparePropertys loads the header and entry fields used
 * here, plus any pricing fields that FetchPriceHelper reports for pm_transferbill. Inside the
 * transaction, beginOperationTransaction groups bills by purchase org and builds one settle-rule
 * lookup per entry from purchase org, requirement org and material master. It writes the resolved
 * settle org into each entry, then runs quoting and amount calculation with a settle model chosen
 * from the first bill. After the transaction, bills in audit status are passed to async
 * settlement, but only once the commit succeeds.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.vmi.business.helper.VMIFocusSettleRuleHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRetryHelper;
import kd.scmc.pm.vmi.business.pojo.VMIFocusSettleRuleInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettle;

/** 物权转移单-审核 插件 */
public class TransferBillAuditOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(TransferBillAuditOp.class) ;
	/**
	 * Separator used to join purchase org, requirement org and material into a settleOrgIds lookup
	 * key, for example "100&200&300".
	 */
	private static final String SETTLESIGN = "&" ;
	/**
	 * Tax and price fields are loaded so that quoting and amount calculation have them on the
	 * entries.
	 */
	private static final String[] fields = new String[] {"istax", "taxrate", "taxrateid", "price", "priceandtax"};
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("purorg");
		e.getFieldKeys().add("settlecurrency");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("srcbillform");
		e.getFieldKeys().add("billentry");
		// 行号
		e.getFieldKeys().add("seq");
		// 数量
		e.getFieldKeys().add("qty");
		// 含税金额
		e.getFieldKeys().add("amountandtax");
		
		// 物料
		e.getFieldKeys().add("material");
		// 需求组织
		e.getFieldKeys().add("entryreqorg");
		// 结算组织
		e.getFieldKeys().add("entrysettleorg");
		e.getFieldKeys().add("ispresent");
		// 报价将相关字段添加到结果里
		for (String field : fields) {
			e.getFieldKeys().add(field);
		}
		// 拿报价相关字段时增加条件
		Map<Long, Map<String, Object>> quoteResultFieldMap = FetchPriceHelper.fetchPriceConditonKey(new HashSet<>(), "pm_transferbill", false);

		if (quoteResultFieldMap != null && quoteResultFieldMap.get(Long.valueOf("0")) != null) {
			Map<String, Object> quoteKeyResult = quoteResultFieldMap.get(Long.valueOf("0"));
			if (!quoteKeyResult.isEmpty() && quoteKeyResult.get("success") instanceof Boolean && (Boolean)quoteKeyResult.get("success")) {
				List<String> headFields = (List<String>)quoteKeyResult.get("header");
				List<String> entryFields = (List<String>)quoteKeyResult.get("entry");
				List<String> allresultFields = (List<String>)quoteKeyResult.get("allresult");
				
				// Header, entry and result field lists are all merged into the selector; null
				// lists and duplicates are skipped.
				addQuoteField4Selector(e, headFields);
				
				// 获取报价字段
				addQuoteField4Selector(e, entryFields);
				addQuoteField4Selector(e, allresultFields);
			}
		}
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		try ( TraceSpan trace = Tracer.create("TransferBillAuditOp.audit", "audit");){
			DynamicObject[] bills = e.getDataEntities();
			if (bills == null || bills.length < 1) {
				return;
			}
			int length = bills.length;
			Map<Long, List<DynamicObject>> paramMap = new HashMap<>(length);
			List<VMIFocusSettleRuleInfo> paramList = new ArrayList<>(length);
			// 源单单据类型
			String VMISettleSrcBill = bills[0].getString("srcbillform.number");
			// 获取组织
			Long orgId =  bills[0].getDynamicObject("org") == null ? 0L : bills[0].getDynamicObject("org").getLong("id");
			// 获取VMI结算数据获取模式
			VMISettleModelInfo modelInfo = VMISettleModelHelper.getVMISettleModelInfoByOrg(VMISettleSrcBill, orgId);
			// 按采购组织分组单据，并收集结算规则参数
			for (DynamicObject bill : bills) {
				// Bills without a purchase org are grouped under a null key.
				Long purOrgID = bill.get("purorg") instanceof DynamicObject ? ((Long)bill.getDynamicObject("purorg").getPkValue()) : null;
				List<DynamicObject> list = paramMap.get(purOrgID);
				if (list == null) {
					list = new ArrayList<>();
					list.add(bill);
					paramMap.put(purOrgID, list);
				} else {
					list.add(bill);
				}
				
				// 获取行相关字段的
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					Long entryReqOrgID = entry.get("entryreqorg") instanceof DynamicObject ? ((Long)entry.getDynamicObject("entryreqorg").getPkValue()) : null;
					// The material's master id is used, which is the same value setEntrySettleOrg
					// builds its lookup key from.
					Long materialID = entry.get("material") instanceof DynamicObject ? (Long)entry.getDynamicObject("material").getLong("masterid.id") : null;
					VMIFocusSettleRuleInfo ruleInfo = new VMIFocusSettleRuleInfo();
					ruleInfo.setMaterial(materialID);
					ruleInfo.setPurOrg(purOrgID);
					ruleInfo.setReqOrg(entryReqOrgID);
					paramList.add(ruleInfo);
				}
			}
			
			// Settle orgs are written onto the same bill objects before quoteAndCalAmount runs.
			setEntrySettleOrg(bills , paramList );
			
			VMISettleRetryHelper.quoteAndCalAmount(paramMap, modelInfo);// 单据进行询报价以及金额的计算
		}
		
		
		
		
	}
  	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		if (bills == null || bills.length < 1) {
			return;
		}
		// 记录审核过的单据
		List<Long> billIds = new ArrayList<Long>(10); 
		// Only bills whose status equals the audit value are queued for settlement.
		for (DynamicObject bill : bills) {
			String billStatus = bill.getString("billstatus");
			
			if(StatusEnum.AUDIT.getValue().equals(billStatus)) {
				billIds.add((Long) bill.getPkValue());
			}
		} 
		
		if(!CommonUtils.isNull(billIds)) {
			
			/**
			 * 单据提交事务之后在结算
			 */
			try {
				// Deferring settlement to the commit listener means a rolled-back audit never
				// settles.
				TX.addCommitListener(new CommitListener() {
					@Override
					public void onEnded(boolean rollbacked) {
						if(!rollbacked) {
							VMIAsyncSettle.asyncSettle(billIds, "B");
						}
					}
				});
			}catch(IllegalStateException ex) {
				// With no active transaction, the listener cannot be registered, so settlement is
				// not started and the failure is only logged.
				log.info("TransferBillAuditOp No transaction exists "+ex.getMessage());
			}
		}
		
	}
	
	/**
	 * 设置分录结算组织
	 * 
	 * @param bills
	 * @param paramList
	 */
	private void setEntrySettleOrg(DynamicObject[] bills , List<VMIFocusSettleRuleInfo> paramList ) {
		if (bills == null || paramList == null) {
			return;
		}
		// 获取结算组织
		Map<String, Long> settleOrgIds = VMIFocusSettleRuleHelper.getSettleOrgMap(paramList);
		log.info("获取的结算组织信息为：" + settleOrgIds);
		if (settleOrgIds == null || settleOrgIds.isEmpty()) {
			return;
		}
		// 对获取的结算组织赋值
		for (DynamicObject bill : bills) {
			if (bill != null) {
				Long purOrgID = bill.get("purorg") instanceof DynamicObject ? ((Long)bill.getDynamicObject("purorg").getPkValue()) : null;

				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					if (entry == null) {
						continue;
					}
					// 获取分录字段
					Long entryReqOrgID = entry.get("entryreqorg") instanceof DynamicObject ? ((Long)entry.getDynamicObject("entryreqorg").getPkValue()) : null;
					Long materialID = entry.get("material") instanceof DynamicObject ? (Long)entry.getDynamicObject("material").getLong("masterid.id") : null;
					
					// An entry missing any of the three key parts keeps its existing settle org.
					if (purOrgID == null || entryReqOrgID == null || materialID == null) {
						continue;
					}
					
					String key = purOrgID + SETTLESIGN + entryReqOrgID + SETTLESIGN + materialID;
					Long value = settleOrgIds.get(key); 
					// A null or zero settle org from the lookup also leaves the entry's existing
					// value in place.
					if ( value == null || value == 0L ) {
						continue;
					}
					entry.set("entrysettleorg", value);
					
				}				
			}
		}
			
	}

	/**
	 *  增加报价相关字段到页面显示
	 * @param e
	 * @param quoteFields
	 */
	private void addQuoteField4Selector(PreparePropertysEventArgs e, List<String> quoteFields) {
		// Keys already present in the selector are not added again, so overlapping header, entry
		// and result lists do not duplicate fields.
		if (quoteFields != null && quoteFields.size() > 0) {
			quoteFields.forEach(f -> {
				if (!e.getFieldKeys().contains(f)) {
					e.getFieldKeys().add(f);
				}
			});
		}
	}
}
