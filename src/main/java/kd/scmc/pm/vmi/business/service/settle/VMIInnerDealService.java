/*
 * Settles VMI ownership-transfer bills ("pm_transferbill") as internal deals. The forward path
 * first checks that every source entity has a settle model and drops bills whose non-gift entries
 * lack price data. It then pushes the remaining bills to purchase inbound bills with the chosen
 * model's rule, submits and audits those bills, and marks each settle record by the inbound bills'
 * status. Each run uses a fresh instance whose fields carry state between the steps: the
 * entry-to-bill id map, the settle records keyed by transfer bill id, and the set of inbound bill
 * ids, which each step narrows for the next. Results are saved as settle records and a settle log,
 * and returned as a VMISettleResult built from the records. Reversal groups records by settle lot
 * number, unaudits and deletes each lot's inbound bills, and deletes the records of lots that
 * succeed; retry and return only report an error per lot.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.BotpHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMIRecordPurInInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * VMI结算-内部交易。
 * 正向结算：按结算模型的转换规则下推生成采购入库单，并进行提交、审核。
 * 反结算：按结算批号对生成的采购入库单反审核、删除，并删除结算记录。
 * 结算失败重试：暂不支持。
 * 结算退回：暂不支持。
 */
public class VMIInnerDealService {
	/**
	 * 结算单据集合
	 */
	List<DynamicObject> settleBills;
	/**
	 * Supplies the settle type that selects the quantity adjustment in beforeDoSettle, and the
	 * param map whose "entryinfo" JSON drives manual settlement and which is handed to the push.
	 */
	VMISettleParam settleParam;
	/**
	 * Built at the start of settle, tagged with error text along the way and saved at the end;
	 * doSettle also saves it early when the model check fails.
	 */
	private VMISettleLogInfo settleLogInfo;
	/**
	 * Starts empty so doSettle's early failure paths can fill it; settle then replaces it with
	 * whatever doSettle returns.
	 */
	private VMISettleResult result = new VMISettleResult();

	private static String ENTITY_MATERIALREQOUTBILL = "im_materialreqoutbill";
	/**
	 * Entity key of the purchase inbound bill, used for push, load, query, submit, audit, unaudit
	 * and delete.
	 */
	private static String ENTITY_PURINBILL = "im_purinbill";

	/**
	 * Maps transfer entry id to transfer bill id, so a bill id repeats once per entry and removing
	 * a bill drops all its entries. Later steps read the values as the bills still in play, so a
	 * bill removed by the price filter is never pushed or touched by failure marking that walks
	 * these values.
	 */
	private Map<Long, Long> transferEntryIdAndBillIdMap;
	/**
	 * 物移单的id与VMISettleRecordInfo信息，将物移单的信息加入到settleRecordInfo中
	 */
	private Map<Long, VMISettleRecordInfo> settleRecordInfoMap;
	//采购入库单id
	HashSet<Object> purInBillIds = new HashSet<>(8);
	/**
	 * Replaced in doPurInBillOperate with the loaded inbound bills (id and billno only) and passed
	 * with submit and audit failures to OperateHelper.handleFailInfo.
	 */
	List<DynamicObject> purInBillList = new ArrayList<>(8);

	/**
	 * Price checks use compareTo against this value, so a zero with any scale, such as 0.00, also
	 * counts as zero.
	 */
	private final static BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * key - 结算批号
	 * value - 结算记录ID
	 */
	private Map<String, List<Long>> innerDealRecordIds;

	private static final Log log = LogFactory.getLog(VMIInnerDealService.class);

	/**
	 * Forward-settle constructor; every step reads the list and param, and beforeDoSettle may
	 * rewrite the entries in place.
	 */
	public VMIInnerDealService(List<DynamicObject> settleBills, VMISettleParam settleParam) {
		this.settleBills = settleBills;
		this.settleParam = settleParam;
	}
	/**
	 * Reverse-only constructor: settleParam and the forward maps stay null, so only the reverse
	 * path may run on such an instance.
	 */
	private VMIInnerDealService(Map<String, List<Long>> innerDealRecordIds) {
		this.innerDealRecordIds = innerDealRecordIds;
	}

