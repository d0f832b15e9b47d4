/*
 * Settles VMI ownership transfer bills (pm_transferbill) for one settle type, chosen by the
 * factory. The entry point loads the bills that own the requested entries and drops the other
 * entries. Inner-transaction bills are handed to VMIInnerDealService. The other bills are locked
 * by mutex, grouped by source bill form and org, matched to settle models (which an extension
 * plugin may adjust), and passed through an ordered chain of actions per group, after which
 * settlement records and one operation log are saved. Subclasses supply the before and after hooks
 * and may override the field list, entry filter, action chain and context. The result and
 * settleLogInfo fields are instance state shared by these methods: doSimpleSettle must set
 * settleLogInfo before doSettle, settleOneSrcEntity or deleteFailBill use it.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.action.AbstractVMISettleAction;
import kd.scmc.pm.vmi.business.service.settle.action.AddVirtualBillInfoAction;
import kd.scmc.pm.vmi.business.service.settle.action.DoVirtualBillAuditOperationAction;
import kd.scmc.pm.vmi.business.service.settle.action.DoVirtualBillSubmitOperationAction;
import kd.scmc.pm.vmi.business.service.settle.action.FilterSourceBillAction;
import kd.scmc.pm.vmi.business.service.settle.action.GenereateSettleBillAction;
import kd.scmc.pm.vmi.business.service.settle.action.GetCurrentSettleQtyAction;
import kd.scmc.pm.vmi.business.service.settle.action.SaveSettleRecordAction;
import kd.scmc.pm.vmi.business.service.settle.action.UpdateSettleRecordAction;
import kd.scmc.pm.vmi.business.service.settle.action.WriteBackExcutedQtyAndStatusAction;
import kd.scmc.pm.vmi.business.service.settle.action.WriteBackExcutedStatusAction;
import kd.scmc.pm.vmi.business.service.settle.factory.VMISettleFactory;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.sdk.scmc.pm.extpoint.IVMISettleCasePlugin;

/**
 * <p>Description: VMI 结算相关的服务类</p>
 */
public abstract class VMISettleService {
    private final static Log log = LogFactory.getLog(VMISettleService.class);
    /** 操作日志信息内容 */
    private VMISettleLogInfo settleLogInfo;

    /** 结算返回结果 */
    private VMISettleResult result = new VMISettleResult();

    /**
     * <p>VMI 结算方法</p>
     * @param settleParam 结算参数
     * @return 结算结果
     */
    public static VMISettleResult vmiSettle(VMISettleParam settleParam) {
        log.info("vmiSettle方法 结算参数为：" + settleParam);
        // The factory returns the subclass instance for the settle type; a null instance means the
        // type is unknown, and the call fails before any bill is loaded.
        VMISettleService vmiSettleService = VMISettleFactory.getInstance(settleParam.getSettleType());
        if (vmiSettleService == null) {
            throw new KDBizException(
                    ResManager.loadKDString("结算失败，未找到对应的结算类型。", "VMISettleService_15", "scmc-pm-vmi", new Object[0]));
        }
        // Every bill-level outcome, including failures, comes back inside the result; only the
        // unknown-type case and exceptions rethrown from the non-inner branch leave this method as
        // exceptions.
        return vmiSettleService.excuteSettle(settleParam);
    }

