/*
 * Runs a scheduled VMI cycle settlement over pm_transferbill documents and reports each outcome to
 * one user through the message center. checkParam first copies the task parameters into instance
 * fields: batch size, price-only flag, recipient, and bill and entry id lists. Every later step
 * reads those fields. Explicit entry ids are settled in one call. Otherwise, bill ids or a filter
 * built from organization, supplier and material ranges, statuses and a creation-date window
 * select bills, which are split into batches. Each batch becomes an entry-id-to-bill-id map passed
 * to VMISettleService, and a failed batch sends a failure message and stops the run.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.factory.VMISettleFactory;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * @Title: VMICycleSettleTask
 * @Description: VMI 周期结算
 */
public class VMICycleSettleTask extends AbstractTask {
	private Log log = LogFactory.getLog(VMICycleSettleTask.class);

	/**
	 * 物权转移单每批次的数量
	 */
	private int batchBillSize = 100;

	/**
	 * 是否只结算已设置价格的分录行
	 */
	private boolean settleHasPrice = false;

	/**
	 * 物权转移单的id
	 */
	private List<Long> transferbillids;

	/**
	 * 分录id
	 */
	private List<Long> transferbillentryids;

	/**
	 * 消息接收用户id
	 */
	private Long userId;

	/**
	 * Used for the optional basisday parameter in getTransferBillFilter. A value not in
	 * year-month-day form makes parse throw, and that is turned into a KDBizException.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * Nothing runs when checkParam returns false, because it has already messaged the user. When
	 * only entry ids are given, getTransferBillFilter returns an empty list, so the condition path
	 * returns at once. When both bill ids and entry ids are given, both paths run.
	 */
	@Override
	public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
		log.info("VMI周期结算参数信息" + parm);
		if (checkParam(parm)) {
			// Only the exact string "true" turns this on. A Boolean true stored in the map does
			// not equal the string, so it leaves the flag off.
			boolean isUpdateOpUser = "true".equals(parm.get("updateOpUser")) ? true : false;
			if (transferbillentryids != null && !transferbillentryids.isEmpty()) {
				settleByEntryId(isUpdateOpUser);
			}
			List<QFilter> qFilters = getTransferBillFilter(parm);
			settleByConditionOrId(qFilters, context, isUpdateOpUser);
		}
	}

	/**
	 * 根据分录ID进行结算
	 */
	private void settleByEntryId(boolean isUpdateOpUser) {
		if (!CommonUtils.isNull(transferbillentryids)) {
			// Entries are looked up by their own ids, and each row also carries its bill id, so
			// one call can span several bills.
			try (DataSet transferBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", "id,billentry.id",
					new QFilter[]{new QFilter("billentry.id", "in", transferbillentryids)}, "id")) {


				// 取对应的物权转移单id和分录id,分录id作为结算的id
				Map<Long, Long> sourceIdMap = getSettleId(transferBillDataSet);
				log.info("周期结算 分录ID结算的待结算分录为 ：" + sourceIdMap);
				log.info("周期结算 分录ID结算的待结算分录行为 ：" + sourceIdMap.size());
				// An empty map means none of the given entry ids matched, so no settlement call or
				// message follows.
				if (sourceIdMap.isEmpty()) {
					return;
				}
				// One settle call covers all given entries, regardless of batchBillSize. The
				// success or failure message is sent inside settle.
				boolean isSuccess = settle(sourceIdMap,isUpdateOpUser);
				// 未结算成功
				if (!isSuccess) {
					return;
				}
			}
		}
	}

	/**
	 * 参数检查
	 */
	private boolean checkParam(Map<String, Object> parm) {

		// 参数检查
		if (parm == null) {
			sendMsgToUser(ResManager.loadKDString("VMI周期结算参数信息为空，无法进行VMI结算。", "VMICycleSettleTask_0",
					"scmc-pm-vmi", new Object[0]), false);
			return false;
		}
		// 每批次结算的数量
		Object batchCount = parm.get("batchcount");
		// Values above 500 are capped at 500, values from 1 to 500 are used as given, and zero or
		// negatives keep the default of 100. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if (batchCount != null && StringUtils.isNotBlank(batchCount.toString())) {
			Integer batchCountValue = Integer.valueOf(batchCount.toString());
			if (batchCountValue > 500) {
				this.batchBillSize = 500;
			} else if (batchCountValue > 0 && batchCountValue <= 500) {
				this.batchBillSize = batchCountValue;
			}
		}
		// 是否只结算有价格的分录行
		Object settleHasPriceObj = parm.get("settlehasprice");
		if (settleHasPriceObj != null && StringUtils.isNotBlank(settleHasPriceObj.toString())) {
			// Any text other than "true", ignoring case, parses to false.
			settleHasPrice = Boolean.parseBoolean(settleHasPriceObj.toString());
		}
		// 消息接收用户
		Object recUserIdObj = parm.get("recuserid");
		if (recUserIdObj != null && StringUtils.isNotBlank(recUserIdObj.toString())) {
			// When absent this stays null, and sendMsgToUser then falls back to the current user.
			userId = Long.parseLong(recUserIdObj.toString());
		}
		String transferbillidsStr = (String) parm.get("transferbillids");
		if (StringUtils.isNotBlank(transferbillidsStr)) {
			// Both id lists arrive as JSON array strings. A blank value leaves the field null.
			transferbillids = (List<Long>) SerializationUtils.fromJsonString(transferbillidsStr, List.class);
		}
		String transferbillentryidsStr = (String) parm.get("transferbillentryids");
		if (StringUtils.isNotBlank(transferbillentryidsStr)) {
			transferbillentryids = (List<Long>) SerializationUtils.fromJsonString(transferbillentryidsStr, List.class);
		}

		// The organization is required only when neither id list is given, because only then does
		// getTransferBillFilter filter on org.number.
		if ((transferbillids == null || transferbillids.isEmpty())
				&& (transferbillentryids == null || transferbillentryids.isEmpty())) {
			// 库存组织为空
			String invOrgNumber = (String) parm.get("invorg_no");
			if (StringUtils.isBlank(invOrgNumber)) {
				sendMsgToUser(ResManager.loadKDString("VMI周期结算库存组织为空。", "VMICycleSettleTask_1", "scmc-pm-vmi", new Object[0]),
						false);
				return false;
			}
			// Only existence is checked here. The filter later matches on the number string again
			// rather than on this object.
			DynamicObject invOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					new QFilter[]{new QFilter("number", "=", invOrgNumber)});
			if (CommonUtils.isNull(invOrg)) {
				sendMsgToUser(ResManager.loadKDString("VMI周期结算库存组织不存在。", "VMICycleSettleTask_2", "scmc-pm-vmi", new Object[0]),
						false);
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据条件进行结算
	 */
	protected void settleByConditionOrId(List<QFilter> qfilters, RequestContext context, boolean isUpdateOpUser) {
		// An empty list is what getTransferBillFilter returns for entry-id runs, so this is their
		// normal exit.
		if (qfilters == null || qfilters.size() == 0) {
			return;
		}
		List<Set<Long>> allNeedSettleBillIdList;
		// Only ids are read here. Filters on billentry fields can return one row per matching
		// entry, and getAllNeedSettleBillIdList collapses those rows into sets.
		try (DataSet transferBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", "id", qfilters.toArray(new QFilter[qfilters.size()]),
				"id")) {
			// 按照每批次结算的数量进行分割
			allNeedSettleBillIdList = getAllNeedSettleBillIdList(transferBillDataSet);
		}
		if (CommonUtils.isNull(allNeedSettleBillIdList)) {
			log.info("VMI周期结算中没有符合周期结算的物权转移单。");
			return;
		}
		for (Set<Long> billIds : allNeedSettleBillIdList) {
			if (billIds == null || billIds.isEmpty()) {
				continue;
			}
			// 取批次的分录
			List<QFilter> containsIdFilter = new ArrayList<>();
			containsIdFilter.add(new QFilter("id", "in", billIds));
			Map<Long, Long> sourceIdMap;
			// This query filters only by bill id. Every entry of each selected bill therefore goes
			// into the map, not only the entries that matched the earlier conditions.
			try (DataSet idAndEntryIdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill", "id,billentry.id",
					containsIdFilter.toArray(new QFilter[containsIdFilter.size()]), null)) {

				// 取对应的物权转移单id和分录id,分录id作为结算的id
				sourceIdMap = getSettleId(idAndEntryIdDataSet);
			}
			// 未取到分录id，跳过
			if (CommonUtils.isNull(sourceIdMap)) {
				continue;
			}
			log.info("周期结算 待结算分录为 ：" + sourceIdMap);
			log.info("周期结算 待结算分录行为 ：" + sourceIdMap.size());
			boolean isSuccess = settle(sourceIdMap,isUpdateOpUser);
			// 未结算成功
			if (!isSuccess) {
				// A failed batch ends the whole run, so later batches are not attempted. Batches
				// already settled stay settled.
				return;
			}
		}
	}

	/**
	 * 调用接口进行结算逻辑
	 *
	 * @param sourceIdMap
	 */
	private boolean settle(Map<Long, Long> sourceIdMap, boolean isUpdateOpUser) {
		VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.CYCLE);
		settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);
		VMISettleService settleService = VMISettleFactory.getInstance(settleParam.getSettleType());
		//设置赋值是否更新操作人
		if (isUpdateOpUser) {
			// The flag is passed on as the string "true" in a one-entry map. When it is off, no
			// param map is set.
			Map<String, String> param = new HashMap<>(1);
			param.put("updateOpUser", "true");
			settleParam.setParam(param);
		}


		// The factory result is only checked for null. The settlement itself goes through the
		// static VMISettleService.vmiSettle with the same param, and a missing service ends the
		// task with a KDBizException.
		if (null == settleService) {
			throw new KDBizException(ResManager.loadKDString("结算失败，未找到对应的结算类型。",
					"VMICycleSettleTask_8", "scmc-pm-vmi", new Object[0]));
		}
		VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
		// A null result counts as failure without any message to the user. An unsuccessful result
		// sends the failure message first.
		if (vmiSettleResult == null) {
			return false;
		}
		if (!vmiSettleResult.isSuccess()) {
			// 发送消息，提示结算失败,进行跳出
			settleFail(sourceIdMap);
			return false;
		} else {
			// 发送结算成功消息，并输出结算单据号
			settleSuccess(vmiSettleResult);
		}
		return true;
	}

	/**
	 * 如果使用分录id进行结算，需取对应的物权转移单id和分录id
	 *
	 * @param idAndEntryIdDataSet
	 */
	private Map<Long, Long> getSettleId(DataSet idAndEntryIdDataSet) {
		// key为分录id，value为物权转移单id
		// 取分录作为结算的id
		Map<Long, Long> sourceIdMap = new HashMap<>(10);
		// Example: rows (bill 1, entry 11), (bill 1, entry 12) and (bill 2, entry 21) give {11→1,
		// 12→1, 21→2}, which is three entries over two bills. A repeated entry id overwrites its
		// own key.
		if(idAndEntryIdDataSet == null){
			return sourceIdMap;
		}
		// 取对应的物权转移单id和分录id
		for (Row row : idAndEntryIdDataSet) {
			// 单据id
			Long billID = (Long) row.get("id");
			// 取分录行id
			Long billEntryID = (Long) row.get("billentry.id");
			sourceIdMap.put(billEntryID, billID);
		}
		return sourceIdMap;
	}


	/**
	 * 结算成功发送提示
	 *
	 * @param vmiSettleResult
	 */
	private void settleSuccess(VMISettleResult vmiSettleResult) {

		// This rechecks the flag that settle has already tested before calling here.
		boolean success = vmiSettleResult.isSuccess();
		// 结算成功后发送提示
		if (success) {

			List<Object> successList = vmiSettleResult.getSettleSuccessRecordIds();
			// A success with no record ids sends no message.
			if (CommonUtils.isNull(successList)) {
				return;
			}
			QFilter recordIDFilter = new QFilter("id", "in", successList);
			DynamicObjectCollection recordBills = QueryServiceHelper.query("pm_vmisettlerecord", "billno",
					new QFilter[]{recordIDFilter});
			Set<String> successRecordNos = new HashSet<>(16);
			for (DynamicObject record : recordBills) {
				successRecordNos.add(record.getString("billno"));
			}
			// 给指定用户发送消息
			sendMsgToUser(String.format(
					ResManager.loadKDString("物权转移单结算成功，结算记录为“%1$s”。", "VMICycleSettleTask_4", "scmc-pm-vmi", new Object[0]),
					successRecordNos), true);

		}

	}


	/**
	 * 结算失败发送提示
	 *
	 * @param sourceIdMap
	 */
	private void settleFail(Map<Long, Long> sourceIdMap) {

		Set<String> settleFailBillNo = new HashSet<>(16);
		// Bill ids come from the map values, so a bill with several entries is named once. The
		// message lists bills, not entries.
		DynamicObjectCollection settleFailBill = QueryServiceHelper.query("pm_transferbill", "billno", new QFilter[]{
				new QFilter("id", "in", sourceIdMap.values())
		});

		if (CommonUtils.isNull(settleFailBill)) {
			return;
		}

		// 组装没能结算成功的物权转移单单据号
		for (DynamicObject bill : settleFailBill) {
			settleFailBillNo.add(bill.getString("billno"));
		}
		// 给指定用户发送消息
		sendMsgToUser(String.format(
				ResManager.loadKDString("物权转移单“%s”结算失败。", "VMICycleSettleTask_5", "scmc-pm-vmi", new Object[0]),
				settleFailBillNo), false);
	}


	/**
	 * 获取所有需要结算的物权转移单id
	 * 按照设置的条件，获取所有需要结算的id
	 */
	private List<Set<Long>> getAllNeedSettleBillIdList(DataSet transferBillDataSet) {
		List<Set<Long>> allBillIdList = new ArrayList<>(10);
		// 每次要取的物权转移单的ID，分n次获取,防止一次取太多，占满内存
		Set<Long> oneBatchBillIds = new HashSet<>(10);
		// Example: with batchBillSize 100 and 250 distinct ids, the batches hold 100, 100 and 50
		// ids. Repeated rows for the same id do not grow a set, so batches are closed by distinct
		// ids.
		for (Row row : transferBillDataSet) {
			// 单据id
			Long billID = row.getLong("id");
			oneBatchBillIds.add(billID);
			if (oneBatchBillIds.size() >= batchBillSize) {
				allBillIdList.add(oneBatchBillIds);
				oneBatchBillIds = new HashSet<>(10);
			}
		}
		// This adds the last partial batch. With no rows the list stays empty, and the caller
		// treats that as nothing to settle.
		if (oneBatchBillIds.size() > 0) {
			allBillIdList.add(oneBatchBillIds);
		}
		return allBillIdList;

	}


	/**
	 * 获取物权转移单的过滤条件 手动进行结算时，可按照结算条件进行设置
	 */
	protected List<QFilter> getTransferBillFilter(Map<String, Object> parm) {
		List<QFilter> qfilters = new ArrayList<>(16);

		// Explicit bill ids replace every other condition, so no organization, status, price or
		// date filter is added.
		if ((!CommonUtils.isNull(transferbillids))) {
			qfilters.add(new QFilter("id", "in", transferbillids));
			return qfilters;
		}
		// Reached only when bill ids are absent, so this returns the empty list for entry-id runs.
		if (!CommonUtils.isNull(transferbillids) || !CommonUtils.isNull(transferbillentryids)) {
			return qfilters;
		}


		// VMI库存组织
		String invOrgNumber = (String) parm.get("invorg_no");
		String purOrgNumber = (String) parm.get("purorg_no");
		// 供应商起始
		String supNoFrom = (String) parm.get("supplier_no_from");
		// 供应商结束
		String supNoTo = (String) parm.get("supplier_no_to");
		// 物料起始
		String matNoFrom = (String) parm.get("material_no_from");
		// 物料结束
		String matNoTo = (String) parm.get("material_no_to");

		// 设置 VMI库存组织
		qfilters.add(new QFilter("org.number", "=", invOrgNumber));
		// 设置采购组织
		if (StringUtils.isNotBlank(purOrgNumber)) {
			qfilters.add(new QFilter("purorg.number", "=", purOrgNumber));
		}
		// 供应商
		if (StringUtils.isNotBlank(supNoFrom)) {
			qfilters.add(new QFilter("billentry.supplier.number", ">=", supNoFrom));
		}
		if (StringUtils.isNotBlank(supNoTo)) {
			qfilters.add(new QFilter("billentry.supplier.number", "<=", supNoTo));

		}
		// 物料
		if (StringUtils.isNotBlank(matNoFrom)) {
			qfilters.add(new QFilter("billentry.material.masterid.number", ">=", matNoFrom));
		}
		if (StringUtils.isNotBlank(matNoTo)) {
			qfilters.add(new QFilter("billentry.material.masterid.number", "<=", matNoTo));
		}
		//周期结算
		qfilters.add(new QFilter("billentry.settlestatus", "!=", "C"));
		qfilters.add(new QFilter("billstatus", "=", "C"));
		//未订转
		qfilters.add(new QFilter("billentry.excutedstatus", "!=", "B"));
		// With the flag on, a matching entry needs both price and priceandtax to be non-zero.
		if (settleHasPrice) {
			qfilters.add(new QFilter("billentry.price", "!=", BigDecimal.ZERO));
			qfilters.add(new QFilter("billentry.priceandtax", "!=", BigDecimal.ZERO));

		}
		//创建日期范围
		Date basisday = TimeServiceHelper.today();
		Object basisdayObj = parm.get("basisday");
		if (basisdayObj != null) {
			try {
				basisday = sdf.parse(basisdayObj.toString());
			} catch (ParseException e) {
				throw new KDBizException(ResManager.loadKDString("解析日期错误。",
						"VMICycleSettleTask_9", "scmc-pm-vmi", new Object[0]));
			}
		}
		int beforeCurrnetDatas = 7;
		Object beforebasisdaysObj = parm.get("beforebasisdays");
		if (beforebasisdaysObj != null) {
			// Values outside 0 to 30 fall back to 7. A non-numeric value throws
			// NumberFormatException.
			beforeCurrnetDatas = Integer.parseInt(beforebasisdaysObj.toString());
			//防止设置过大的值，默认设置为7 一周
			if (beforeCurrnetDatas > 30 || beforeCurrnetDatas < 0) {
				beforeCurrnetDatas = 7;
			}
		}
		Date endOfDay = DateUtil.getEndOfDay(basisday);
		QFilter endOfDataFilter = new QFilter("createtime", "<=", endOfDay);
		qfilters.add(endOfDataFilter);

		// 减去beforeCurrnetDatas天
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(endOfDay);
		// Example: for basisday D and 7 days, the window runs from the start of D minus 7 days to
		// the end of D, which is eight calendar days. With 0, only day D is covered.
		calendar.add(java.util.Calendar.DATE, -beforeCurrnetDatas);
		// 减去天数之后的日期
		Date startOfDay = DateUtil.getStartOfDay(calendar.getTime());
		// 当前日期减去beforeCurrnetDatas天的日期的范围
		QFilter startOfDataFilter = new QFilter("createtime", ">=", startOfDay);
		qfilters.add(startOfDataFilter);
		return qfilters;
	}

	/**
	 * 发送消息接口
	 *
	 * @param msg
	 * @param success
	 */
	private void sendMsgToUser(String msg, boolean success) {
		List<Long> userIDS = new ArrayList<>(5);
		//发送消息用户为空时，给当前操作用户发送。
		if (userId == null) {
			// The fallback is stored in the field, so later messages in the same run go to the
			// same user without another lookup.
			userId = UserServiceHelper.getCurrentUserId();
		}
		userIDS.add(userId);
		String sucStr = success ? ResManager.loadKDString("周期结算任务已完成。", "VMICycleSettleTask_6", "scmc-pm-vmi", new Object[0])
				: ResManager.loadKDString("周期结算任务失败。", "VMICycleSettleTask_7", "scmc-pm-vmi", new Object[0]);
		MessageInfo msgInfo = new MessageInfo();
		// Sent on the message center channel with the transfer bill entity as context. The title
		// is its display name followed by a completed or failed phrase.
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		msgInfo.setUserIds(userIDS);
		MainEntityType transferBill = MetadataServiceHelper.getDataEntityType("pm_transferbill");
		LocaleString disPlayName = transferBill.getDisplayName();
		msgInfo.setEntityNumber(transferBill.getName());
		msgInfo.setTitle(disPlayName.toString() + sucStr);
		msgInfo.setContent(msg);
		MessageCenterServiceHelper.sendMessage(msgInfo);
	}


	@Override
	public boolean isSupportReSchedule() {
		// Tells the scheduler that this task supports rescheduling.
		return true;
	}
}
