/*
 * Turns the context's non-internal-transaction transfer bills into virtual purchase-in bills first
 * and then virtual inventory bills through conversion rules, and records failures on settle
 * records keyed by transfer bill id. doAction drives generateSettleIsNotInnerDealBill, which
 * pushes and saves each target and, when a step fails, deletes the bills already saved through
 * invokeAndGetSuccessIds. When both pushes succeed, an optional consistency check pairs the two
 * bill sets and deletes mismatches. Results go back into the shared VMISettleContext, while the
 * helper methods update settleRecordInfoMap and settleLogInfo in place.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.BotpHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.helper.VMIVirtualBillValidator;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.pojo.VMIValidateResult;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * Settlement step that reads the transfer bills and parameters from the context and writes back
 * only the ids of the virtual bills it keeps.
 */
public class GenereateSettleBillAction extends AbstractVMISettleAction {

	private static final Log log = LogFactory.getLog(GenereateSettleBillAction.class);
	
	/**
	 * Both arguments become the inherited fields; the record map should hold a record for each
	 * transfer bill id, because addExceptionMsg, buildSaveErrorInfo2Record and
	 * buildPushErrorInfo2Record use the looked-up record directly.
	 */
	public GenereateSettleBillAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
		this.settleContext = context;
		this.settleRecordInfoMap = settleRecordInfoMap;
	}
	
	/**
	 * 全部入库单
	 */
	private List<Object> allPurInIds = new ArrayList<>(10);
	@Override
	public void doAction() throws Exception {
		log.info("生成虚单并保存 开始" + settleContext);
		log.info("生成虚单并保存 开始：" + this.settleRecordInfoMap);
		List<DynamicObject> transferBill = settleContext.getTransferBill();
		// Without transfer bills or the entry-to-bill map there is nothing to push, so the action
		// ends before any bill is generated and allPurInIds is never published.
		if(CommonUtils.isNull(settleContext.getTransferBill()) 
				|| CommonUtils.isNull(settleContext.getTransferEntryIdAndBillIdMap())){
			return;
		}
		//获得配置参数
		Map<String, String> paramMap = settleContext.getParamMap();
		//非内部交易结算 
		generateSettleIsNotInnerDealBill(transferBill,paramMap);
		log.info("非内部交易 下推入库虚单结果为：" + settleContext.getIsNotInnerDealPurInIds());
		log.info("非内部交易 下推库存虚单结果为：" + settleContext.getInvIds());
		// Publishes the purchase-in ids collected in allPurInIds; on every failure path the list
		// stays empty, since ids are added only after both pushes succeed.
		settleContext.setAllPurInIds(allPurInIds);
		log.info("生成虚单并保存 结束" + settleContext);
		log.info("生成虚单并保存 结束：" + this.settleRecordInfoMap);
	}
	
	/**
	 * Copying into a HashSet collapses repeated bill ids: entries 11 and 12 of bill 1 plus entry
	 * 21 of bill 2 give values [1, 1, 2], reduced to {1, 2}, so each record gets the message once.
	 * An exception message marks every bill as a warning, a failed push marks only the bills in
	 * the push failure map, and otherwise every bill is marked as a save failure.
	 */
	private void handleFailGenResult(GenerateTargetResult genAndSaveOpResult, Collection<Long> transferBillIds) {
		// 复制到新容器
		 transferBillIds = new HashSet<>(transferBillIds);

		if (!CommonUtils.isNull(genAndSaveOpResult.getExceptionMsg())) {
			addExceptionMsg(genAndSaveOpResult, transferBillIds);
		} else if (!genAndSaveOpResult.isPushSrcSuccess()) {
			buildPushErrorInfo2Record(genAndSaveOpResult);
		} else {
			buildSaveErrorInfo2Record(transferBillIds, genAndSaveOpResult);
		}
	}
	
	/**
	 * 非内部交易业务逻辑
	 */
	private void generateSettleIsNotInnerDealBill(List<DynamicObject> transferBill,Map<String, String> paramMap) throws Exception {
		// The trace span covers the whole flow and is closed by try-with-resources, early returns
		// included.
		try (TraceSpan span = Tracer.create(getClass().getName(), "generateSettleIsNotInnerDealBill")) {
			// 筛选所有待结算的非内部交易事报单
			Map<Long, Long> isNotInnerDealEntryIdAndBillIdMap = getEntryIdANdBillIdMap(transferBill,false);
			settleContext.setIsNotInnerDealEntryIdAndBillIdMap(isNotInnerDealEntryIdAndBillIdMap);
			log.info("非内部交易 待结算行id和单idMap为：" + isNotInnerDealEntryIdAndBillIdMap);
			log.info("非内部交易 结算的参数为：" + paramMap);
			// 如果事务单据为空，则不必后续的任务
			if (isNotInnerDealEntryIdAndBillIdMap.isEmpty()) {
				return;
			}

			// The values repeat a bill id once per entry; handleFailGenResult removes the repeats,
			// but the delete calls receive the raw collection.
			Collection<Long> tranferBillIds = isNotInnerDealEntryIdAndBillIdMap.values();
			// 下推并保存 入库单
			// 日志
			VMISettleLogHelper.addStepBegin(this.settleLogInfo,
					String.format(ResManager.loadKDString("%1$s 生成入库虚单并保存", "GenereateSettleBillAction_2", "scmc-pm-vmi",
							new Object[0]), this.settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
					new Date());
			// First push: transfer bill entries go to the purchase-in entity under the model's
			// purchase-in rule, and the result carries success, saved and unsaved target ids and
			// the failure messages.
			GenerateTargetResult genPurInAndSaveOpResult = BotpHelper.pushAndSaveTargetBill("pm_transferbill",
					this.settleContext.getPurInEntity(), "billentry",
					this.settleContext.getSettleModelInfo().getToPurInBillRuleID(),
					isNotInnerDealEntryIdAndBillIdMap, paramMap);
			log.info("入库单下推并保存结果：" + genPurInAndSaveOpResult);
			if (!genPurInAndSaveOpResult.isSuccess() ) {
				handleFailGenResult(genPurInAndSaveOpResult, tranferBillIds);
				// Ids in the save-failure list that still load from the purchase-in entity are
				// deleted, and any delete failure is reported back onto the transfer records.
				if (!CommonUtils.isNull(genPurInAndSaveOpResult.getSaveFailTarIds())) {
					List<DynamicObject> purInBills = new ArrayList<>(10);
					List<Object> savePurInBillFailTarIds = genPurInAndSaveOpResult.getSaveFailTarIds();
					log.info("入库失败，返回待删除的入库单据：" + savePurInBillFailTarIds);
					Collections.addAll(purInBills,
							BusinessDataServiceHelper.load(this.settleContext.getPurInEntity(), "id,billno",
									new QFilter[] { new QFilter("id", "in", savePurInBillFailTarIds) }));
					// 调用删除
					List<Object> purInBillIds = new ArrayList<>(10);
					purInBills.forEach(bill -> purInBillIds.add(bill.getPkValue()));
					// Only ids that actually loaded are deleted; if none load, no delete operation
					// is invoked.
					if(purInBills.size()>0) {
						List<Object> purInDeleteSuccessIds = invokeAndGetSuccessIds("delete", this.settleContext.getPurInEntity(),
								purInBillIds, isNotInnerDealEntryIdAndBillIdMap.values(), purInBills);
						log.info("入库失败，删除成功地入库虚单id为：" + purInDeleteSuccessIds);
					}
				}
				// The step is closed before returning, so the inventory push is never attempted
				// after a failed purchase-in push.
				VMISettleLogHelper.addStepEnd(this.settleLogInfo, TimeServiceHelper.now());
				// 结算 失败，继续其他任务
				return;
			}
			VMISettleLogHelper.addStepEnd(this.settleLogInfo, TimeServiceHelper.now());
			VMISettleLogHelper.addStepBegin(this.settleLogInfo,
					String.format(ResManager.loadKDString("%1$s 生成库存虚单并保存", "GenereateSettleBillAction_3", "scmc-pm-vmi",
							new Object[0]), this.settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
					TimeServiceHelper.now());
			// Second push uses the same entry map but the inventory entity and the model's
			// source-bill rule; it runs only after the purchase-in result reported success.
			GenerateTargetResult genSrcBillAndSaveOpResult = BotpHelper.pushAndSaveTargetBill("pm_transferbill",
					this.settleContext.getInvInEntity(), "billentry",
					this.settleContext.getSettleModelInfo().getToVMISettleSrcBillRuleID(),
					isNotInnerDealEntryIdAndBillIdMap, paramMap);
			log.info("库存单下推并保存结果：" + genSrcBillAndSaveOpResult);
			if (!genSrcBillAndSaveOpResult.isSuccess() ) {
				handleFailGenResult(genSrcBillAndSaveOpResult, tranferBillIds);
				//库存单生成保存失败，则同步删除入库单
				List<DynamicObject> purInBills = new ArrayList<>(10);
				// Because the inventory step failed, the purchase-in bills saved successfully by
				// the first push are deleted to undo that step.
				List<Object> savePurInBillSuccessTarIds = genPurInAndSaveOpResult.getSaveSuccessTarIds();
				log.info("库存虚单失败，返回待删除的入库单据：" + savePurInBillSuccessTarIds);
				Collections.addAll(purInBills,
						BusinessDataServiceHelper.load(this.settleContext.getPurInEntity(), "id,billno",
								new QFilter[] { new QFilter("id", "in", savePurInBillSuccessTarIds) }));
				// 调用删除
				List<Object> purInBillIds = new ArrayList<>(10);
				purInBills.forEach(bill -> purInBillIds.add(bill.getPkValue()));
				if(purInBills.size()>0) {
					List<Object> purInDeleteSuccessIds = invokeAndGetSuccessIds("delete", this.settleContext.getPurInEntity(),
							purInBillIds, isNotInnerDealEntryIdAndBillIdMap.values(), purInBills);
					log.info("库存虚单失败，删除成功地入库虚单id为：" + purInDeleteSuccessIds);
				}
				// Inventory bills whose save failed are loaded from the inventory entity, and the
				// delete is then issued against the model's settle source bill entity.
				if (!CommonUtils.isNull(genSrcBillAndSaveOpResult.getSaveFailTarIds())) {
					List<DynamicObject> invBills = new ArrayList<>(10);
					List<Object> saveSrcBillFailTarIds = genSrcBillAndSaveOpResult.getSaveFailTarIds();
					log.info("库存虚单失败，返回待删除的inv单据：" + saveSrcBillFailTarIds);
					Collections.addAll(invBills,
							BusinessDataServiceHelper.load(this.settleContext.getInvInEntity(), "id,billno",
									new QFilter[] { new QFilter("id", "in", saveSrcBillFailTarIds) }));
					// 调用删除
					List<Object> invBillIds = new ArrayList<>(10);
					invBills.forEach(bill -> invBillIds.add(bill.getPkValue()));
					if(invBills.size()>0) {
						List<Object> invDeleteSuccessIds = invokeAndGetSuccessIds("delete", 
								this.settleContext.getSettleModelInfo().getVMISettleSrcBillEntity(),
								invBillIds, isNotInnerDealEntryIdAndBillIdMap.values(), invBills);
						log.info("库存虚单失败，删除成功地库存虚单id为：" + invDeleteSuccessIds);
					}
				}
				VMISettleLogHelper.addStepEnd(this.settleLogInfo, new Date());
			}
			VMISettleLogHelper.addStepEnd(this.settleLogInfo, new Date());
			
			
			
			// Ids reach the context only in this branch; a failed inventory push skips it and
			// writes nothing.
			if (genPurInAndSaveOpResult.isSuccess() && genSrcBillAndSaveOpResult.isSuccess()) {
				List<Object> isNotInnerDealPurInSaveSuccessIds = genPurInAndSaveOpResult.getSaveSuccessTarIds();
				List<Object> invSaveSuccessIds = genSrcBillAndSaveOpResult.getSaveSuccessTarIds();
				
				/*
				 * 一致性校验： 入库虚单 vs 库存虚单
				 */
				if (VMIVirtualBillValidator.isConsistencyValidateEnabled()
						&& !isNotInnerDealPurInSaveSuccessIds.isEmpty() && !invSaveSuccessIds.isEmpty()) {
					// Validation runs only when enabled and both sides saved at least one bill;
					// any exception inside is logged and swallowed, and the id lists as they stand
					// are still published below.
					try {
						String purInFields = VMIVirtualBillValidator.buildValidateSelectFields(this.settleContext.getPurInEntity());
						String invFields = VMIVirtualBillValidator.buildValidateSelectFields(this.settleContext.getInvInEntity());
						// The same logisticsbill = false condition on billentry is applied to both
						// loads, so both sides are filtered alike before pairing.
						QFilter notLogisticsFilter = new QFilter("billentry.logisticsbill", "=", false);
						
						DynamicObject[] purInBillArray = BusinessDataServiceHelper.load(
								this.settleContext.getPurInEntity(), purInFields,
								new QFilter[] { new QFilter("id", "in", isNotInnerDealPurInSaveSuccessIds), notLogisticsFilter });
						DynamicObject[] invBillArray = BusinessDataServiceHelper.load(
								this.settleContext.getInvInEntity(), invFields,
								new QFilter[] { new QFilter("id", "in", invSaveSuccessIds), notLogisticsFilter });
						
						VMIValidateResult pairResult = VMIVirtualBillValidator.validatePair(
								Arrays.asList(purInBillArray), Arrays.asList(invBillArray),
								this.settleContext.getPurInEntity(), this.settleContext.getInvInEntity());
						
						if (pairResult.hasError()) {
							// Failures come back as source entry ids, each mapped through the
							// context's entry-to-bill map to its transfer bill; unmapped entries
							// are skipped. With map {11:1, 12:1, 21:2}, failed entries {11, 21}
							// mark bills 1 and 2.
							Set<Long> failSrcEntryIds = pairResult.getFailSrcEntryIds();
							Set<Long> failTransferBillIds = new HashSet<>();
							Map<Long, Long> entryIdAndBillIdMap = this.settleContext.getIsNotInnerDealEntryIdAndBillIdMap();
							if (entryIdAndBillIdMap != null) {
								for (Long srcEntryId : failSrcEntryIds) {
									Long billId = entryIdAndBillIdMap.get(srcEntryId);
									if (billId != null) {
										failTransferBillIds.add(billId);
									}
								}
							}
							if (!failTransferBillIds.isEmpty()) {
								buildErrorInfo2Record(failTransferBillIds, pairResult.getErrorMsg());
							}
							
							// 有校验错误则删除对应的入库单和库存单
							Set<Object> failPurInIds = pairResult.getFailPurInBillIds();
							if (!failPurInIds.isEmpty()) {
								invokeAndGetSuccessIds("delete", this.settleContext.getPurInEntity(), 
										new ArrayList<>(failPurInIds), tranferBillIds, Arrays.asList(purInBillArray));
							}
							Set<Object> failInvIds = pairResult.getFailInvBillIds();
							if (!failInvIds.isEmpty()) {
								invokeAndGetSuccessIds("delete", this.settleContext.getInvInEntity(),
										new ArrayList<>(failInvIds), tranferBillIds, Arrays.asList(invBillArray));
							}
							
							// 剔除校验失败的单据，后续流程仅使用剩余有效单据
							isNotInnerDealPurInSaveSuccessIds.removeAll(failPurInIds);
							invSaveSuccessIds.removeAll(failInvIds);
							
							VMISettleLogHelper.addStepEnd(this.settleLogInfo, new Date());
							
							if(isNotInnerDealPurInSaveSuccessIds.isEmpty() || invSaveSuccessIds.isEmpty()) {
								return;
							}
						}
						} catch (Exception e) {
						// 校验异常不影响正常流程，仅记录日志并跳过
						log.error("VMIVirtualBillValidator error", e);
					}
				}
				
				settleContext.setInvIds(invSaveSuccessIds);
				// Purchase-in ids go into both the action's accumulator and the context's
				// non-internal list; doAction later publishes the accumulator as all purchase-in
				// ids.
				allPurInIds.addAll(isNotInnerDealPurInSaveSuccessIds);
				this.settleContext.setIsNotInnerDealPurInIds(isNotInnerDealPurInSaveSuccessIds);
			}
		}
	}
	
	
	/**
	 * Runs a bill operation on the given ids and returns the keys the operation reports as
	 * successful. On partial failure the failed ids are the requested ids minus the successful
	 * ones, e.g. requested [5, 6, 7] with success [5] leaves [6, 7], and these go with the
	 * per-bill messages to addDeleteFailMsgToRecord. On an exception the exception and stack-trace
	 * text is attached as a warning to the given transfer bills and the list obtained so far is
	 * returned, empty if the operation itself threw.
	 */
	private List<Object> invokeAndGetSuccessIds(String opKey, String billEntityNumber,
			List<Object> billids, Collection<Long> transferBillIds, List<DynamicObject> tarBillList) {
		List<Object> successIds = new ArrayList<>(10);
		try {
			OperationResult operationResult = OperateHelper.invokeBillOp(opKey, billEntityNumber, billids.toArray());
			successIds = operationResult.getSuccessPkIds();
			if (operationResult.isSuccess()) {
				return successIds;
			}
			List<Long> deleteFailTarBillIds = new ArrayList<>();
			// The cast requires every requested id to be a Long; anything else throws and is
			// handled by the catch below.
			billids.forEach(id -> deleteFailTarBillIds.add((Long) id));
			deleteFailTarBillIds.removeAll(successIds);
			Map<Long, String> opFialMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);
			// Messages are recorded only when there is both a message and at least one id that did
			// not succeed.
			if (!opFialMsg.isEmpty() && !deleteFailTarBillIds.isEmpty()) {
				addDeleteFailMsgToRecord(billEntityNumber, deleteFailTarBillIds, opFialMsg);
			}
			return successIds;
		} catch (Exception e) {
			String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			log.info(opKey + " 操作发生异常：" + exceptionMsg);
			VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, transferBillIds, exceptionMsg, VMISettleResultEnum.WARNNING);
			return successIds;
		}
	}
	
	/**
	 * Maps failed target bills back to their sources: each upstream link row gives the target bill
	 * id, which selects the message, and the source bill id, which selects the settle record. Rows
	 * with a blank message or with a source that has no record are skipped.
	 */
	private void addDeleteFailMsgToRecord(String entity, List<Long> deleteFailTarBillIds, Map<Long, String> opFialMsg) {
		List<BFRow> linkUpRow = BFTrackerServiceHelper.loadBillLinkUp(entity, deleteFailTarBillIds.toArray(new Long[0]), true);
		for (BFRow linkRow : linkUpRow) {
			BFRowId id = linkRow.getId();
			Long billId = id.getBillId();
			String targetBillFailMsg = opFialMsg.get(billId);
			if (StringUtils.isNotBlank(targetBillFailMsg)) {
				BFRowId sId = linkRow.getSId();
				Long srcBillId = sId.getBillId();
				VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(srcBillId);
				if(recordInfo != null) {
				recordInfo.addSettledetails(targetBillFailMsg);}
			}
		}
	}
	
	/**
	 * Marks each given transfer bill as a warning rather than a failure, passing its current
	 * details with the exception text appended.
	 */
	private void addExceptionMsg(GenerateTargetResult genAndSaveOpResult, Collection<Long> tranferBillIds) {
		// A null exception message is treated as an empty string.
		String exceptionMsg = genAndSaveOpResult.getExceptionMsg() == null? "" : genAndSaveOpResult.getExceptionMsg();
		for (Long transferBillId : tranferBillIds) {
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);
			recordInfo.addSettledetails(recordInfo.getSettledetails() + exceptionMsg);
			recordInfo.setSelttleResult(VMISettleResultEnum.WARNNING);
		}
	}
	
	/**
	 * All save-failure messages are joined into one bracketed string in the map's iteration order,
	 * e.g. "a" and "b" give "[a, b]", and that same string is added to every transfer bill, each
	 * marked failed.
	 */
	private void buildSaveErrorInfo2Record(Collection<Long> tranferBillIds, GenerateTargetResult genOpResult) {
		Map<Long, String> saveFailMsgMap = genOpResult.getSaveFailMsgMap();
		String msg = Arrays.toString(saveFailMsgMap.values().toArray());
		for (Long transferBillId : tranferBillIds) {
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);
			recordInfo.addSettledetails(recordInfo.getSettledetails() + msg);
			recordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
		}
	}
	
	/**
	 * Keys of the push-failure map are used directly as transfer bill ids, so only bills the push
	 * reported on are marked failed.
	 */
	private void buildPushErrorInfo2Record(GenerateTargetResult genOpResult) {
		// 下推失败，以异常下推的信息为准
		Map<Long, String> pushFailMsgMap = genOpResult.getPushFailMsgMap();
		for (Map.Entry<Long, String> entry : pushFailMsgMap.entrySet()) {
			VMISettleRecordInfo vmiSettleRecordInfo = settleRecordInfoMap.get(entry.getKey());
			String msg = vmiSettleRecordInfo.getSettledetails() + entry.getValue();
			vmiSettleRecordInfo.addSettledetails(msg);
			vmiSettleRecordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
		}
	}
	
	/**
	 * Besides marking each known transfer bill failed, the whole settle log, when present, is
	 * marked failed and tagged with the message.
	 */
	private void buildErrorInfo2Record(Collection<Long> failTransferBillIds, String errorMsg) {
		for (Long transferBillId : failTransferBillIds) {
			VMISettleRecordInfo recordInfo = this.settleRecordInfoMap.get(transferBillId);
			if(recordInfo != null) {
			  recordInfo.addSettledetails(recordInfo.getSettledetails() + errorMsg);
			  recordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
			}
		}
		if(this.settleLogInfo!=null) {
            this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
            this.settleLogInfo.addSettleLogTag(errorMsg);
		}
	}
	
	/**
	 * Keys are entry ids and values the owning bill id, so a bill with several entries appears
	 * once per entry; only bills whose isintertransaction flag equals innerDeal contribute. An
	 * entry id seen twice keeps the bill id written last.
	 */
	private Map<Long, Long> getEntryIdANdBillIdMap(List<DynamicObject> transferBill, boolean innerDeal) {
		Map<Long, Long> entryIdAndBillIdMap = new HashMap<>(10);
		for (DynamicObject bill : transferBill) {
			Long billId = (Long) bill.getPkValue();
			boolean isInnerDealFlag = bill.getBoolean("isintertransaction");
			if (isInnerDealFlag == innerDeal) {
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				billEntrys.forEach(billEntry -> {
					entryIdAndBillIdMap.put((Long) billEntry.getPkValue(), billId);
				});
			}
		}
		return entryIdAndBillIdMap;
	}

}
