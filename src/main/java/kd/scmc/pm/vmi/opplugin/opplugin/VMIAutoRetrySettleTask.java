/*
 * Runs as a scheduled job that settles VMI transfer bills still waiting for settlement and retries
 * settlement records that failed, then sends the current user a message-center summary. execute
 * first validates the parameters with checkEffectiveParam, then builds one date window with
 * getDateRange that both branches share. When settlementStatus contains "warn", matching transfer
 * bills are loaded, priced where needed, flattened by entry and passed to VMISettleService. When
 * settlementStatus is empty or contains "fail", lot numbers of failed records are collected and
 * retried. Both outcomes feed sendSettleResultToUser.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRetryHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

public class VMIAutoRetrySettleTask extends AbstractTask {

	/**
	 * Both markers are matched with contains, so a status such as "warn,fail" runs the settle
	 * branch and the retry branch in one execution.
	 */
	private static final String SETTLE_FAIL = "fail";
	private static final String SETTLE_WARN = "warn";

	private Log log = LogFactory.getLog(VMIAutoRetrySettleTask.class);

	/**
	 * Used only by getDateRange to parse basisday. SimpleDateFormat keeps mutable state, so one
	 * task instance should not run execute on several threads at once.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Validation must come first: getDateRange parses beforebasisdays without catching
	 * NumberFormatException and does not reject negative values, and checkEffectiveParam screens
	 * out both cases.
	 */
	@Override
	public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
		log.info("VMI自动重试结算参数信息" + parm);
		// A rejected parameter map has already produced a failure message, so the job ends without
		// sending a summary.
		if (!checkEffectiveParam(parm)) {
			return;
		}

		// 含 warn 时结算待结算的转移单，为空或含 fail 时重试结算失败的结算记录
		String settlementStatus = (String) parm.get("settlementStatus");
		// The settle branch filters transfer bills by bookdate with this window, and the retry
		// branch filters failure records by createtime, so both look at the same span of days.
		Map<String, Date> dateRange = getDateRange(parm);


		VMISettleResult vmiSettleResult = null;
		//判断是否需要更新最近修改人
		String updateOpUser = (String) parm.get("updateOpUser");
		// Only the exact lowercase string "true" turns the update on. Values such as "TRUE" or "1"
		// leave it off.
		boolean needUpdateOpUser = StringUtils.isNotEmpty(updateOpUser) && "true".equals(updateOpUser);
		if (StringUtils.isNotEmpty(settlementStatus) && settlementStatus.contains(SETTLE_WARN)) {
			List<Object> transferBillIds = getTransferBillIds(parm, dateRange);
			vmiSettleResult = doVMISettle(transferBillIds);

			// 更新单据最近重试人
			if (needUpdateOpUser && vmiSettleResult != null) {
				// Copies the result's lists into a new one before merging, so the settle result
				// itself is not changed. Bills that failed are included too, so every bill that
				// was attempted gets the retry user recorded.
				List<Long> needUpdateIds = new ArrayList<>(vmiSettleResult.getSuccessIds());
				needUpdateIds.addAll(vmiSettleResult.getFailIds());
				if (!needUpdateIds.isEmpty()) {
					VMISettleRetryHelper.updateSettleUser(needUpdateIds);
				}
			}
		}
		// Stays null when the retry branch is skipped or finds no lots, and sendSettleResultToUser
		// then counts only the settle branch.
		OperationResult retryOpR = null;
		//重试结算失败的结算记录
		if (StringUtils.isEmpty(settlementStatus) || settlementStatus.contains(SETTLE_FAIL)) {
			//结算失败单据
			List<QFilter> qfilters = getVMIRetrySettleFilter(parm);
			//创建时间范围
			qfilters.add(new QFilter("createtime", "<=", dateRange.get("endDate")));
			// Both bounds are inclusive: from 00:00 of the first day to the end of the basis day.
			qfilters.add(new QFilter("createtime", ">=", dateRange.get("startDate")));
			// 查询失败记录，并返回需要结算的批次号
			HashSet<String> settleLotSet = VMISettleRetryHelper.queryVMISRAndGetSettleLotNo(qfilters);
			retryOpR = retrySettle(settleLotSet);

			// 更新业务单的最近重试人
			if (needUpdateOpUser && retryOpR != null) {
				// With no successful retries there is nothing to stamp, so the summary is sent
				// here and the method returns before updateSettleUser could get an empty list.
				List<Object> opSuccessIds = retryOpR.getSuccessPkIds();
				if (opSuccessIds == null || opSuccessIds.isEmpty()) {
					sendSettleResultToUser(retryOpR, vmiSettleResult);
					return;
				}
				// The success ids are settlement record ids. They are mapped to source bill ids
				// through each record's entries, so a record with several entries adds several
				// ids, which may repeat.
				List<Long> needUpdateIds = new ArrayList<>(opSuccessIds.size());
				QFilter idQFilter = new QFilter("id", "in", opSuccessIds);
				// try-with-resources closes the DataSet even if reading a row throws.
				try(DataSet recordDs = QueryServiceHelper.queryDataSet("getRecordInfo", "pm_vmisettlerecord",
						"billentry.srcbillid srcbillid", idQFilter.toArray(), null)) {
					recordDs.forEach(row->{ needUpdateIds.add(row.getLong("srcbillid")); });
				}
				VMISettleRetryHelper.updateSettleUser(needUpdateIds);
			}
		}
		// Reached after either branch. If neither branch produced a result, nothing is sent.
		sendSettleResultToUser(retryOpR, vmiSettleResult);
	}

	/**
	 * 对待结算的转移单按需取价后结算
	 * @param transferBillIds 转移单id
	 */
	private VMISettleResult doVMISettle(List<Object> transferBillIds) {
		// Returns null when there are no bills or no applicable model, and the caller treats that
		// as "nothing settled". Otherwise it returns the service result, which holds the success
		// and fail bill ids.
		if(transferBillIds==null || transferBillIds.isEmpty()){
			return null;
		}
		QFilter idFilter = new QFilter("id", "in", transferBillIds);
		// distinct leaves one row per source bill form, so the model lookup gets each entity once.
		DataSet srcBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".checkVMISettle",
				"pm_transferbill", "srcbillform.id", idFilter.toArray(), null)
				.distinct();
		List<String> VMISettleSrcBills = new ArrayList<>(8);
		srcBillDs.forEach((row) -> {
			VMISettleSrcBills.add(row.getString("srcbillform.id"));
		});
		srcBillDs.close();
		// key：结算业务单实体；value：该结算业务单适用的结算模型配置项（<实体，List<模型配置项>>）
		Map<String, List<VMISettleModelInfo>> vmiSettleModelInfos = VMISettleModelHelper.getVMISettleModelInfoList(VMISettleSrcBills);
		// Without a settlement model for any of the source entities, nothing is priced or settled.
		if (vmiSettleModelInfos == null || vmiSettleModelInfos.isEmpty()) {
			//无适用的结算模型，不处理
			return null;
		}
		String queryFields = getTransferBillQueryFields();
		DynamicObject[] transferBills = BusinessDataServiceHelper.load("pm_transferbill", queryFields, idFilter.toArray());
		// 按采购组织分组，调用报价服务
		Map<Long, List<DynamicObject>> paramMap = new HashMap<>(transferBills.length);
		for (DynamicObject transferBill : transferBills) {
			String srcBillEntity = transferBill.getString("srcbillform.id");
			// A bill without an org is looked up with org id 0L, so the model helper still
			// receives a value.
			Long orgId = transferBill.get("org") == null ? 0L : transferBill.getDynamicObject("org").getLong("id");
			VMISettleModelInfo vmiSettleModelInfo = VMISettleModelHelper.getSuitVMISettleModelInfo(vmiSettleModelInfos.get(srcBillEntity), orgId);
			//无需取价的单据不处理
            if (!needFetchPrice(vmiSettleModelInfo, transferBill)) {
				continue;
			}
			// A bill whose purorg is not a loaded object is grouped under a null key, which
			// HashMap accepts, so all such bills are quoted together.
			Long purOrgID = transferBill.get("purorg") instanceof DynamicObject ? (Long) transferBill.getDynamicObject("purorg").getPkValue() : null;
			paramMap.computeIfAbsent(purOrgID, k -> new ArrayList<>()).add(transferBill);
		}

		// 报价并计算金额
		if (!paramMap.isEmpty()) {
			// The per-bill model only decided whether quoting was needed. The quote call itself
			// always gets a fresh model with quoting enabled.
			VMISettleModelInfo vmiSettleModelInfo = new VMISettleModelInfo();
			vmiSettleModelInfo.setIsQuotePrice(Boolean.TRUE);
			VMISettleRetryHelper.quoteAndCalAmount(paramMap, vmiSettleModelInfo);
		}

		Map<Long, Long> sourceIdMap = new HashMap<>(16);
		// Runs after quoting and reads the same loaded DynamicObjects that were handed to
		// quoteAndCalAmount. It also fills sourceIdMap as a side effect.
		Map<Long, Map<String, Object>> map = buildPushSettleBillParam(transferBills, sourceIdMap);
		// 校验并结算
		VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.MANUAL);
		settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);
		Map<String, String> param = new HashMap<>(16);
		// The settle date is the current time in epoch milliseconds, written as a decimal string.
		param.put("settledate", String.valueOf(new Date().getTime()));
		// Serialised as JSON keyed by entry id. Each value maps a field name from
		// getFieldList4Param to that entry's value.
		param.put("entryinfo", SerializationUtils.toJsonString(map));
		settleParam.setParam(param);
		return VMISettleService.vmiSettle(settleParam);
	}

	/**
	 * Flattens every entry of every bill into one map keyed by entry id and records entry id to
	 * bill id in sourceIdMap. A null value becomes 0L, even for the boolean fields ispresent and
	 * istax. A reference such as taxrateid becomes its primary key.
	 */
	private Map<Long, Map<String, Object>> buildPushSettleBillParam(DynamicObject[] transferBills, Map<Long, Long> sourceIdMap) {
		Map<Long, Map<String, Object>> param = new HashMap<>(16);
		List<String> fieldList = getFieldList4Param();
		for (DynamicObject transferBill : transferBills) {
			DynamicObjectCollection billEntry = transferBill.getDynamicObjectCollection("billentry");
			if (billEntry == null || billEntry.isEmpty()) {
				// A bill without entries adds nothing to either map, so the settle service never
				// sees it.
				continue;
			}
			Long billId = transferBill.getLong("id");
			for (DynamicObject row : billEntry) {
				Long billEntryId = row.getLong("id");
				sourceIdMap.put(billEntryId, billId);
				Map<String, Object> rowParam = new HashMap<>(16);
				for (String field : fieldList) {
					Object value = row.get(field);
					if (value == null) {
						value = 0L;
					} else if (value instanceof DynamicObject) {
						value = ((DynamicObject)value).getPkValue();
					}
					rowParam.put(field, value);
				}
				// 其他出库单赠品单价置为0
				String srcBillNumber = row.getString("srcbillentity");
				// The equals check alone already rules out blank or null values, so only entries
				// whose source entity is im_otheroutbill reach the gift check.
				if (StringUtils.isNotBlank(srcBillNumber) && "im_otheroutbill".equals(srcBillNumber)) {
					boolean isPresent = row.getBoolean("ispresent");
					if (isPresent) {
						// Zeroes the price on the loaded entry as well as in the parameter map, so
						// both stay consistent.
						row.set("price", BigDecimal.ZERO);
						row.set("priceandtax", BigDecimal.ZERO);
						rowParam.put("price", BigDecimal.ZERO);
						rowParam.put("priceandtax", BigDecimal.ZERO);
					}
				}
				param.put(billEntryId, rowParam);
			}
		}
		return param;
	}

	private List<String> getFieldList4Param() {
		// Returns a new mutable list on each call. This list fixes which entry fields are sent in
		// entryinfo.
		return new ArrayList<>(Arrays.asList("qty", "baseqty", "auxqty",
				"ispresent", "istax", "price", "taxrateid", "taxrate", "priceandtax", "amountandtax"));
	}

	/**
	 * Returns true only if the bill's model quotes prices and at least one non-gift entry has
	 * price or priceandtax null or zero. For example, an entry with price 10 and priceandtax 0
	 * needs a price, while a gift entry with both at 0 does not.
	 */
	private boolean needFetchPrice(VMISettleModelInfo vmiSettleModelInfo, DynamicObject transferBill) {
		// 模型未启用报价则不需要取价
		if (vmiSettleModelInfo == null || !vmiSettleModelInfo.getIsQuotePrice()) {
			return false;
		}
		// 非赠品分录存在价格为空或为0时需要取价
		DynamicObjectCollection entryEntity = transferBill.getDynamicObjectCollection("billentry");
		if (entryEntity == null || entryEntity.isEmpty()) {
			return false;
		}
		boolean needFetchPrice = false;
		for (DynamicObject row : entryEntity) {
			BigDecimal price = row.getBigDecimal("price");
			BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
			// compareTo treats 0 and 0.00 as equal, whereas equals would tell the scales apart.
			if (!row.getBoolean("ispresent") && (price == null || priceAndTax == null || price.compareTo(BigDecimal.ZERO) == 0 || priceAndTax.compareTo(BigDecimal.ZERO) == 0)) {
				needFetchPrice = true;
				break;
			}
		}
		return needFetchPrice;
	}

	private String getTransferBillQueryFields() {
		StringBuilder fields = new StringBuilder();
		// These are the base fields that settlement and pricing read from each bill and its
		// entries.
		fields.append("org,purorg,settlecurrency,billstatus,srcbillform,"
				+ "billentry.qty,billentry.baseqty,billentry.auxqty,billentry.srcbillentity,"
				+ "billentry.amountandtax,billentry.material,billentry.entryreqorg,billentry.entrysettleorg,"
				+ "billentry.ispresent,billentry.istax,billentry.taxrate,billentry.taxrateid,billentry.price,billentry.priceandtax");
		// Asks FetchPriceHelper for the quote condition fields of pm_transferbill. A successful
		// answer under key 0 lists header, entry and allresult field names, and those are added to
		// the selector so quoting has what it reads.
		Map<Long, Map<String, Object>> quoteResultFieldMap = FetchPriceHelper.fetchPriceConditonKey(new HashSet<>(), "pm_transferbill", false, new HashMap<>());
		if (quoteResultFieldMap != null && quoteResultFieldMap.get(Long.valueOf("0")) != null) {
			Map<String, Object> quoteKeyResult = quoteResultFieldMap.get(Long.valueOf("0"));
			if (!quoteKeyResult.isEmpty() && quoteKeyResult.get("success") instanceof Boolean && (boolean) quoteKeyResult.get("success")) {
				// 获取查询字段
				List<String> headFields = (List<String>) quoteKeyResult.get("header");
				List<String> entryFields = (List<String>) quoteKeyResult.get("entry");
				List<String> allResultFields = (List<String>) quoteKeyResult.get("allresult");
				addQuoteField4Selector(fields, headFields);
				addQuoteField4Selector(fields, entryFields);
				addQuoteField4Selector(fields, allResultFields);
			}
		}
		return fields.toString();
	}

	/**
	 * Appends each field after a comma. A null or empty list leaves the selector unchanged, and
	 * duplicate names are not removed.
	 */
	private void addQuoteField4Selector(StringBuilder fields, List<String> quoteFields) {
		if(quoteFields != null && quoteFields.size()>0) {
			quoteFields.forEach((f) -> {
				fields.append(",").append(f);
			});
		}
	}

	/**
	 * Selects bills by purorg.number and org.number when each is given, requires billstatus "C"
	 * and entry settlestatus and excutedstatus "A", and limits bookdate to the window.
	 */
	private List<Object> getTransferBillIds(Map<String, Object> param, Map<String, Date> dateRange) {
		String invOrgNumber = (String) param.get("invorg_no");
		String purOrgNumber = (String) param.get("purorg_no");
		List<QFilter> qFilters = new ArrayList<>(6);
		if (StringUtils.isNotBlank(purOrgNumber)) {
			qFilters.add(new QFilter("purorg.number", "=", purOrgNumber));
		}
		if (StringUtils.isNotBlank(invOrgNumber)) {
			qFilters.add(new QFilter("org.number", "=", invOrgNumber));
		}
		qFilters.add(new QFilter("billstatus", "=", "C"));
		qFilters.add(new QFilter("bookdate", "<=", dateRange.get("endDate")));
		qFilters.add(new QFilter("bookdate", ">=", dateRange.get("startDate")));
		qFilters.add(new QFilter("billentry.settlestatus", "=", "A"));
		qFilters.add(new QFilter("billentry.excutedstatus", "=", "A"));
		List<Object> transferBillIds = QueryServiceHelper.queryPrimaryKeys("pm_transferbill", qFilters.toArray(new QFilter[0]), null, -1);
		return transferBillIds;
	}

	/**
	 * basisday defaults to today. The look-back defaults to 7 days, and a value above 30 falls
	 * back to 7. For example, basisday D with 7 days gives a start of 00:00 on D minus 7 and an
	 * end at the end of D, which spans eight calendar days.
	 */
	private Map<String, Date> getDateRange(Map<String, Object> parm) {
		Map<String, Date> dateRange = new HashMap<>(2);
		Date basisday = TimeServiceHelper.today();
		Object basisdayObj = parm.get("basisday");
		if (basisdayObj != null) {
			try {
				basisday = sdf.parse(basisdayObj.toString());
			} catch (ParseException e) {
				// An unparsable basisday aborts the job with this exception instead of sending a
				// user message.
				throw new KDBizException(ResManager.loadKDString("解析日期错误。", "VMIAutoRetrySettleTask_10", "scmc-pm-vmi"));
			}
		}
		int beforeCurrnetDatas = 7;
		Object beforebasisdaysObj = parm.get("beforebasisdays");
		if (beforebasisdaysObj != null) {
			beforeCurrnetDatas = Integer.parseInt(beforebasisdaysObj.toString());
			if (beforeCurrnetDatas > 30)
				beforeCurrnetDatas = 7;
		}

		Date endOfDay = DateUtil.getEndOfDay(basisday);
		Calendar instance = Calendar.getInstance();
		instance.setTime(endOfDay);
		// Subtracts the days from the end of the basis day and then moves to the start of that
		// day, so the first day is covered in full.
		instance.add(Calendar.DAY_OF_MONTH, -beforeCurrnetDatas);
		Date startOfDay = DateUtil.getStartOfDay(instance.getTime());

		dateRange.put("startDate", startOfDay);
		dateRange.put("endDate", endOfDay);
		return dateRange;
	}

	private OperationResult retrySettle(HashSet<String> settleLotSet) {
		// No lots means no retry call and a null result, which execute reads as "nothing retried".
		if (settleLotSet == null || settleLotSet.isEmpty()) {
			return null;
		}
		return VMISettleRetryService.retrySettle(settleLotSet.toArray(new String[0]));
	}


	/**
	 * Adds the two branches together. For example, a retry of 3 bills with 2 successes plus a
	 * settle with 4 successes and 1 failure gives 8 bills, 6 successes and 2 failures.
	 */
	private void sendSettleResultToUser(OperationResult retryOpR, VMISettleResult vmiSettleResult) {
		if (retryOpR == null && vmiSettleResult == null) {
			return;
		}
		int billCount = 0;
		int successCount = 0;
		if (retryOpR != null) {
			billCount = retryOpR.getBillCount();
			List<Object> successPkIds = retryOpR.getSuccessPkIds();
			successCount = successPkIds.size();
		}
		if (vmiSettleResult != null) {
			int successSize = vmiSettleResult.getSuccessIds().size();
			int failSize = vmiSettleResult.getFailIds().size();
			billCount = billCount + successSize + failSize;
			successCount += successSize;
		}

		String msg = String.format(
				ResManager.loadKDString("VMI重试结算调度作业，重试%1$s单，成功%2$s单，失败%3$s单，如有失败请查看VMI结算记录结算详情。",
				"VMIAutoRetrySettleTask_9", "scmc-pm-vmi"),
				billCount, successCount, billCount - successCount);
		sendMsgToUser(msg, true);
	}

	/**
	 * The checks run in this order: the map is present, invorg_no is present and names an existing
	 * org, purorg_no (optional) names an existing org, and beforebasisdays (optional) is an
	 * integer from 0 to 30 inclusive. The first failure sends a failure message and returns false.
	 */
	private boolean checkEffectiveParam(Map<String, Object> parm) {
		if (parm == null || parm.isEmpty()) {
			sendMsgToUser(ResManager.loadKDString("VMI自动重试结算参数信息为空，无法进行VMI重试结算。", "VMIAutoRetrySettleTask_1", "scmc-pm-vmi"), false);
			return false;
		}
		String invOrgNumber = (String) parm.get("invorg_no");
		if (StringUtils.isBlank(invOrgNumber)) {
			sendMsgToUser(ResManager.loadKDString("VMI自动重试结算库存组织为空。", "VMIAutoRetrySettleTask_2", "scmc-pm-vmi"), false);
			return false;
		}
		DynamicObject invOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[] { new QFilter("number", "=", invOrgNumber) });
		if (invOrg == null) {
			sendMsgToUser(ResManager.loadKDString("VMI自动重试结算库存组织不存在。", "VMIAutoRetrySettleTask_3", "scmc-pm-vmi"), false);
			return false;
		}
		String purOrgNo = (String) parm.get("purorg_no");
		if (StringUtils.isNotBlank(purOrgNo)) {
			DynamicObject purOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[] { new QFilter("number", "=", purOrgNo) });
			if (purOrg == null) {
				sendMsgToUser(ResManager.loadKDString("VMI自动重试结算采购组织不存在。", "VMIAutoRetrySettleTask_4", "scmc-pm-vmi"), false);
				return false;
			}
		}
		Object beforebasisdaysObj = parm.get("beforebasisdays");
		try {
			// A missing look-back is accepted, and getDateRange then uses 7 days.
			if (beforebasisdaysObj == null)
				return true;
			int beforedays = Integer.parseInt(beforebasisdaysObj.toString());
			if (beforedays > 30 || beforedays < 0) {
				sendMsgToUser(ResManager.loadKDString("VMI自动重试结算的提前天数必录，且控制在0到30天之间。", "VMIAutoRetrySettleTask_5", "scmc-pm-vmi"), false);
				return false;
			}
		} catch (Exception e) {
			sendMsgToUser(ResManager.loadKDString("VMI自动重试结算的提前天数设置错误，请修改后再试。", "VMIAutoRetrySettleTask_6", "scmc-pm-vmi"), false);
			return false;
		}
		return true;

	}

	/**
	 * Selector for settlement records with short aliases for the purchase-in and inventory bill
	 * entity and id of each entry.
	 */
	protected String getQueryVMISRFieldKeys() {
		return "id,settlelotno," + "billentry.purinbillentity as purinbillentity,billentry.purinbillid as purinbillid,"
				+ "billentry.invbillentity as invbillentity ,billentry.invbillid as invbillid";
	}

	/**
	 * Returns a mutable list because execute adds the createtime bounds afterwards. Only failed
	 * records whose purchase-in and inventory bill ids are both non-zero are selected.
	 */
	protected List<QFilter> getVMIRetrySettleFilter(Map<String, Object> parm) {
		String invOrgNumber = (String) parm.get("invorg_no");
		String purOrgNumber = (String) parm.get("purorg_no");
		List<QFilter> qfilters = new ArrayList<>(16);
		if (StringUtils.isNotBlank(purOrgNumber)) {
			// The purchase org number is matched against the record's org field, and the inventory
			// org number against recorg.
			qfilters.add(new QFilter("org.number", "=", purOrgNumber));
		}
		if (StringUtils.isNotBlank(invOrgNumber)) {
			qfilters.add(new QFilter("recorg.number", "=", invOrgNumber));
		}

		qfilters.add(new QFilter("settleresult", "=", VMISettleResultEnum.SETTLEFAIL.getValue()));

		// 上下游单据id均不为0
		qfilters.add(new QFilter("billentry.purinbillid", "!=", 0L));
		qfilters.add(new QFilter("billentry.invbillid", "!=", 0L));

		return qfilters;
	}



	private void sendMsgToUser(String msg, boolean success) {
		// The only recipient is the user the job runs as. The title says success or failure
		// according to the flag.
		long currentUserId = UserServiceHelper.getCurrentUserId();
		List<Long> userIDS = new ArrayList<>(5);
		userIDS.add(Long.valueOf(currentUserId));
		String sucStr = success ? ResManager.loadKDString("自动重试结算任务成功。", "VMIAutoRetrySettleTask_7", "scmc-pm-vmi") : ResManager.loadKDString("自动重试结算任务失败。", "VMIAutoRetrySettleTask_8", "scmc-pm-vmi");
		MessageInfo msgInfo = new MessageInfo();
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		msgInfo.setUserIds(userIDS);
		msgInfo.setTitle(sucStr);
		msgInfo.setContent(msg);

		MessageCenterServiceHelper.sendMessage(msgInfo);
	}

	/**
	 * Holds an inventory and a purchase-in entity name with lists of bill ids. The setters ignore
	 * blank names, so a name already set is kept.
	 */
	static class VirtualBillMapping {
		String invEntity;
		String purinEntity;
		List<Long> invBillIds;
		List<Long> purInBillIds;

		public String getInvEntity() {
			return invEntity;
		}

		public void setInvEntity(String invEntity) {
			if (StringUtils.isBlank(invEntity)) {
				return;
			}
			this.invEntity = invEntity;
		}

		public String getPurinEntity() {
			return purinEntity;
		}

		public void setPurinEntity(String purinEntity) {
			if (StringUtils.isBlank(purinEntity)) {
				return;
			}
			this.purinEntity = purinEntity;
		}

		public void addInvBillId(Long invBillId) {
			// The list is created on the first add, so the getters return null until an id has
			// been added.
			if (invBillIds == null) {
				invBillIds = new ArrayList<>(5);
			}
			invBillIds.add(invBillId);
		}

		public void addPurInBillId(Long purInBillId) {
			if (purInBillIds == null) {
				purInBillIds = new ArrayList<>(5);
			}
			purInBillIds.add(purInBillId);
		}

		public List<Long> getInvBillIds() {
			return invBillIds;
		}

		public List<Long> getPurInBillIds() {
			return purInBillIds;
		}

	}
}