	/**
	 * A new instance per call keeps the mutable fields of one run from carrying over into another.
	 */
	public static VMISettleResult innerDealSettle(List<DynamicObject> settleBills,VMISettleParam settleParam){
		VMIInnerDealService service = new VMIInnerDealService(settleBills,settleParam);
		return service.VMISettle();
	}
	/**
	 * Runs beforeDoSettle first so that in manual mode the price filter sees the prices and
	 * quantities passed in entryinfo rather than those loaded with the bill.
	 */
	private VMISettleResult VMISettle(){
		VMISettleTypeEnum settleType = settleParam.getSettleType();
		this.settleBills = beforeDoSettle(this.settleBills, settleType);
		return this.settle(settleBills,settleParam);
	}
	/**
	 * Wraps doSettle with the settle log: the log is built from the param and the bills, marked
	 * failed or successful from doSettle's result, then saved.
	 */
	private VMISettleResult settle(List<DynamicObject> settleBills,VMISettleParam settleParam){
		/** 构建结算日志：
		 * 1、将传递的结算参数中的结算类型信息，构建到日志信息中。
		 * 2、将结算单据的信息，构建到日志信息中。
		 */
		this.settleLogInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
		VMISettleLogHelper.addTransferBillInfo(this.settleLogInfo,settleBills.toArray(new DynamicObject[0]));

		//获取结算模型，key为源单实体
		Map<String, List<VMISettleModelInfo>> settleModelInfoMap =  getSettleModelFromSettleBills(settleBills);
		log.info("vmiSettle方法 获取的结算模型的信息为："+settleModelInfoMap);	
		//按单据类型、库存组织进行分组
		Map<String, Map<Long, List<DynamicObject>>> groupBySrcBillEntity = groupBySrcEntity(settleBills);
		// 对业务单据进行结算
		this.result = this.doSettle(settleModelInfoMap,groupBySrcBillEntity,settleParam);

		// On failure the map of transfer bill number to message is added as text, so the log shows
		// which bills failed and why.
		if (!this.result.isSuccess()) {
			this.settleLogInfo.addSettleLogTag(this.result.getSettleFailBillNoAndMsgs().toString());
			this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
		}else{
			this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
		}
		//保存日志信息
		VMISettleLogHelper.save(Collections.singletonList(this.settleLogInfo));

		return this.result;
	}
	/**
	 * Returns early with a model error before any record exists; past that check every path saves
	 * the settle records, and the main path rebuilds the returned result from those records.
	 */
	private VMISettleResult doSettle(Map<String, List<VMISettleModelInfo>> settleModelInfoMap,
									 Map<String, Map<Long, List<DynamicObject>>> groupBySrcBillEntity,VMISettleParam settleParam){
		/**
		 * 1、检测vmi结算模型是否正确，不正确直接返回。
		 * 2、构建物移单分录Id与单据Id的映射。
		 * 3、构建物移单的结算记录信息。
		 * 4、按结算模型的转换规则将物移单下推生成采购入库单。
		 */
		String checkSettleModelErrMsg = this.checkSettleModel(groupBySrcBillEntity,settleModelInfoMap);
		//检测结算模型是否配置，且源单实体都能匹配到结算模型。
		if (!CommonUtils.isNull(checkSettleModelErrMsg)) {
			// No settle records are written on this path, because the maps they need are built
			// only after the check passes.
			this.settleLogInfo.addSettleLogTag(checkSettleModelErrMsg);
			VMISettleLogHelper.save(Collections.singletonList(this.settleLogInfo));
			this.result.setSuccess(false);
			this.result.setMessage(checkSettleModelErrMsg);
			return this.result;
		}

		//物移单的billentryid与billid关联关系。
		this.transferEntryIdAndBillIdMap =(getSettleTransferEntryIdAndBillIdMap(settleBills));
		//构建结算记录信息  transferBillId - VMISettleRecordInfo
		this.settleRecordInfoMap = VMISettleRecordHelper.buildTransferBillInfo4Record(settleBills,settleParam);

		// Stays null when there are no models, which sends control to the configuration-error
		// branch.
		VMISettleModelInfo vmiSettleModelInfo = null;

		if (settleModelInfoMap != null && !settleModelInfoMap.isEmpty()){
			List<VMISettleModelInfo> settleModelInfoList = new ArrayList<>();
			//VMISettleModelInfo集合类型
			settleModelInfoMap.values().forEach(s -> settleModelInfoList.addAll(s));
			// All models of all source entities are pooled and a single one is picked, so one
			// conversion rule serves the whole batch even when bills come from different source
			// entities.
			vmiSettleModelInfo = VMISettleModelHelper.getSuitVMISettleModelInfo(settleModelInfoList,0L);
		}

		String toPurInBillRuleID;
		// 下游单据由结算模型决定
		if (vmiSettleModelInfo != null && !StringUtils.isEmpty(vmiSettleModelInfo.getToPurInBillRuleID())){			//采购入库
			toPurInBillRuleID = vmiSettleModelInfo.getToPurInBillRuleID();
			String msg;
			// The steps must run in this order: the filter narrows the entry map, the push fills
			// purInBillIds, addRecordInfo links inbound rows to record entries, the operations
			// change bill status, and updateRecordInfo reads that status. Any exception marks
			// every bill still in the entry map as failed, and the finally block saves the records
			// either way.
			try {
				filterHasQtyAndAmountInfo(settleBills);
				//下推生成采购入库单并且保存。
				generatePurInBill(toPurInBillRuleID, settleParam.getParam());
				//构建采购入库单的信息。  将采购入库单的信息，放入到对应的 物移单的分录里面。
				addRecordInfo();
				//对采购入库单进行提交、审核。
				doPurInBillOperate();
				/**
				 * 更新结算记录单信息：
				 * 所有分录对应的采购入库单都为已审核时，结算记录为结算成功。
				 */
				updateRecordInfo();
			}catch(Exception e){
				// The message carries the exception's stack frames rather than its own text.
				msg = String.format(ResManager.loadKDString("内部交易结算出错： %1$s。", "VMIInnerDealService_12", "scmc-pm-vmi", new Object[0]),Arrays.toString(e.getStackTrace()));
				log.error(msg);
				//exceptionInfo
				VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, this.transferEntryIdAndBillIdMap.values(), msg, VMISettleResultEnum.SETTLEFAIL);
			}finally{
				VMISettleRecordHelper.saveVMIRecord(this.settleRecordInfoMap,true);
			}
			// Each bill's outcome is read back from its record as saved, so only records that
			// reached the success result count as settled.
			return this.buildSettleResult(this.settleRecordInfoMap);
		} else {
			// Reached when no suitable model is found or the model has no inbound rule; every bill
			// is marked failed and the records are saved before returning.
			String errorMsg = ResManager.loadKDString("VMI结算模型配置错误，请调整后再进行结算。", "VMIInnerDealService_0", "scmc-pm-vmi", new Object[0]);
			log.error("内部交易 " + errorMsg);
			VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, this.transferEntryIdAndBillIdMap.values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
			VMISettleRecordHelper.saveVMIRecord(this.settleRecordInfoMap,true);
			this.settleLogInfo.addSettleLogTag(errorMsg);
			this.result.setSuccess(false);
			this.result.setMessage(errorMsg);
			return this.result;
		}

	}
	/**
	 * Works on a copy of the list, so the caller's settleBills keeps every bill; the exclusion
	 * reaches later steps only through the entry map. Example: bill 100 has entries 1 and 2, and
	 * entry 2 is a non-gift line with price 0; bill 100 is listed once, entries 1 and 2 both leave
	 * the map, and its record is marked failed with the missing-price message.
	 */
	private void filterHasQtyAndAmountInfo(List<DynamicObject> settleBills){
		if(CommonUtils.isNull(settleBills)||CommonUtils.isNull(this.transferEntryIdAndBillIdMap)){
			return;
		}
		Iterator<DynamicObject> iterator = new ArrayList<>(settleBills).iterator();
		List<Long> hasNoAmountInfoBillIdList = new ArrayList<>();
		while (iterator.hasNext()) {
			DynamicObject bill = iterator.next();
			Long billId = (Long) bill.getPkValue();
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (int i = 0; i < billEntrys.size(); i++) {
				DynamicObject entry = billEntrys.get(i);
				BigDecimal price = entry.getBigDecimal("price");//单价
				BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");//含税单价
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");//含税金额
				//是否赠品
				boolean isPresent = entry.getBoolean("ispresent");
				//非赠品分录判断价格、金额是否有为空或者等0的情况
				if (!isPresent && (price == null || priceAndTax == null || amountAndTax == null
						|| price.compareTo(ZERO) == 0 || priceAndTax.compareTo(ZERO) == 0 || amountAndTax.compareTo(ZERO) == 0)) {
					//记录缺少价格信息的物移单
					hasNoAmountInfoBillIdList.add(billId);
					iterator.remove();
					// Stopping at the first bad entry keeps a bill listed only once, however many
					// of its entries lack prices.
					break;
				}
			}
		}
		if (hasNoAmountInfoBillIdList.isEmpty()) {
			return;
		}
		// removeAll on the HashMap values view deletes every mapping whose value is one of these
		// bill ids, taking all entries of each bill out of the map.
		this.transferEntryIdAndBillIdMap.values().removeAll(hasNoAmountInfoBillIdList);
		//构建结算记录
		for (Long hasNoAmountInfoBillId : hasNoAmountInfoBillIdList) {
			// Records are keyed by transfer bill id, so the bill id from the filter finds its
			// record directly.
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(hasNoAmountInfoBillId);
			recordInfo.setSettleSuccess(false);
			recordInfo.setSettledetails(ResManager.loadKDString("价格信息为空，不能进行结算。","VMIInnerDealService_1","scmc-pm-vmi",new Object[0]));
		}
	}
	/**
	 * 更新结算记录：
	 1.获取结算记录中的结算虚单信息，按单据实体进行分组。
	 2.根据采购入库单id集合获取对应单据状态。
	 3.根据单据状态更新结算记录信息。
	 */
	private void updateRecordInfo() {
		//获取虚单信息。
		Map<String, HashSet<Long>> entityAndBillIds =  VMISettleRecordHelper.buildEntityAndVBillIds(new ArrayList<>(this.settleRecordInfoMap.values()));
		log.info("更新结算记录 结算虚单信息："+entityAndBillIds);
		// If no entry got an inbound bill this is absent, queryBillStatus then returns an empty
		// map, and every entry counts as unfinished.
		HashSet<Long> purInBillIds = entityAndBillIds.get(ENTITY_PURINBILL);
		//im_purinbill  采购入库单
		log.info("更新结算记录 入库单ID信息："+purInBillIds);
		// 查询虚单状态 id => billStatus
		Map<Long, String> purInBillIdAndStatusMap = this.queryBillStatus(ENTITY_PURINBILL, purInBillIds);
		log.info("更新结算记录 入库单单据状态："+purInBillIdAndStatusMap);
		//根据虚单状态更新结算记录
		this.settleRecordInfoMap = this.updateRecordStatusBySettle(purInBillIdAndStatusMap, new HashMap<>(10), this.settleRecordInfoMap);
		log.info("更新结算记录 结束："+this.settleRecordInfoMap);

	}

	/**
	 * 根据相关单据的单据状态更新结算记录信息
	 * @param purInBillIdAndStatusMap 入库单Id-单据状态map
	 * @param invBillIdAndStatusMap 库存单据Id-单据状态map
	 * @param settleRecordInfoMap 结算记录map
	 * @return 更新后的结算记录map
	 */
	private Map<Long, VMISettleRecordInfo> updateRecordStatusBySettle(Map<Long, String> purInBillIdAndStatusMap, Map<Long, String> invBillIdAndStatusMap, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
		// Returns null only when all three inputs are empty; otherwise it walks the records and
		// returns the same map it was given, updated in place.
		if (CommonUtils.isNull(purInBillIdAndStatusMap) && CommonUtils.isNull(invBillIdAndStatusMap) && CommonUtils.isNull(settleRecordInfoMap)) {
			return null;
		}
		//遍历结算记录Map，方便更新结算状态值。
		for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry : settleRecordInfoMap.entrySet()) {
			//结算记录值
			VMISettleRecordInfo record = recordInfoEntry.getValue();
			if (CommonUtils.isNull(record)) {
				continue;
			}
			//结算分录里面的内容
			Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
			if (CommonUtils.isNull(entryInfos)) {
				continue;
			}
			// A record succeeds only if each of its entries has an inbound bill in status "C", and
			// its inventory bill too when it has one. Example: entries with inbound bills 5
			// (status "C") and 6 (status "B") leave success false, so the record keeps whatever
			// result and details it already had.
			boolean success = true;
			for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
				//结算记录单的分录信息。
				VMISettleRecordEntryInfo recordEntryInfo = entry.getValue();
				Long purInBillId = recordEntryInfo.getPurInBillId();
				Long invBillId = recordEntryInfo.getInvBillId();
				//结算记录表中却没有对应单据的单据id。跳出去。
				if (purInBillId == null || purInBillId.compareTo(0L) == 0) {
					success = false;
					break;
				}
				//虚单的状态
				String purInStatus = purInBillIdAndStatusMap.get(purInBillId);
				if (!"C".equals(purInStatus)) {
					success = false;
				}
				// The status is written even when it is not "C", or as null when the bill was not
				// found, so the record shows each inbound bill's state.
				recordEntryInfo.setPurInBillStatus(purInStatus);
				if (invBillId == null || invBillId.compareTo(0L) == 0) {
					continue;
				}
				String invStatus = invBillIdAndStatusMap.get(invBillId);
				if (!"C".equals(invStatus)) {
					success = false;
				}
				recordEntryInfo.setInvBillStatus(invStatus);
			}
			// Failed records are not changed here; their failure mark and details come from
			// earlier steps.
			if (success) {
				record.setSettledetails(null);
				record.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
			}
		}
		return settleRecordInfoMap;
	}

	/**
	 * 根据单据标识及单据id集合，查询单据状态
	 * @param tarBillEntity
	 * @param billIDs
	 * @return
	 */
	private Map<Long, String> queryBillStatus(String tarBillEntity, Collection<Long> billIDs) {
		// Empty or null ids give an empty map without a query; ids the query does not find are
		// absent, so callers get null for them.
		Map<Long, String> billStatusMap = new HashMap<>(10);
		if (CommonUtils.isNull(billIDs)) {
			return billStatusMap;
		}
		DynamicObjectCollection billStatusDB = QueryServiceHelper.query(tarBillEntity, "id,billstatus", new QFilter[]{new QFilter("id", "in", billIDs)});
		for (DynamicObject bill : billStatusDB) {
			billStatusMap.put((Long)bill.get("id"), bill.getString("billstatus"));
		}
		return billStatusMap;
	}

	/**
	 * Submits and then audits the generated inbound bills, narrowing purInBillIds to those that
	 * passed submit. Audit outcomes are only logged or written as failure messages, because
	 * updateRecordInfo later reads the real status from the database.
	 */
	private void doPurInBillOperate(){
		if (CommonUtils.isNull(this.purInBillIds)) {
			return;
		}
		// Only id and billno are loaded, which is all handleFailInfo receives to name the failing
		// bills.
		DynamicObject[] purInBills = BusinessDataServiceHelper.load(ENTITY_PURINBILL, "id,billno", new QFilter[]{new QFilter("id", "in", this.purInBillIds)});
		this.purInBillList = new ArrayList<>(Arrays.asList(purInBills));
		List<Object> innerDealSubmitSuccess = new ArrayList<>(10);
		// A live view of the entry map's values, one per entry, used to mark every remaining bill
		// when an operation throws.
		Collection<Long> transferBillIds = this.transferEntryIdAndBillIdMap.values();
		//提交入库单
		try {
			OperationResult purInSubmitOpR = OperateHelper.invokeBillOp("submit", ENTITY_PURINBILL, this.purInBillIds.toArray());
			if (!purInSubmitOpR.isSuccess()) {
				// Submit failures are attached to the records as messages; bills that did pass
				// submit still go on to audit.
				VMISettleRecordHelper.addTargetBillOpFailMsg(this.settleRecordInfoMap, OperateHelper.handleFailInfo("submit", purInSubmitOpR, this.purInBillList), VMISettleResultEnum.SETTLEFAIL);
			}
			innerDealSubmitSuccess = purInSubmitOpR.getSuccessPkIds();
			log.info("内部交易 入库单提交成功地ID为："+innerDealSubmitSuccess);
			// Only the submitted bills are left for the audit step below; with none it is skipped.
			this.purInBillIds.clear();
			for (Object id : innerDealSubmitSuccess) {
				if (!this.purInBillIds.contains(id)) {
					this.purInBillIds.add(id);
				}
			}
		} catch (Exception e) {
			// When submit throws, the id set is cleared so audit is skipped, and every remaining
			// bill is marked failed.
			String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			log.error("内部交易 入库提交 or 审核 出错" + exceptionMsg);
			this.purInBillIds.clear();
			VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, transferBillIds, exceptionMsg, VMISettleResultEnum.SETTLEFAIL);
		}
		if (CommonUtils.isNull(this.purInBillIds)) {
			return;
		}
		//审核入库单
		try {
			// Audit runs only on the bills that submit reported as successful.
			OperationResult purInAuditOpR = OperateHelper.invokeBillOp("audit", ENTITY_PURINBILL, this.purInBillIds.toArray());
			if (!purInAuditOpR.isSuccess()) {
				Map<Long, String> auditFialMsg = OperateHelper.handleFailInfo("audit", purInAuditOpR, this.purInBillList);
				VMISettleRecordHelper.addTargetBillOpFailMsg(this.settleRecordInfoMap, auditFialMsg, VMISettleResultEnum.SETTLEFAIL);
			}
			log.info("内部交易 入库单审核成功地ID为："+purInAuditOpR.getSuccessPkIds());
		} catch (Exception e) {
			String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			log.error("内部交易 入库提交 or 审核 出错" + exceptionMsg);
			VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, transferBillIds, exceptionMsg, VMISettleResultEnum.SETTLEFAIL);
		}
	}
	/**
	 * Fills each settle record entry with its inbound bill's id, number, entry, sequence and
	 * status, found by following the push links from transfer entries; it does nothing when no
	 * inbound bill was saved.
	 */
	private void addRecordInfo(){
		if(CommonUtils.isNull(this.purInBillIds)||CommonUtils.isNull(this.transferEntryIdAndBillIdMap)){
			return;
		}
		//获取物移单及推送的采购入库单的行关联关系。
		log.info("查询虚单链路信息 开始："+System.currentTimeMillis());
		// Both id arrays come from the same HashMap, so position i of each belongs to the same
		// transfer entry, and the bill ids repeat once per entry.
		List<BFRow> targetRowIds = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry", this.transferEntryIdAndBillIdMap.values().toArray(new Long[0]), this.transferEntryIdAndBillIdMap.keySet().toArray(new Long[0]), OperateHelper.getBFTrackerOperateOption());
		log.info("查询虚单链路信息 结束："+System.currentTimeMillis());
		//获取采购入库单的表结构定义。
		TableDefine purInTableDefine = ConvertMetaServiceHelper.loadTableDefine(ENTITY_PURINBILL, "billentry");
		//创建 物移单分录id与采购入库单分录id的映射。
		Map<Long, Long> TFRowIDAndPInRowID = this.getTFRowIdANdTargetRowId(targetRowIds, purInTableDefine.getTableId(), this.purInBillIds);

		this.addPurInBillInfo(this.transferEntryIdAndBillIdMap, TFRowIDAndPInRowID);
	}
	/**
	 * Maps source entry id to target entry id. Example: links (source entry 1 to inbound bill 9,
	 * entry 90) and (source entry 2 to another table), with bill 9 saved, give {1=90}. If one
	 * source entry links to several inbound rows, the last one seen wins.
	 */
	private Map<Long, Long> getTFRowIdANdTargetRowId(List<BFRow> targetRowIds,Long targetTableID,HashSet<Object> targetBillIDs){
		Map<Long,Long> tFRowIDAndTargetRowID = new HashMap<>(targetRowIds.size());
		for (BFRow bfRow : targetRowIds) {
			BFRowId sId = bfRow.getSId();
			BFRowId id = bfRow.getId();
			//目标单据表id-单id-单分录项id
			Long tableId = id.getTableId();
			Long sEntryId = sId.getEntryId();
			Long tEntryId = id.getEntryId();
			Long tbillId = id.getBillId();
			if(targetTableID.equals(tableId)&&targetBillIDs.contains(tbillId)){
				tFRowIDAndTargetRowID.put(sEntryId,tEntryId);
			}
		}
		return tFRowIDAndTargetRowID;
	}
	/**
	 * 下推生成采购入库单。
	 * @param toPurInBillRuleID
	 * @param param
	 */
	private void generatePurInBill(String toPurInBillRuleID,Map<String,String> param){
		try (TraceSpan span = Tracer.create(this.getClass().getName(), "doInnderSettle")) {
			try {
				GenerateTargetResult genPurInAndSaveOpResult = BotpHelper.pushAndSaveTargetBill("pm_transferbill", ENTITY_PURINBILL, "billentry", toPurInBillRuleID, this.transferEntryIdAndBillIdMap,param);
				log.info("入库单下推并保存结果："+genPurInAndSaveOpResult);
				// On failure purInBillIds stays empty, so the following steps find nothing to link
				// or operate, and handleFailGenResult decides which bills get which message.
				if (genPurInAndSaveOpResult.isSuccess()) {
					this.purInBillIds.addAll(genPurInAndSaveOpResult.getSaveSuccessTarIds());
				} else {
					this.handleFailGenResult(genPurInAndSaveOpResult, this.transferEntryIdAndBillIdMap.values());
				}
			} catch (Exception e) {
				// An exception marks every remaining bill failed with the stack frames and also
				// leaves purInBillIds empty.
				String errorMsg = Arrays.toString(e.getStackTrace());
				VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, this.transferEntryIdAndBillIdMap.values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
				return;
			}
		}
	}
	/**
	 * Splits the records into settled and failed by their result; an empty map yields success with
	 * empty lists.
	 */
	private VMISettleResult buildSettleResult(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
		VMISettleResult result = new VMISettleResult();
		List<Long> settleFailId = new ArrayList<>(10);
		List<Long> successId = new ArrayList<>(10);
		List<Object> recordIds = new ArrayList<>(10);
		Map<Long, String> failIdAndErrorMsg = new HashMap<>(10);//物移单id与错误信息
		Map<String, String> failBillNoAndErrorMsg = new HashMap<>(10);//物移单编号与错误信息
		boolean success = true;
		for (Map.Entry<Long, VMISettleRecordInfo> entry : settleRecordInfoMap.entrySet()) {
			Long billId = entry.getKey();
			VMISettleRecordInfo recordInfo = entry.getValue();
			if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(recordInfo.getSelttleResult())){
				Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
				if (!CommonUtils.isNull(entryInfos)) {
					// The bill number comes from the first entry the map yields; a record with no
					// entries is reported by bill id only.
					VMISettleRecordEntryInfo row = entryInfos.entrySet().iterator().next().getValue();
					if (row != null) {
						failBillNoAndErrorMsg.put(row.getSrcBillNumber(), recordInfo.getSettledetails());
					}
				}
				success = false;
				settleFailId.add(billId);
				failIdAndErrorMsg.put(billId,recordInfo.getSettledetails());
				continue;
			}
			// Only successful records contribute their record id, which callers receive as the
			// settled record ids.
			recordIds.add(recordInfo.getId());
			successId.add(billId);
		}
		result.setSuccess(success);
		result.setFailIds(settleFailId);
		result.setSuccessIds(successId);
		result.setSettleSuccessRecordIds(recordIds);
		result.setSettleFailMsgs(failIdAndErrorMsg);
		result.setSettleFailBillNoAndMsgs(failBillNoAndErrorMsg);
		return result;
	}
	/**
	 * 检测当前是否已经进行结算模型相关的配置。
	 * @param groupBySrcBillEntity
	 * @param schemes
	 * @return 错误信息，无错误时返回null
	 */
	private String checkSettleModel(Map<String, Map<Long, List<DynamicObject>>> groupBySrcBillEntity,Map<String, List<VMISettleModelInfo>> schemes){
		if (schemes == null || schemes.isEmpty()) {
			return ResManager.loadKDString("请配置VMI结算模型后再进行结算。","VMIInnerDealService_2","scmc-pm-vmi",new Object[0]);
		}
		List<String> modelEntityList = new ArrayList<>(schemes.keySet());
		List<String> srcEntityList = new ArrayList<>(groupBySrcBillEntity.keySet());
		// A null key comes from groupBySrcEntity for bills without a source entity.
		if (srcEntityList.contains(null)) {
			return ResManager.loadKDString("物权转移单源单实体为空，无法进行结算，请调整后再试。","VMIInnerDealService_3","scmc-pm-vmi",new Object[0]);
		}
		srcEntityList.removeAll(modelEntityList);
		if (srcEntityList.size() > 0) {
			return String.format(ResManager.loadKDString("“%1$s”未找到匹配的结算模型。","VMIInnerDealService_4","scmc-pm-vmi",new Object[0]),srcEntityList);
		}
		return null;
	}

	/**
	 * Rewrites entry quantities in place before settling; settle types other than CYCLE and MANUAL
	 * leave the bills untouched.
	 */
	private List<DynamicObject> beforeDoSettle(List<DynamicObject> settleBills, VMISettleTypeEnum settleType) {
		// Cycle settlement settles what is left: each quantity becomes itself minus its joined
		// part, so qty 10 with joinqty 4 becomes 6. All six fields must be non-null, since
		// subtract with a null argument throws.
		if (VMISettleTypeEnum.CYCLE == settleType) {
			for (DynamicObject bill : settleBills){
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject entry = billEntrys.get(i);
					BigDecimal joinQty = entry.getBigDecimal("joinqty");//参与结算数量
					BigDecimal joinBaseQty = entry.getBigDecimal("joinbaseqty");//参与结算基本数量
					BigDecimal joinAuxQty = entry.getBigDecimal("joinauxqty");//参与结算辅助数量
					BigDecimal qty = entry.getBigDecimal("qty");
					BigDecimal baseQty = entry.getBigDecimal("baseqty");
					BigDecimal auxQty = entry.getBigDecimal("auxqty");
					entry.set("qty", qty.subtract(joinQty));//剩余数量
					entry.set("baseqty", baseQty.subtract(joinBaseQty));//剩余基本数量
					entry.set("auxqty", auxQty.subtract(joinAuxQty));//剩余辅助数量
				}
			}
			return settleBills;
		}
		// Manual settlement overwrites each entry's quantities, prices and gift flag with the
		// values passed in entryinfo. Every entry of every bill must appear there, because a
		// missing entry gives a null map whose entrySet call throws.
		if (VMISettleTypeEnum.MANUAL == settleType) {
			//手工结算时，对每次传的数量单独处理
			Map<String, String> param = this.settleParam.getParam();
			//本期结算qty数量信息
			Map<Long, Map<String, Object>> entryIdAndQtyMap = getQtyMap(param);
			for (DynamicObject bill : settleBills){
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				for (int i = billEntrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = billEntrys.get(i);
					Long entryPkValue = (Long)entry.getPkValue();
					Map<String, Object> qtyMap = entryIdAndQtyMap.get(entryPkValue);
					for (Map.Entry<String, Object> mapEntry : qtyMap.entrySet()) {
						String fieldKey = mapEntry.getKey();
						Object qtyValue = mapEntry.getValue();
						entry.set(fieldKey, qtyValue);
					}
				}
			}
			// Sets the same map object back; this step does not change the param.
			this.settleParam.setParam(param);
		}
		return settleBills;
	}
	/**
	 * 根据参数中的entryinfo，构建物移单分录id与本次结算的数量、价格信息的映射。
	 * @return 物移单分录id - 字段标识与值
	 */
	private Map<Long, Map<String, Object>> getQtyMap(Map<String, String> param) {
		String entryinfoString = param.get("entryinfo");
		Map<Long,Object> entryInfoMap = (Map) SerializationUtils.fromJsonString(entryinfoString, HashMap.class);
		Map<Long, Map<String, Object>> currentySettleQty = new HashMap<>(10);
		for (Map.Entry<Long, Object> entryInfo : entryInfoMap.entrySet()) {
			Map<String, Object> map = (Map) entryInfo.getValue();
			Map<String, Object> qtyMap = new HashMap<>(10);
			// JSON object keys arrive as strings despite the declared Long type, so the key goes
			// through String.valueOf before being parsed to Long.
			Long entryId = Long.parseLong(String.valueOf(entryInfo.getKey()));//物移单分录id
			for (String qtyFieldKey : fieldList) {
				Object obj = map.get(qtyFieldKey);
				Object value = null;
				// Integers become BigDecimal so entry.set receives a decimal; other values,
				// including the ispresent flag and null for missing fields, pass through
				// unchanged.
				if(obj instanceof Integer){
					value = new BigDecimal((Integer) obj);
				}else if(obj instanceof BigDecimal){
					value = (BigDecimal) obj;
				}else {
					value = obj;
				}
				qtyMap.put(qtyFieldKey, value);
			}
			currentySettleQty.put(entryId, qtyMap);
		}
		return currentySettleQty;
	}

	/**
	 * 获取物移单的billEntryId与billId之间的映射关系
	 * @param settleBills
	 * @return
	 */
	protected Map<Long, Long> getSettleTransferEntryIdAndBillIdMap(List<DynamicObject> settleBills) {
		Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();
		for (DynamicObject bill : settleBills) {
			//物移单id
			Long billId = (Long) bill.getPkValue();
			DynamicObjectCollection billentry = (DynamicObjectCollection) bill.get("billentry");//物移单分录
			if (billentry != null && billentry.size() > 0) {
				for (int i = 0; i < billentry.size(); i++) {
					Long billEntryId = (Long) ((DynamicObject) billentry.get(i)).getPkValue();
					transferEntryIdAndBillIdMap.put(billEntryId, billId);
				}
			}
		}
		return transferEntryIdAndBillIdMap;
	}

	/**
	 * 按源单单据类型，获取结算模型信息
	 * @param settleBills
	 * @return
	 */
	protected Map<String, List<VMISettleModelInfo>> getSettleModelFromSettleBills(List<DynamicObject> settleBills){
		HashSet<String> srcEntitys = new HashSet<>();
		for (DynamicObject bill : settleBills) {
			//源单单据类型
			DynamicObject srcEntityDymObj = bill.getDynamicObject("srcbillform");
			// A bill without one is left to checkSettleModel, which reports it.
			if (srcEntityDymObj == null) {
				continue;
			}
			String srcEntityDymObjPkValue = (String) srcEntityDymObj.getPkValue();
			srcEntitys.add(srcEntityDymObjPkValue);
		}
		ArrayList<String> list = new ArrayList<>(srcEntitys);
		Map<String, List<VMISettleModelInfo>>  vmiSettleModelInfos = VMISettleModelHelper.getVMISettleModelInfoList(list);
		return vmiSettleModelInfos;
	}
	/**
	 * Groups by source entity (null when missing) and then by org id (0 when missing); within this
	 * class only the outer key set is read, by checkSettleModel.
	 */
	private Map<String, Map<Long, List<DynamicObject>>> groupBySrcEntity(List<DynamicObject> settleBills){
		Map<String, Map<Long, List<DynamicObject>>> map = new HashMap<>(10);
		for (DynamicObject bill : settleBills) {
			//单据标识
			DynamicObject srcBillEntityDym = (DynamicObject) bill.get("srcbillform");
			String srcBillEntity = srcBillEntityDym == null ? null : (String) srcBillEntityDym.getPkValue();
			DynamicObject org = bill.getDynamicObject("org");
			Long orgId = org == null ? 0L : org.getLong("id");
			Map<Long, List<DynamicObject>> oneSrcEntitySettleBills = map.computeIfAbsent(srcBillEntity,(k) -> new HashMap<>(4));
			oneSrcEntitySettleBills.computeIfAbsent(orgId,k -> new ArrayList<>()).add(bill);
		}
		return map;
	}
	/**
	 * Picks one failure source: an exception message goes to all bills, otherwise push failures go
	 * to the bills named in the push map, otherwise save failures go to all bills. The id copy
	 * removes the per-entry repeats so each record is written once.
	 */
	private void handleFailGenResult(GenerateTargetResult genAndSaveOpResult, Collection<Long> transferBillIds) {
		transferBillIds = new HashSet<>(transferBillIds);//去重后的物移单id
		if (!CommonUtils.isNull(genAndSaveOpResult.getExceptionMsg())) {
			this.addExceptionMsg(genAndSaveOpResult, transferBillIds);
		} else {
			if (!genAndSaveOpResult.isPushSrcSuccess()) {
				this.buildPushErrorInfo2Record(genAndSaveOpResult);
			} else {
				this.buildSaveErrorInfo2Record(transferBillIds, genAndSaveOpResult);
			}
		}
	}
	/**
	 * Appends the generator's exception text to each given bill's record and marks it failed; a
	 * null text is treated as empty.
	 */
	private void addExceptionMsg(GenerateTargetResult genAndSaveOpResult, Collection<Long> tranferBillIds) {
		String exceptionMsg = genAndSaveOpResult.getExceptionMsg() == null ? "" : genAndSaveOpResult.getExceptionMsg();
		for (Long transferBillId : tranferBillIds){
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);
			recordInfo.addSettledetails(recordInfo.getSettledetails()+exceptionMsg);
			recordInfo.setSettleSuccess(false);
		}
	}
	private void buildSaveErrorInfo2Record(Collection<Long> tranferBillIds, GenerateTargetResult genOpResult){
		Map<Long, String> saveFailMsgMap = genOpResult.getSaveFailMsgMap();//单据生成保存时错误信息
		// All save messages are joined into one text such as "[m1, m2]", and the same text goes to
		// every bill, since the messages are not matched to bills here.
		String msg = Arrays.toString(saveFailMsgMap.values().toArray());
		for (Long transferBillId : tranferBillIds) {
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);//结算记录表信息
			recordInfo.addSettledetails(recordInfo.getSettledetails()+msg);//添加单据的报错信息到结算记录表
			recordInfo.setSettleSuccess(false);//更新标志位
		}
	}
	/**
	 * Only bills present in the push failure map are marked; its keys are looked up as transfer
	 * bill ids.
	 */
	private void buildPushErrorInfo2Record(GenerateTargetResult genOpResult){
		Map<Long, VMISettleRecordInfo> settleRecordInfoMap = this.settleRecordInfoMap;
		Map<Long, String> pushFailMsgMap = genOpResult.getPushFailMsgMap();//单据下推时错误信息
		for (Map.Entry<Long, String> entry : pushFailMsgMap.entrySet()) {
			VMISettleRecordInfo vmiSettleRecordInfo = settleRecordInfoMap.get(entry.getKey());
			String msg = vmiSettleRecordInfo.getSettledetails() + entry.getValue();
			vmiSettleRecordInfo.addSettledetails(msg);
			vmiSettleRecordInfo.setSettleSuccess(false);
		}
	}


	/**
	 * Queries the inbound entries that the link map points to and copies their bill and entry data
	 * onto the matching settle record entries.
	 */
	private Map<Long, VMISettleRecordInfo> addPurInBillInfo(Map<Long, Long> transferEntryIdAndBillIdMap, Map<Long, Long> TFRowIDAndPInRowID) {
		QFilter purInQfilter = new QFilter("billentry.id", "in", TFRowIDAndPInRowID.values().toArray(new Long[TFRowIDAndPInRowID.size()]));
		DynamicObjectCollection purInCollection = QueryServiceHelper.query(ENTITY_PURINBILL, String.join(",", VMIInnerDealService.getPurInBillField()), new QFilter[]{purInQfilter});
		Map<Long, VMIRecordPurInInfo> purInEntryIdAndPurInInfoMap = new HashMap<>();
		for (DynamicObject entry : purInCollection) {
			Long purInBillId = (Long)entry.get("id");//采购入库单
			String purInBillno = (String)entry.get("billno");
			Long purInBillEntryId = (Long)entry.get("billentry.id");//采购入库单entry
			Integer purInBillEntrySeq = (Integer)entry.get("billentry.seq");//采购入库单entryseq
			String purInBillStatus = entry.getString("billstatus");//采购入库单单据状态
			VMIRecordPurInInfo purInInfo = new VMIRecordPurInInfo(ENTITY_PURINBILL, purInBillId, purInBillno, purInBillEntryId, purInBillEntrySeq, purInBillStatus);
			purInEntryIdAndPurInInfoMap.put(purInBillEntryId, purInInfo);
		}
		// The collection is cleared once its rows are copied into the map.
		purInCollection.clear();//采购入库单的数据已经集合完毕，释放此部分数据。
		for (Map.Entry<Long,Long> entry : TFRowIDAndPInRowID.entrySet()) {
			Long tFRowId = entry.getKey();
			Long tFId = transferEntryIdAndBillIdMap.get(tFRowId);//entry获取其所属的bill单id
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(tFId);
			Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
			// Every entry of the bill's record is matched on each visit, so a bill reached through
			// several of its entries is filled again with the same values.
			for (Map.Entry<Long, VMISettleRecordEntryInfo> recordOneEntry : entryInfos.entrySet()) {
				Long tfRowId = recordOneEntry.getKey();
				Long purInRowId = TFRowIDAndPInRowID.get(tfRowId);
				VMIRecordPurInInfo vmiRecordPurInInfo = purInEntryIdAndPurInInfoMap.get(purInRowId);
				// An entry that the rule did not push has no inbound row to record.
				if (vmiRecordPurInInfo == null) {
					continue;
				}
				VMISettleRecordEntryInfo entryInfo = recordOneEntry.getValue();//物移单分录构建结算记录表分录。
				entryInfo.setPurInBillId(vmiRecordPurInInfo.getPurInBillId());
				entryInfo.setPurInBillEntryId(vmiRecordPurInInfo.getPurInBillEntryId());
				entryInfo.setPurInBillEntity(vmiRecordPurInInfo.getPurInBillEntity());
				entryInfo.setPurInBillNumber(vmiRecordPurInInfo.getPurInBillNumber());
				entryInfo.setPurInBillEntrySeq(vmiRecordPurInInfo.getPurInBillEntrySeq());
				entryInfo.setPurInBillStatus(vmiRecordPurInInfo.getPurInBillStatus());
			}
		}
		return this.settleRecordInfoMap;
	}

	/**
	 * The fields are joined with commas before querying, so the last element, which already holds
	 * two names, still yields two separate fields.
	 */
	protected static List<String> getPurInBillField() {
		List<String> list = new ArrayList(16);
		Collections.addAll(list, new String[]{"billno","id","billstatus","billentry.seq", "billentry.id", "billentry.srcbillentryid,billentry.material.masterid"});
		return list;
	}

	/*
	 * 以下为反结算。
	 */

	/**
	 * 业务单据反结算
	 * @param innerDealRecordIds 结算批号-结算记录Id集合
	 */
	public static OperationResult innerDealSettleReverse(Map<String, List<Long>> innerDealRecordIds) {
		VMIInnerDealService service = new VMIInnerDealService(innerDealRecordIds);
		return service.doReverseSettle(innerDealRecordIds);
	}

	private OperationResult doReverseSettle(Map<String, List<Long>> innerDealRecordIds){

		OperationResult result = new OperationResult();
		// The trace span closes with the try block, even when an exception is rethrown.
		try (TraceSpan span = Tracer.create(this.getClass().getName(), "doInnerSettleReverse")) {
			// Record ids of all lots are pooled for one query, and the rows are regrouped by lot
			// afterwards.
			HashSet<Long> recordIds = new HashSet(10);
			innerDealRecordIds.forEach((k, v) -> {
				recordIds.addAll(v);
			});
			QFilter settleNofilter = new QFilter("id","in",recordIds);
			// The query returns one row per record entry, so an inbound bill id shows up once for
			// each entry that points to it.
			DynamicObjectCollection records = QueryServiceHelper.query(this.getClass().getName(), "pm_vmisettlerecord", "settlelotno,settletype,id,billentry.purinbillid,billentry.purinbillnumber,billentry.purinbillentity " +
					",billentry.srcbillnumber srcbillnumber,billentry.srcbillid srcbillid",new QFilter[] { settleNofilter }, null);
			//构建参数：结算批号 - 单据标识 - 虚单ID集合
			Map<String,Map<String, HashSet<Long>>> param = buildParamBySettleLotNo(records);
			log.info("反结算 拼装批号与结算虚单关系为："+param);
			log.info("VMI反结算的param ".concat(String.valueOf(param.size())));

			try {
				//一次VMI反结算-操作一个结算批号, String表示相关的结算批号
				for(Map.Entry<String,Map<String, HashSet<Long>>> oneSettleLot:param.entrySet()){
					String settleLotNo = oneSettleLot.getKey();
					// Record ids are taken by lot from the caller's map, not from the query.
					List<Long> recordIDs = innerDealRecordIds.get(settleLotNo);
					Map<String, HashSet<Long>> settleBills = oneSettleLot.getValue();

					OperationResult opResult = this.excuteSettleReverse(settleBills, recordIDs,settleLotNo,OperateHelper.getOperateOption());
					// Each lot's result is merged into the overall one, whose success flag picks
					// the final message; a failed lot keeps its records and the loop moves on.
					OperateHelper.merageOpR(result,opResult);
					if(!opResult.isSuccess()){
						continue;
					}
					deleteRecord(recordIDs);
				}
				result.setMessage(result.isSuccess()?ResManager.loadKDString("反结算成功。","VMIInnerDealService_5","scmc-pm-vmi",new Object[0]):ResManager.loadKDString("反结算失败。","VMIInnerDealService_6","scmc-pm-vmi",new Object[0]));
				return result;
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		}
	}

	/**
	 * Builds lot to entity to inbound ids, skipping rows with a blank lot. Example: rows (L1,
	 * im_purinbill, 5), (L1, im_purinbill, 5) and (L1, im_purinbill, 6) give {L1={im_purinbill=[5,
	 * 6]}}.
	 */
	private Map<String,Map<String, HashSet<Long>>> buildParamBySettleLotNo(DynamicObjectCollection records){
		Map<String,Map<String, HashSet<Long>>> param = new HashMap(16);
		for (DynamicObject record : records) {
			String settlelotno = record.getString("settlelotno");//结算批号
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(settlelotno)) {
				Map<String, HashSet<Long>> map = param.get(settlelotno);//单据vs虚拟单据ID
				if (map == null) {
					map = new HashMap(16);
				}
				Long purinbillid = record.getLong("billentry.purinbillid");//虚拟单据ID
				//获取对应的实体标识
				String purInBillentity =  record.getString("billentry.purinbillentity");
				HashSet<Long> purinbillids = map.get(purInBillentity);//虚拟单据ID
				if (purinbillids == null) {
					purinbillids = new HashSet<Long>(16);
				}
				purinbillids.add(purinbillid);
				map.put(purInBillentity, purinbillids);
				param.put(settlelotno, map);
			}
		}
		return param;
	}

	/**
	 * Deletes the settle records themselves; it runs only after the lot's inbound bills were
	 * unaudited and deleted.
	 */
	private void deleteRecord(List<Long> recordIDs){
		DeleteServiceHelper.delete("pm_vmisettlerecord",
				new QFilter[] { new QFilter("id", "in", recordIDs.toArray()) });
	}

	/**
	 * 对一个结算批号生成的采购入库单进行反审核、删除。
	 */
	private OperationResult excuteSettleReverse(Map<String, HashSet<Long>> settleBills,List<Long> recordIDs,String settleLotNo,OperateOption option){
		try (TraceSpan span = Tracer.create(this.getClass().getName(), "doSettleReverseInnerDeal")) {
			OperationResult opR = new OperationResult();
			try {
				HashSet<Long> billIds = settleBills.get(ENTITY_PURINBILL);
				if(CommonUtils.isNull(billIds)){
					log.info("VMI反结算 当前批号虚单内容有误。");
					opR.setSuccess(false);
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setTitle(ResManager.loadKDString("反结算失败。", "VMIInnerDealService_6", "scmc-pm-vmi", new Object[0]));
					String msg = String.format(ResManager.loadKDString("结算批号“%1$s”反结算失败,VMI反结算当前批号虚单内容有误 。", "VMIInnerDealService_14", "scmc-pm-vmi", new Object[0]), settleLotNo);
					errorInfo.setMessage(msg);
					errorInfo.setLevel(ErrorLevel.Error);
					opR.addErrorInfo(errorInfo);
					return this.buildOpResultByVirBillOpR(opR,settleLotNo,recordIDs);
				}
				// The caller's option is passed to both operations.
				OperationResult unaduitopR = OperationServiceHelper.executeOperate("unaudit", ENTITY_PURINBILL,billIds.toArray(),option);
				if(!unaduitopR.isSuccess()){
					return this.buildOpResultByVirBillOpR(unaduitopR,settleLotNo,recordIDs);
				}

				// Delete runs only after every bill of the lot was unaudited.
				OperationResult deleteopR = OperationServiceHelper.executeOperate("delete", ENTITY_PURINBILL,billIds.toArray(),option);
				if(!deleteopR.isSuccess()){
					return this.buildOpResultByVirBillOpR(deleteopR,settleLotNo,recordIDs);
				}

				// Both steps passed, so the fresh opR is handed on for the lot's record ids to be
				// reported.
				return this.buildOpResultByVirBillOpR(opR,settleLotNo,recordIDs);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		}
	}
	/**
	 * Turns a bill operation result into a lot-level one: success carries the record ids as
	 * success ids, and failure carries one error naming the lot.
	 */
	private OperationResult buildOpResultByVirBillOpR(OperationResult virBillOpR,String settleLotNo,List<Long> recordIDs){
		OperationResult result = new OperationResult();
		if(virBillOpR==null){
			return result;
		}
		result.setSuccess(virBillOpR.isSuccess());

		if(!virBillOpR.isSuccess()){
			StringBuilder sb = new StringBuilder();
			List<IOperateInfo> allErrorOrValidateInfo = virBillOpR.getAllErrorOrValidateInfo();
			allErrorOrValidateInfo.forEach(errorInfo1 -> {
				sb.append(errorInfo1.getMessage());
			});

			// Joined messages are capped at 1000 characters.
			String errorMsg = sb.length() > 1000 ? sb.substring(0, 1000) : sb.toString();
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			errorInfo.setTitle(ResManager.loadKDString("反结算失败。", "VMIInnerDealService_6", "scmc-pm-vmi", new Object[0]));
			String msg = String.format(ResManager.loadKDString("结算批号“%1$s”反结算失败：%2$s。", "VMIInnerDealService_15", "scmc-pm-vmi", new Object[0]), settleLotNo, errorMsg);
			// Tidies the punctuation left by the template: a message ending in "。" followed by the
			// template's own "。" collapses to one "。", and an empty message no longer leaves "：
			// 。".
			if(!StringUtils.isEmpty(msg)){
				msg = msg.replace("： 。","：");
				msg = msg.replace("。。","。");
			}

			errorInfo.setMessage(msg);
			errorInfo.setLevel(ErrorLevel.Error);
			result.setSuccess(false);
			result.addErrorInfo(errorInfo);
		}else{
			result.getSuccessPkIds().addAll(recordIDs);
		}
		return result;
	}

	/**
	 * 结算重试，暂不允许
	 * @param innerDealRecordIds
	 * @return
	 */
	public static OperationResult  innerDealSettleRetry(Map<String, List<Long>> innerDealRecordIds){
		OperationResult result = new OperationResult();
		if (innerDealRecordIds != null && !innerDealRecordIds.isEmpty()) {
			List<Long> allRecordIds = new ArrayList(10);
			innerDealRecordIds.values().forEach((recordids) -> allRecordIds.addAll(recordids));
			result.setBillCount(allRecordIds.size());
			Set<String> lotNos = innerDealRecordIds.keySet();
			List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
			lotNos.forEach((lotNo) -> {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setTitle(ResManager.loadKDString("重试结算失败。", "VMIInnerDealService_16", "scmc-pm-vmi", new Object[0]));
				String msg = String.format(ResManager.loadKDString("结算批号“%1$s”重试结算失败，内部交易单据暂不支持重试结算。", "VMIInnerDealService_17", "scmc-pm-vmi", new Object[0]), lotNo);
				errorInfo.setMessage(msg);
				errorInfo.setLevel(ErrorLevel.Error);
				allErrorInfo.add(errorInfo);
			});
			result.setSuccess(false);
			result.setAllErrorInfo(allErrorInfo);
			return result;
		}
		return result;
	}

	/**
	 * 结算退回，暂不允许
	 * @param innerDealRecordIds
	 * @return
	 */
	public static OperationResult innerDealSettleReturn(Map<String, List<Long>> innerDealRecordIds){

		// Same shape as retry: each lot gets a return-failure error, and a null or empty map gets
		// the fresh result back.
		OperationResult result = new OperationResult();
		if (innerDealRecordIds != null && !innerDealRecordIds.isEmpty()) {
			List<Long> allRecordIds = new ArrayList(10);
			innerDealRecordIds.values().forEach((recordids) -> {
				allRecordIds.addAll(recordids);
			});
			result.setBillCount(allRecordIds.size());
			Set<String> lotNos = innerDealRecordIds.keySet();
			List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();

			lotNos.forEach((lotNo) -> {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setTitle(ResManager.loadKDString("回退失败。", "VMIInnerDealService_18", "scmc-pm-vmi", new Object[0]));
				String msg = String.format(ResManager.loadKDString("结算批号“%1$s”回退失败，内部交易单据暂不支持结算回退。", "VMIInnerDealService_19", "scmc-pm-vmi", new Object[0]), lotNo);
				errorInfo.setMessage(msg);
				errorInfo.setLevel(ErrorLevel.Error);
				allErrorInfo.add(errorInfo);
			});
			result.setSuccess(false);
			result.setAllErrorInfo(allErrorInfo);
		}

		return result;
	}
	/**
	 * Field keys copied from entryinfo in manual settlement; each one is set on the entry, and a
	 * key the JSON lacks is set as null.
	 */
	private static List<String> fieldList = new ArrayList<>();
	static {
		fieldList.add("qty");
		fieldList.add("baseqty");
		fieldList.add("auxqty");
		fieldList.add("price");
		fieldList.add("priceandtax");
		fieldList.add("amountandtax");
		fieldList.add("ispresent");
	}
}