    /**
     * Runs two passes over the same loaded bills: inner-transaction bills first, then the
     * remaining bills, which are locked. Both passes write into the shared result field, so the
     * value returned reflects both.
     */
    private VMISettleResult excuteSettle(VMISettleParam settleParam) {
        // 记录结算的起始时间
        long startTime = System.currentTimeMillis();
        // Only the keys (entry ids) drive the query here; the bill ids are used again only when
        // rebuildSettleParam rebuilds the map.
        Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
        // The filter matches any entry id, so each matching bill is loaded whole, with all of its
        // entries, and in srcbillform order; entries that were not asked for are removed by the
        // filter call that follows.
        DynamicObject[] settleBills =
                BusinessDataServiceHelper.load("pm_transferbill", getSelectField(),
                        new QFilter[] {new QFilter("billentry.id", "in", transferEntryIdAndBillIdMap.keySet())},
                        "srcbillform");
        // 行过滤
        settleBills = filterNeedSettleTransferBills(settleBills, transferEntryIdAndBillIdMap);

        // 若存在内部交易单据则先优先内部交易单据。
        DynamicObject[] innerDealBills = getIsInnerDealBill(settleBills, true);

        /************************************************************* 内部交易结算begin **************************/
        if (!CommonUtils.isNull(innerDealBills)) {
            // 若存在内部交易单据则以内部交易单据重组结算参数，以供后续使用
            VMISettleParam innerSettleParam = rebuildSettleParam(innerDealBills, settleParam);
            // 进行内部交易结算。
            result = doInnerDealSettle(innerSettleParam, innerDealBills);
        }
        /************************************************************* 内部交易结算end **************************/

        // 非内部交易结算
        DynamicObject[] notInnerDealsettleBills = getIsInnerDealBill(settleBills, false);
        // Mutex release and metric reporting happen only in this branch, so a run that holds only
        // inner-transaction bills reports no metric.
        if (!CommonUtils.isNull(notInnerDealsettleBills)) {
            // Starts as an empty set so the finally block can test it even when addMutex throws
            // before returning.
            Set<Long> addMutexSuccessIds = new HashSet<>(10);
            try {
                // 进行互斥处理，防止重复处理
                addMutexSuccessIds = addMutex(notInnerDealsettleBills);
                // The hook runs before the empty check, so subclasses see the locked ids even when
                // none were locked.
                afterMutexControl(addMutexSuccessIds);
                // When no bill could be locked, the method returns what the inner pass left in
                // result, or the initial empty result. The finally block still runs, but it has
                // nothing to release.
                if (addMutexSuccessIds.isEmpty()) {
                    return result;
                }
                // The list is copied into an ArrayList because the list view from Arrays.asList
                // does not support remove.
                List<DynamicObject> list = new ArrayList<>(Arrays.asList(notInnerDealsettleBills));
                // 从后往前删除加互斥失败的单据。
                for (int i = list.size() - 1; i >= 0; i--) {
                    DynamicObject bill = list.get(i);
                    // Bill primary keys are read as Long here and in the mutex maps; any other key
                    // type would fail the cast.
                    Long pkValue = (Long)bill.getPkValue();
                    // Walking backwards keeps the indexes of the elements not yet visited valid
                    // after each remove, so a bill that another run has locked is skipped rather
                    // than settled twice.
                    if (!addMutexSuccessIds.contains(pkValue)) {
                        list.remove(i);
                    }
                }
                // From here on, only the bills this call has locked are settled.
                notInnerDealsettleBills = list.toArray(new DynamicObject[0]);
                // 按照非内部交易重构结算参数
                VMISettleParam isNotInnerSettleParam = rebuildSettleParam(notInnerDealsettleBills, settleParam);
                // 经典模式结算处理
                result.merge(doSimpleSettle(isNotInnerSettleParam, notInnerDealsettleBills));
            } catch (Exception e) {
                log.error("VMI结算非内部交易结算出错，", e);
                // The exception is logged and rethrown unchanged; the finally block below still
                // releases the locks before it propagates.
                throw e;
            }
            // 结算完成之后释放互斥
            finally {
                // Only the ids locked by this call are released, so locks held by a concurrent
                // settlement on other bills stay in place.
                if (addMutexSuccessIds != null && !addMutexSuccessIds.isEmpty()) {
                    VMIMutexHelper.releaseVMIOPMutex(addMutexSuccessIds);
                }
                // Metric reporting has its own try so that a reporting error cannot replace the
                // settlement result or an exception already being rethrown.
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    // 记录结算的耗时
                    long costTime = currentTimeMillis - startTime;
                    // 结算时长大于3s上报结算可观测性指标
                    if (costTime >= 3 * 1000) {
                        // For example, a run over 2 loaded bills that took 4500 ms reports the
                        // labels settleType, dataCount "2" and cost "4500" with the value 4500.
                        // dataCount counts every loaded bill, including inner-transaction ones.
                        Map<String, String> labels = new HashMap<>();
                        labels.put("settleType", settleParam.getSettleType().getValue());
                        labels.put("dataCount", String.valueOf(settleBills.length));
                        labels.put("cost", String.valueOf(costTime));
                        BizMetricsServiceHelper.bizMetrics("vmi_settle", TimeServiceHelper.now(), labels, costTime);
                    }
                } catch (Exception e) {
                    // A failure to report is only logged, because the settlement itself has
                    // already finished.
                    log.error("VMI结算可观测指标上报异常", e);
                }
            }
        }
        return result;
    }

    /**
     * Builds a map from bill id to bill number for the mutex helper, which returns the subset of
     * ids it locked. Null or empty input returns an empty set without calling the helper.
     */
    private Set<Long> addMutex(DynamicObject[] settleBills) {
        Map<Long, String> billIdAndNo = new HashMap<>(10);
        Set<Long> addMutexSuccessIds = new HashSet<>(10);
        if (settleBills == null || settleBills.length == 0) {
            return addMutexSuccessIds;
        }
        for (int i = 0; i < settleBills.length; i++) {
            DynamicObject bill = settleBills[i];
            Long pkValue = (Long)bill.getPkValue();
            String billno = bill.getString("billno");
            billIdAndNo.put(pkValue, billno);
        }
        // The returned set may be smaller than the input; excuteSettle drops the bills that are
        // missing from it.
        addMutexSuccessIds = VMIMutexHelper.addDoVMIOPMutex(billIdAndNo);
        return addMutexSuccessIds;
    }

    /**
     * 增加互斥控制后，做的其他处理。
     *
     * @param addMutexSuccessIds 加互斥成功的单据id
     */
    protected void afterMutexControl(Set<Long> addMutexSuccessIds) {}

    /**
     * 根据待处理的结算单据重构结算参数
     * @param settleBills 待结算的单据
     * @param settleParam 原结算参数
     * @return 新结算参数
     */
    private VMISettleParam rebuildSettleParam(DynamicObject[] settleBills, VMISettleParam settleParam) {
        // An empty bill array returns the caller's param itself, not a copy.
        if (CommonUtils.isNull(settleBills)) {
            return settleParam;
        }
        // The rebuilt map holds only the entries still on these bills. For example, with an
        // original map {11→1, 12→1, 21→2} and bill 2 inner, the inner param gets {21→2} and the
        // other param gets {11→1, 12→1}.
        Map<Long, Long> sourceMap = new HashMap<>(10);
        for (int i = 0; i < settleBills.length; i++) {
            DynamicObject settleBill = settleBills[i];
            Long billId = (Long)settleBill.getPkValue();
            DynamicObjectCollection billEntry = settleBill.getDynamicObjectCollection("billentry");
            if (!CommonUtils.isNull(billEntry)) {
                for (DynamicObject entry : billEntry) {
                    Long entryId = (Long)entry.getPkValue();
                    sourceMap.put(entryId, billId);
                }
            }
        }
        // The new param keeps the settle type and the extra parameter map of the original, so
        // flags such as updateOpUser still reach doSimpleSettle.
        VMISettleParam param = new VMISettleParam(settleParam.getSettleType());
        param.setParam(settleParam.getParam());
        param.setTransferEntryIdAndBillIdMap(sourceMap);
        return param;
    }

    /**
     * Splits bills by the isintertransaction flag. Because excuteSettle calls this once with true
     * and once with false, each bill lands in exactly one of the two passes. Null or empty input
     * gives an empty array, never null.
     */
    private DynamicObject[] getIsInnerDealBill(DynamicObject[] settleBills, boolean isInner) {
        if (settleBills == null || settleBills.length == 0) {
            return new DynamicObject[] {};
        }
        List<DynamicObject> bills = new ArrayList<>(10);
        for (int i = 0; i < settleBills.length; i++) {
            DynamicObject settleBill = settleBills[i];
            boolean isInnerFromDB = settleBill.getBoolean("isintertransaction");
            if (isInner == isInnerFromDB) {
                bills.add(settleBill);
            }
        }
        return bills.toArray(new DynamicObject[] {});
    }

    /**
     * Runs the steps in order: param check, before hook, log context, model lookup, grouping,
     * model check, per-group settlement, then the after hook. Each early exit marks the shared
     * result as failed and returns it.
     */
    private VMISettleResult doSimpleSettle(VMISettleParam settleParam, DynamicObject[] settleBills) {
        // This assignment replaces the shared log object; doSettle, settleOneSrcEntity and
        // deleteFailBill read this field, so it must happen first.
        settleLogInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
        VMISettleLogHelper.addStepBegin(settleLogInfo, ResManager.loadKDString("结算开始", "VMISettleService_16", "scmc-pm-vmi"),
                TimeServiceHelper.now());
        // 基础校验
        String checkParamErrorStr = checkSettleParam(settleParam);
        // When the param check fails, the result is marked failed with the same message that is
        // tagged on the log, and the step is closed without running any settlement.
        if (!StringUtils.isBlank(checkParamErrorStr)) {
            settleLogInfo.addSettleLogTag(checkParamErrorStr);
            result.setSuccess(false);
            result.setMessage(checkParamErrorStr);
            VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
            return result;
        }

        // 结算前处理
        settleBills = beforeDoSettleAction(settleBills, settleParam);

        // 存入日志上下文
        VMISettleLogHelper.addTransferBillInfo(settleLogInfo, settleBills);

        // 获取待结算物权转移单的行id与单id
        Map<Long, Long> transferEntryIdAndBillIdMap = getSettleTransferEntryIdAndBillIdMap(settleBills);
        // The map is taken after beforeDoSettleAction, so it reflects any bills or entries the
        // subclass hook added or removed.
        log.info("vmiSettle方法 结算方式差异处理后的待结算的行id与单id为 ： " + transferEntryIdAndBillIdMap);

        // 获取结算模型
        Map<String, List<VMISettleModelInfo>> settleModelInfoMap = getSettleModelFromSettleBills(settleBills);
        // Models are keyed by source bill form, the same key groupBySrcEntity uses, which lets
        // checkSettleModel compare the two key sets.
        log.info("vmiSettle方法 获取的结算模型的信息为：" + settleModelInfoMap);

        // 按照上游单据实体和组织分组。
        Map<String, Map<Long, List<DynamicObject>>> groupBySrcBillEntity = groupBySrcEntity(settleBills);

        // 检验结算模型。
        String checkSettleModelErrMsg = checkSettleModel(groupBySrcBillEntity, settleModelInfoMap);
        // A non-null, non-empty message means that some source form has no model, that no model
        // exists at all, or that a bill has no source form. No bill is settled in that case.
        if (!CommonUtils.isNull(checkSettleModelErrMsg)) {
            // 存入日志上下文
            settleLogInfo.addSettleLogTag(checkSettleModelErrMsg);
            // The log is saved here because doSettle, which saves it on the normal path, is
            // skipped when the model check fails.
            VMISettleLogHelper.addStepBegin(settleLogInfo, ResManager.loadKDString("结算完成", "VMISettleService_17", "scmc-pm-vmi"),
                    TimeServiceHelper.now());
            // 操作日志
            VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
            result.setSuccess(false);
            result.setMessage(checkSettleModelErrMsg);
            return result;
        }
        // 进行结算
        result = doSettle(settleModelInfoMap, groupBySrcBillEntity, settleParam);

        // 更新操作人
        if (settleParam.getParam() != null && "true".equals(settleParam.getParam().get("updateOpUser"))) {
            // The flag is set only when the param map holds the exact string "true" under
            // updateOpUser; a missing map or any other value leaves it unchanged.
            result.setUpdateOpUser(true);
        }

        // 结算动作后置处理。
        afterDoSettleAction(result);

        // The after hook has already run on this same object, so changes it makes to the result
        // are returned as well.
        return result;
    }

    /**
     * Inner-transaction bills skip this class's mutex, model check and action chain;
     * VMIInnerDealService receives them as a list together with the rebuilt inner param.
     */
    private VMISettleResult doInnerDealSettle(VMISettleParam settleParam, DynamicObject[] settleBills) {
        List<DynamicObject> nullObject = new ArrayList<>(10);
        Collections.addAll(nullObject, settleBills);
        return VMIInnerDealService.innerDealSettle(nullObject, settleParam);
    }

    /**
     * Iterates source form groups, then org groups within each. For each org group it picks a
     * model, builds records, runs the action chain and saves the records. The first exception
     * stops all later groups and is turned into a failed result; the records and the log are still
     * saved in finally. Returns the shared result field.
     */
    private VMISettleResult doSettle(Map<String, List<VMISettleModelInfo>> schemes,
        Map<String, Map<Long, List<DynamicObject>>> groupBySrcBillEntity, VMISettleParam settleParam) {
        // The trace span is closed by try-with-resources when the method returns.
        try (TraceSpan span = Tracer.create(this.getClass().getName(), "doSettle");) {
            // 堆栈信息是否显示
            boolean showStackTrace = true;
            // 声明记录信息变量。
            Map<Long, VMISettleRecordInfo> settleRecordInfoMap = null;
            // 是否保存了结算结果记录
            Boolean recordSaved = null;
            // Groups settled before a failing group keep their merged results and saved records;
            // only the failing group and the groups after it are affected.
            try {
                for (Map.Entry<String, Map<Long, List<DynamicObject>>> entityAndSettleBills : groupBySrcBillEntity
                    .entrySet()) {
                    String entityKey = entityAndSettleBills.getKey();
                    Map<Long, List<DynamicObject>> srcBillEntityAndSettleBills = entityAndSettleBills.getValue();
                    // A source form with no org groups is skipped rather than treated as an error.
                    if (srcBillEntityAndSettleBills == null || srcBillEntityAndSettleBills.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<Long, List<DynamicObject>> orgEntityAndSettleBills : srcBillEntityAndSettleBills
                        .entrySet()) {
                        // An org id of 0 comes from groupBySrcEntity for bills without an org; the
                        // model helper then decides whether any model fits it.
                        Long orgId = orgEntityAndSettleBills.getKey();
                        VMISettleModelInfo vmiSettleModelInfo =
                            VMISettleModelHelper.getSuitVMISettleModelInfo(schemes.get(entityKey), orgId);
                        // Turning off stack frames makes the failure message carry only the
                        // configuration text when no model fits the org.
                        if (vmiSettleModelInfo == null) {
                            showStackTrace = false;
                            throw new KDBizException(ResManager.loadKDString("未找到匹配的VMI结算模型，请检查结算配置",
                                "VMISettleRetryService_12", "scmc-pm-vmi", new Object[0]));
                        }
                        List<DynamicObject> transferBills = orgEntityAndSettleBills.getValue();
                        // The entry-to-bill map is rebuilt from this group's bills alone, so the
                        // actions only see entries that belong to this org group.
                        Map<Long, Long> transferEntryIdAndBillIdMap =
                            getSettleTransferEntryIdAndBillIdMap(transferBills.toArray(new DynamicObject[0]));
                        // The record map is replaced for each group, so the catch and finally
                        // blocks see only the most recent group's records, or null if no group got
                        // this far.
                        settleRecordInfoMap = VMISettleRecordHelper.buildTransferBillInfo4Record(transferBills,
                            settleParam);
                        // Reset per org group, once its records are built. Only the save after the
                        // group sets it back to true.
                        recordSaved = false;
                        // 核心处理逻辑
                        result.merge(settleOneSrcEntity(transferBills, transferEntryIdAndBillIdMap, vmiSettleModelInfo,
                            settleParam, settleRecordInfoMap));
                        // 结算记录保存
                        VMISettleRecordHelper.saveVMIRecord(settleRecordInfoMap, false);
                        // Set only after the save returns normally, so a failed save leaves the
                        // flag false and lets finally try once more.
                        recordSaved = true;
                    }
                }
            } catch (Exception e) {
                // The message always starts with the exception text; the stack frames are appended
                // only while showStackTrace is true.
                String stackTrace = e.getMessage();
                if (showStackTrace) {
                    stackTrace += Arrays.toString(e.getStackTrace());
                }
                String errorMsg =
                    String.format(ResManager.loadKDString("结算失败：%1$s。", "VMISettleService_14", "scmc-pm-vmi", new Object[0]), stackTrace);
                log.error(errorMsg);
                // Failure details go onto the current group's records, and every bill id of the
                // param is passed along; with a null record map, what happens depends on the
                // helper.
                VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap,
                    settleParam.getTransferEntryIdAndBillIdMap().values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
                // The same message is tagged on the operation log and set on the result, so both
                // show the same text.
                settleLogInfo.addSettleLogTag(errorMsg);
                result.setSuccess(false);
                result.setMessage(errorMsg);
            } finally {
                try {
                    // A null flag means no group's records were built, so there is nothing to save.
                    // A false flag means a group's records were built but not saved before the
                    // exception, so they are saved here. This way the records of a failed group
                    // still persist, and a group saved before it is not saved again.
                    if (recordSaved != null && !recordSaved) {
                        VMISettleRecordHelper.saveVMIRecord(settleRecordInfoMap, false);
                    }
                    // Success or failure is read from the merged result after the groups have run,
                    // so one failed bill in any group marks the whole log as failed.
                    boolean success = result.isSuccess();
                    if (success) {
                        settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
                    } else {
                        settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
                    }
                    // Per-bill failure messages, keyed by source bill number, are tagged onto the
                    // log even when the overall run succeeded, in which case the map may be empty.
                    settleLogInfo.addSettleLogTag(result.getSettleFailBillNoAndMsgs().toString());
                    VMISettleLogHelper.addStepBegin(settleLogInfo,
                        ResManager.loadKDString("结算完成", "VMISettleService_17", "scmc-pm-vmi"), TimeServiceHelper.now());
                } catch (Exception e) {
                    // An error while saving records or updating the log does not propagate; the
                    // log is marked failed and tagged with the message instead.
                    log.error("VMI结算保存结算记录时出错。", e);
                    String stackTrace = e.getMessage() + Arrays.toString(e.getStackTrace());
                    String errorMsg =
                        String.format(ResManager.loadKDString("结算失败：%1$s。", "VMISettleService_14", "scmc-pm-vmi", new Object[0]), stackTrace);
                    settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
                    settleLogInfo.addSettleLogTag(errorMsg);
                } finally {
                    // The inner finally saves the log once per doSettle call, whatever happened
                    // above.
                    VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
                }
            }
            return result;
        }
    }

    /**
     * 在结算前进行行过滤的处理。
     * @param settleBills 待结算的物权转移单
     * @param transferEntryIdAndBillIdMap 待结算的物权转移单行id与单id
     * @return 过滤后的物权转移单
     */
    protected DynamicObject[] filterNeedSettleTransferBills(DynamicObject[] settleBills, Map<Long, Long> transferEntryIdAndBillIdMap) {
        // Removes, in place, every entry whose id is not a key of the map. A bill whose entries
        // are all removed stays in the array with an empty entry collection, and the caller
        // receives the same array it passed in.
        for (DynamicObject bill : settleBills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            // 倒序遍历，删除行时不影响未遍历的行
            for (int i = billEntrys.size() - 1; i >= 0; i--) {
                DynamicObject entry = billEntrys.get(i);
                Long entryPkValue = (Long)entry.getPkValue();
                // For example, a bill with entries 11, 12 and 13 and map keys {11, 13} keeps 11
                // and 13 and loses 12.
                if (!transferEntryIdAndBillIdMap.containsKey(entryPkValue)) {
                    billEntrys.remove(i);
                }
            }
        }
        return settleBills;
    }

    /**
     * 结算一个上游单据实体的单据
     * @param transferBills 上游单据集合
     * @param transferEntryIdAndBillIdMap 上游单据行ID与单据ID的Map
     * @param vmiSettleModelInfo 结算模型
     * @param settleParam 结算参数
     * @param settleRecordInfoMap 单据ID与结算记录信息的对应表
     * @throws Exception 异常信息
     */
    private VMISettleResult settleOneSrcEntity(List<DynamicObject> transferBills,
        Map<Long, Long> transferEntryIdAndBillIdMap, VMISettleModelInfo vmiSettleModelInfo, VMISettleParam settleParam,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) throws Exception {
        // Builds one context per org group, then runs every action in list order after giving each
        // the context, the record map and the log. An exception from any action stops the
        // remaining actions and propagates to doSettle, which turns it into a failure.
        VMISettleContext context =
            buildVMISettleContext(transferBills, transferEntryIdAndBillIdMap, settleParam, vmiSettleModelInfo);
        // The action list is built fresh for each group, so the actions do not share state across
        // groups except through the record map and the log.
        List<AbstractVMISettleAction> settleActions = getSettleActions(context, settleRecordInfoMap, settleLogInfo);
        for (AbstractVMISettleAction action : settleActions) {
            action.setSettleContext(context);
            action.setSettleRecordInfoMap(settleRecordInfoMap);
            action.setSettleLogInfo(settleLogInfo);
            // 执行Action
            action.doAction();
        }
        context = null;
        // The group's outcome is derived from the record map alone; the actions report success or
        // failure only by updating the records.
        return buildSettleResult(settleRecordInfoMap);
    }

    /**
     * 根据VMI结算记录构建结算结果
     * @return VMI 结算结果
     */
    private VMISettleResult buildSettleResult(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        // This local result shadows the field; doSettle merges it into the shared result.
        VMISettleResult result = new VMISettleResult();
        // 结算失败单据集合。
        List<Long> settleFailId = new ArrayList<>(10);
        // 结算成功单据集合
        List<Long> successId = new ArrayList<>(10);
        // 结算结果记录id集合
        List<Object> recordIds = new ArrayList<>(10);
        // 结算失败单据与失败信息Map
        Map<Long, String> failIdAndErrorMsg = new HashMap<>(10);
        // 结算失败单据编号与失败信息Map
        Map<String, String> failBillNoAndErrorMsg = new HashMap<>(10);
        // 整单结算成功
        boolean success = true;
        // For example, records {1: success with record id 900, 2: failed with "qty short"} give
        // success false, failIds [2], successIds [1], record ids [900] and failure messages {2:
        // "qty short"}.
        for (Map.Entry<Long, VMISettleRecordInfo> entry : settleRecordInfoMap.entrySet()) {
            Long billId = entry.getKey();
            VMISettleRecordInfo recordInfo = entry.getValue();
            if (!recordInfo.isSettleSuccess()) {
                Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
                if (!CommonUtils.isNull(entryInfos)) {
                    // Whichever entry the map yields first supplies the source bill number used as
                    // the key for the failure message.
                    VMISettleRecordEntryInfo row = entryInfos.entrySet().iterator().next().getValue();
                    if (row != null) {
                        // Two failed bills with the same source bill number keep only the message
                        // stored last.
                        failBillNoAndErrorMsg.put(row.getSrcBillNumber(), recordInfo.getSettledetails());
                    }
                }
                success = false;
                settleFailId.add(billId);
                failIdAndErrorMsg.put(billId, recordInfo.getSettledetails());
            } else {
                recordIds.add(recordInfo.getId());
                successId.add(billId);
            }
        }
        // A single failed record makes the whole group unsuccessful, even when other bills in it
        // succeeded.
        result.setSuccess(success);
        result.setFailIds(settleFailId);
        result.setSuccessIds(successId);
        result.setSettleSuccessRecordIds(recordIds);
        result.setSettleFailMsgs(failIdAndErrorMsg);
        result.setSettleFailBillNoAndMsgs(failBillNoAndErrorMsg);
        return result;
    }

    /**
     * 获取结算单据的结算模型，注意按照上游单据分组。
     * @param settleBills 物权转移单单据
     * @return 分组后的结算模型集合。上游单据分组、单据结算模型
     */
    protected Map<String, List<VMISettleModelInfo>> getSettleModelFromSettleBills(DynamicObject[] settleBills) {
        // 上游单据实体和组织对应的 结算模型
        Map<String, List<VMISettleModelInfo>> vmiSettleModelInfos = new HashMap<>(10);
        // Collects the distinct source form ids so each model is queried once, however many bills
        // share a source form.
        HashSet<String> srcEntitys = new HashSet<>();

        for (DynamicObject bill : settleBills) {
            DynamicObject srcEntityDymObj = bill.getDynamicObject("srcbillform");
            // A bill without a source bill form is left to checkSettleModel, which reports it.
            if (srcEntityDymObj == null) {
                // No key is added for such a bill, so the query includes only the forms that are
                // present.
                continue;
            }
            // Source form primary keys are strings, and they are the same keys groupBySrcEntity
            // uses.
            String srcEntityDymObjPkValue = (String)srcEntityDymObj.getPkValue();
            srcEntitys.add(srcEntityDymObjPkValue);
        }
        List<String> list = new ArrayList<>(srcEntitys);
        // When no model is found, an empty map is returned, which checkSettleModel reports as "no
        // model configured".
        Map<Object, DynamicObject> settleModelDym = VMISettleModelHelper.querySettleModel(list);
        if (settleModelDym == null || settleModelDym.isEmpty()) {
            return vmiSettleModelInfos;
        }
        List<DynamicObject> settleModelList = new ArrayList<>(settleModelDym.values());
        // The plugin sees all the bills and all the queried models, and may replace the list
        // before it is converted into model info objects.
        settleModelList = getExtPluginSettleModel(settleBills, settleModelList);
        if (settleModelDym == null || settleModelDym.isEmpty()) {
            return vmiSettleModelInfos;
        }
        // 转换为结算模型对象。
        vmiSettleModelInfos = VMISettleModelHelper.convertModelInfoList(settleModelList);
        // The converted map is what doSettle indexes by source form id through schemes.get.
        return vmiSettleModelInfos;
    }

    /**
     * <p>调整结算模型，取消或者替换结算模型</p>
     * @param settleBills 物权转移单集合
     * @param settleModelList 原结算模型
     * @return 调整后的结算模型集合
     */
    private List<DynamicObject> getExtPluginSettleModel(DynamicObject[] settleBills,
        List<DynamicObject> settleModelList) {
        // Any plugin error is only logged, and the queried models are used unchanged.
        try {
            PluginProxy<IVMISettleCasePlugin> pluginProxy =
                PluginProxy.create(null, IVMISettleCasePlugin.class, "SCMC_PM_VMISETTLE_ADJUSTSETTLEMODEL", null);
            // An effectively final copy is needed because the anonymous class captures it.
            List<DynamicObject> finalSettleModelList = settleModelList;
            List<List<DynamicObject>> modelList =
                pluginProxy.callReplace(new PluginCall<IVMISettleCasePlugin, List<DynamicObject>>() {
                    @Override
                    public List<DynamicObject> call(IVMISettleCasePlugin ivmiSettleCasePlugin) {
                        return ivmiSettleCasePlugin.adjustSettleModel(settleBills, finalSettleModelList);
                    }
                });
            if (modelList != null && !modelList.isEmpty()) {
                List<DynamicObject> models = modelList.get(0);
                if (models != null && !models.isEmpty()) {
                    settleModelList = models;
                }
            }
        } catch (Exception e) {
            log.error("调用扩展点出错。", e);
        }
        return settleModelList;
    }

    /**
     * 按上游单据实体和组织分组
     * @param settleBills 待分组物权转移单
     * @return 按上游单据实体和组织分组后的物权转移单
     */
    private Map<String, Map<Long, List<DynamicObject>>> groupBySrcEntity(DynamicObject[] settleBills) {
        // Builds source form id → org id → bills. A bill without a source form is stored under the
        // null key, which checkSettleModel rejects, and a bill without an org goes under 0L. For
        // example, bills (A, org 5), (A, org 5) and (B, no org) give {A: {5: [b1, b2]}, B: {0:
        // [b3]}}.
        Map<String, Map<Long, List<DynamicObject>>> map = new HashMap<>(10);
        for (DynamicObject bill : settleBills) {
            DynamicObject srcBillEntityDym =
                (DynamicObject)bill.get("srcbillform");
            String srcBillEntity = srcBillEntityDym == null ? null : (String)srcBillEntityDym.getPkValue();
            DynamicObject org = bill.getDynamicObject("org");
            Long orgId = org == null ? 0L : org.getLong("id");
            Map<Long, List<DynamicObject>> oneSrcEntitySettleBills =
                map.computeIfAbsent(srcBillEntity, k -> new HashMap<>(4));
            oneSrcEntitySettleBills.computeIfAbsent(orgId, k -> new ArrayList<>()).add(bill);
        }
        return map;
    }

    /**
     * 获取物权转移单的行ID与单ID之间的对应关系
     * @param settleBills 物权转移单
     * @return 物权转移单的行ID与单ID之间的对应关系
     */
    protected Map<Long, Long> getSettleTransferEntryIdAndBillIdMap(DynamicObject[] settleBills) {
        // Maps each entry id to its bill id over the entries still on the bills. Bills with no
        // entries add nothing, so an empty map results when every entry was filtered out.
        Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();
        for (DynamicObject bill : settleBills) {
            Long billId = (Long)bill.getPkValue();
            DynamicObjectCollection billentry = (DynamicObjectCollection)bill.get("billentry");
            if (billentry != null && billentry.size() > 0) {
                for (int i = 0; i < billentry.size(); i++) {
                    Long billEntryId = (Long)((DynamicObject)billentry.get(i)).getPkValue();
                    transferEntryIdAndBillIdMap.put(billEntryId, billId);
                }
            }
        }
        return transferEntryIdAndBillIdMap;
    }

    /**
     * 检查结算参数
     * @param settleParam 结算参数
     * @return 错误信息，校验通过时返回null
     */
    private String checkSettleParam(VMISettleParam settleParam) {
        // With the rebuilt param, an empty map means that every requested entry was filtered out
        // or dropped by the split, and settlement stops with the "no data to settle" message.
        if (settleParam == null) {
            log.error("结算参数为空，不能进行结算");
            return ResManager.loadKDString("结算参数为空，不能进行结算", "VMISettleService_1", "scmc-pm-vmi", new Object[0]);
        }
        Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
        if (CommonUtils.isNull(transferEntryIdAndBillIdMap)) {
            log.error("待结算数据为空。");
            return ResManager.loadKDString("待结算数据为空。", "VMISettleService_2", "scmc-pm-vmi", new Object[0]);
        }
        return null;
    }

    /**
     * These are the only fields loaded on the bills and entries that the actions and hooks work
     * with; a subclass that needs more fields overrides this list.
     */
    protected String getSelectField() {
        return "org,purorg,billno,biztime,isintertransaction,srcbillform,billentry.material,billentry.unit,billentry.qty,billentry.baseunit,billentry.baseqty,billentry.supplier,"
            + "billentry.auxunit,billentry.auxqty,billentry.ispresent,billentry.entrysettleorg,billentry.entryreqorg,billentry.joinqty,billentry.joinbaseqty,billentry.joinauxqty,"
            + "billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid,billentry.price,billentry.seq,billentry.istax,"
            + "billentry.taxrateid,billentry.taxrate,billentry.amountandtax,billentry.priceandtax,billentry.srcbillnumber,billentry.srcbillid";
    }

    /**
     * 获取当前的结算Action对象
     * @param context 上下文参数
     * @param settleRecordInfoMap 结算关系数据集合
     * @param logInfo 日志对象数据
     * @return 结算Action对象
     */
    protected List<AbstractVMISettleAction> getSettleActions(VMISettleContext context,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap, VMISettleLogInfo logInfo) {
        // The actions run in list order against the same context and record map, so reordering the
        // list changes what each action finds there. Subclasses can override this to insert,
        // replace or drop steps.
        List<AbstractVMISettleAction> actions = new ArrayList<>();
        // 过滤源单
        actions.add(new FilterSourceBillAction(context, settleRecordInfoMap));
        // 获取本次结算数量
        actions.add(new GetCurrentSettleQtyAction(context, settleRecordInfoMap));
        // 生成结算单据
        actions.add(new GenereateSettleBillAction(context, settleRecordInfoMap));
        // 补充虚单相关信息
        actions.add(new AddVirtualBillInfoAction(context, settleRecordInfoMap));
        // 保存结算记录
        actions.add(new SaveSettleRecordAction(context, settleRecordInfoMap));
        // 回写执行状态
        actions.add(new WriteBackExcutedStatusAction(context, settleRecordInfoMap));
        // 提交虚单
        actions.add(new DoVirtualBillSubmitOperationAction(context, settleRecordInfoMap));
        // 审核虚单
        actions.add(new DoVirtualBillAuditOperationAction(context, settleRecordInfoMap));
        // 更新结算记录
        actions.add(new UpdateSettleRecordAction(context, settleRecordInfoMap));
        // 回写执行数量与状态
        actions.add(new WriteBackExcutedQtyAndStatusAction(context, settleRecordInfoMap));
        return actions;
    }

    /**
     * 结算前处理。
     * @param settleBills 待结算单据
     * @param settleParam 结算参数
     * @return 新的待结算单据
     */
    protected abstract DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam);

    /**
     * 结算后处理
     * @param result 结算结果
     */
    protected abstract void afterDoSettleAction(VMISettleResult result);

    /**
     * 校验结算模型
     * @param groupBySrcBillEntity 按上游单据实体分组的物权转移单
     * @param schemes 按上游单据实体分组的结算模型
     * @return 错误信息，校验通过时返回null
     */
    private String checkSettleModel(Map<String, Map<Long, List<DynamicObject>>> groupBySrcBillEntity,
        Map<String, List<VMISettleModelInfo>> schemes) {
        // 校验结算模型是否存在。
        if (schemes == null || schemes.isEmpty()) {
            // An empty model map fails the whole run before any source form is compared.
            return ResManager.loadKDString("请配置VMI结算模型后再进行结算。", "VMISettleService_9", "scmc-pm-vmi");
        }
        // The lists are copies, so removeAll below does not change the model map or the grouping
        // map.
        List<String> modelEntityList = new ArrayList<>(schemes.keySet());
        List<String> srcEntityList = new ArrayList<>(groupBySrcBillEntity.keySet());
        // A null key comes from a bill whose source form is empty, and it blocks the whole batch.
        if (srcEntityList.contains(null)) {
            return ResManager.loadKDString("物权转移单源单实体为空，无法进行结算，请调整后再试。", "VMISettleService_10", "scmc-pm-vmi");
        }
        // What is left are the source forms with no model. For example, sources [A, B] with models
        // [A] leave [B], which is formatted into the message through the list's toString.
        srcEntityList.removeAll(modelEntityList);
        // 存在未匹配到结算模型的源单实体时返回提示
        if (srcEntityList.size() > 0) {
            return String.format(
                ResManager.loadKDString("“%1$s”未找到匹配的结算模型。", "VMISettleService_11", "scmc-pm-vmi", new Object[0]),
                srcEntityList);
        } else {
            return null;
        }
    }

    /**
     * 初始化结算上下文
     * @param bills 结算物权转移单
     * @param transferEntryIdAndBillIdMap 物权转移单行id与单id
     * @param param 结算参数
     * @param vmiSettleModelInfo 结算模型
     * @return 结算上下文
     */
    protected VMISettleContext buildVMISettleContext(List<DynamicObject> bills, Map<Long, Long> transferEntryIdAndBillIdMap,
        VMISettleParam param, VMISettleModelInfo vmiSettleModelInfo) {
        // vmiSettleModelInfo must be non-null; doSettle throws before calling this when no model
        // fits.
        VMISettleContext context = new VMISettleContext();
        context.setTransferBill(bills);
        context.setSettleType(param.getSettleType());
        context.setTransferEntryIdAndBillIdMap(transferEntryIdAndBillIdMap);
        context.setSettleModelInfo(vmiSettleModelInfo);
        context.setParamMap(param.getParam());
        // The inventory-in entity comes from the model's source bill entity, and the purchase-in
        // entity from the model's purchase-in entity, so different models can target different
        // bill types.
        context.setInvInEntity(vmiSettleModelInfo.getVMISettleSrcBillEntity());
        context.setPurInEntity(vmiSettleModelInfo.getPurInBillEntity());
        return context;
    }

    /**
     * Helper for subclasses. It finds the bills downstream of the given entries through BOTP,
     * subtracts those already named in settlement records, and deletes the rest, provided they are
     * still in status A and, where the entity has the field, flagged as virtual. Errors are
     * logged, not thrown, and it needs settleLogInfo to be set already.
     */
    protected void deleteFailBill(VMISettleParam settleParam) {
        Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
        VMISettleLogHelper.addStepBegin(settleLogInfo,
            ResManager.loadKDString("结算前删除废单（虚单为暂存且未在结算记录中记录）", "VMISettleService_18", "scmc-pm-vmi"),
            TimeServiceHelper.now());
        log.info("结算前删除废单 开始");
        try {
            // 查询BOTP下游虚单
            log.info("结算前删除废单 查询BOTP下游虚单。");
            // Bill ids and entry ids both come from the param map, so only the entries in this run
            // are traced downstream.
            Map<String, Set<Long>> botpBill = queryTargetBillByBotp(transferEntryIdAndBillIdMap);
            // When nothing is found downstream, the method returns at once and writes neither of
            // the closing log steps below.
            if (CommonUtils.isNull(botpBill)) {
                log.info("下游虚单内容为空。");
                return;
            }
            log.info("结算前删除废单 查询BOTP下游虚单结果 " + SerializationUtils.toJsonString(botpBill));
            // 查询结算记录中已记录的虚单。
            Map<String, Set<Long>> recordVirBillIds = queryVMIRecord(transferEntryIdAndBillIdMap);
            // 获取botp有，且结算记录中没有的虚单。
            Map<String, Set<Long>> hasNoRecordTarBill = getHasNoRecordTarBill(botpBill, recordVirBillIds);
            botpBill = null;
            recordVirBillIds = null;
            log.info("结算前删除废单 开始删除废单。" + SerializationUtils.toJsonString(hasNoRecordTarBill));
            excuteDelete(hasNoRecordTarBill);
            VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
        } catch (Exception e) {
            log.error("VMI结算删除废弃虚单时出错。", e);
        }
        log.info("结算前删除废单 结束");
        VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());

    }

    /**
     * For each entity it re-queries the candidate ids and deletes only those still in status A
     * (which the step text treats as temporarily saved) and, where the entity has the
     * isvirtualbill field, flagged as virtual. Blank entity keys and empty id sets are skipped.
     */
    private void excuteDelete(Map<String, Set<Long>> hasNoRecordTarBill) {
        for (Map.Entry<String, Set<Long>> entry : hasNoRecordTarBill.entrySet()) {
            String key = entry.getKey();
            Set<Long> billIds = entry.getValue();
            if (StringUtils.isNotBlank(key) && billIds != null && !billIds.isEmpty()) {
                // 若单据为暂存虚单，可进行删除处理。
                QFilter idFilter = new QFilter("id", "in", billIds);
                QFilter billStatusFilter = new QFilter("billstatus", "=", "A");
                // 增加是否虚单过滤
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(key);
                // Entities without an isvirtualbill property are filtered by status alone.
                if (mainType != null && mainType.findProperty("isvirtualbill") != null) {
                    billStatusFilter.and("isvirtualbill", "=", Boolean.TRUE);
                }
                DynamicObjectCollection idCol = QueryServiceHelper.query(key, "id",
                    new QFilter[] {idFilter, billStatusFilter}, null);
                List<Long> saveBillIds = new ArrayList<>(10);
                idCol.forEach(id -> {
                    saveBillIds.add(id.getLong("id"));
                });
                if (!saveBillIds.isEmpty()) {
                    // Deletion goes through the bill "delete" operation of OperateHelper rather
                    // than a direct data delete, and it is called only when at least one id passed
                    // the filters.
                    OperateHelper.invokeBillOp("delete", key, saveBillIds.toArray());
                }
            }
        }
    }

    /**
     * Computes BOTP bills minus recorded bills for each entity. With no records at all, the BOTP
     * map itself is returned. Otherwise the BOTP sets are reduced in place, and entities left
     * empty are omitted. For example, BOTP {E: [1, 2, 3]} and records {E: [2]} give {E: [1, 3]}.
     */
    private Map<String, Set<Long>> getHasNoRecordTarBill(Map<String, Set<Long>> botpBill,
        Map<String, Set<Long>> recordVirBillIds) {
        Map<String, Set<Long>> hasNoRecordTarBill = new HashMap<>(10);
        if (recordVirBillIds == null || recordVirBillIds.isEmpty()) {
            return botpBill;
        }
        // 计算差集。
        for (Map.Entry<String, Set<Long>> entry : botpBill.entrySet()) {
            String entityNo = entry.getKey();
            Set<Long> botpTarBills = entry.getValue();
            Set<Long> recordBills = recordVirBillIds.get(entityNo);
            if (recordBills == null || recordBills.isEmpty()) {
                hasNoRecordTarBill.put(entityNo, botpTarBills);
                continue;
            }
            botpTarBills.removeAll(recordBills);
            if (botpTarBills.isEmpty()) {
                continue;
            }
            hasNoRecordTarBill.put(entityNo, botpTarBills);
        }
        return hasNoRecordTarBill;
    }

    /**
     * Loads the BOTP target rows for the given transfer entries and groups the target bill ids by
     * target entity number. Each main table id is resolved to its entity key through a local
     * cache, so each table definition is loaded once per call.
     */
    private Map<String, Set<Long>> queryTargetBillByBotp(Map<Long, Long> transferEntryIdAndBillIdMap) {
        Map<String, Set<Long>> botp = new HashMap<>(10);
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry",
            transferEntryIdAndBillIdMap.values().toArray(new Long[0]), transferEntryIdAndBillIdMap.keySet().toArray(
                new Long[0]), OperateHelper.getBFTrackerOperateOption());
        // No target rows gives an empty map, which deleteFailBill treats as nothing to delete.
        if (bfRows == null || bfRows.isEmpty()) {
            return botp;
        }
        // <目标实体表ID, 目标实体编码>
        Map<Long, String> tableIdAndEntityNoMap = new HashMap<>(10);
        for (BFRow row : bfRows) {
            BFRowId id = row.getId();
            Long tbillId = id.getBillId();
            Long tTableId = id.getMainTableId();
            String targetEntityNo = tableIdAndEntityNoMap.get(tTableId);
            if (targetEntityNo == null) {
                TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tTableId);
                targetEntityNo = tableDefine.getEntityKey();
                tableIdAndEntityNoMap.put(tTableId, targetEntityNo);
            }
            // The set for an entity is created on first use and then reused, so each entity ends
            // up with one set of distinct bill ids.
            Set<Long> tBillIds = botp.get(targetEntityNo) == null ? new HashSet<>(10) : botp.get(targetEntityNo);
            tBillIds.add(tbillId);
            botp.put(targetEntityNo, tBillIds);
        }
        return botp;
    }

    /**
     * Reads the settlement records for the given transfer entries and groups both the purchase-in
     * bill ids and the inventory bill ids under their own entity numbers. Rows with a zero id on
     * either side are excluded by the filters.
     */
    private Map<String, Set<Long>> queryVMIRecord(Map<Long, Long> transferEntryIdAndBillIdMap) {
        QFilter srcEntryIdFilter =
            new QFilter("billentry.srcbillentryid", "in", transferEntryIdAndBillIdMap.keySet());
        QFilter purInIdFilter = new QFilter("billentry.purinbillid", "!=", 0L);
        QFilter invIdFilter = new QFilter("billentry.invbillid", "!=", 0L);
        Map<String, Set<Long>> entityNoAndTargetBillIds = new HashMap<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_vmisettlerecord",
            "billentry.purinbillentity as purinbillentity,billentry.purinbillid as purinbillid,"
                + "billentry.invbillentity as invbillentity ,billentry.invbillid as invbillid,"
                + "billentry.srcbillentryid as srcbillentryid", // field
            new QFilter[] {srcEntryIdFilter, purInIdFilter, invIdFilter}, null)) {
            // Each row adds one id to the purchase-in entity's set and one to the inventory
            // entity's set.
            for (Row row : dataSet) {
                String purinbillentity = row.getString("purinbillentity");
                String invbillentity = row.getString("invbillentity");
                Long purinbillid = row.getLong("purinbillid");
                Long invbillid = row.getLong("invbillid");
                Set<Long> purInBills = entityNoAndTargetBillIds.get(purinbillentity) == null ? new HashSet<>(10)
                    : entityNoAndTargetBillIds.get(purinbillentity);
                purInBills.add(purinbillid);
                entityNoAndTargetBillIds.put(purinbillentity, purInBills);
                // Read after the purchase-in put, so equal keys share the set just stored.
                Set<Long> invBills = entityNoAndTargetBillIds.get(invbillentity) == null ? new HashSet<>(10)
                    : entityNoAndTargetBillIds.get(invbillentity);
                invBills.add(invbillid);
                entityNoAndTargetBillIds.put(invbillentity, invBills);
            }
        }
        return entityNoAndTargetBillIds;
    }

    /**
     * Returns the shared result field, so after a run it holds that run's merged outcome.
     */
    public VMISettleResult getResult() {
        return result;
    }
}
