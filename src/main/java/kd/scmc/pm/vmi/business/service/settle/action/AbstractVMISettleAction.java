/*
 * Holds the shared state of one settlement step and the helpers the steps build on. A runner
 * injects the context, the records keyed by transfer bill id and the optional log through the
 * setters, then calls doAction. The id getters read the context and fall back from the
 * not-inner-deal lists to the full ones, never returning null. operateVirtualBills runs a bill
 * operation on both virtual bill entities, writes failures into the records and narrows the
 * context to the bills that succeeded, so each later step only sees what passed the earlier ones.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * <p>Description: VMI 结算步骤基类</p>
 * One step of the settlement of a (source bill entity, org) group. The steps share the context,
 * the settle records (keyed by transfer bill id) and the settle log, which may be null.
 */
public abstract class AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(AbstractVMISettleAction.class);

    /** 结算上下文 */
    protected VMISettleContext settleContext;

    /** 物权转移单id - 结算记录信息 */
    protected Map<Long, VMISettleRecordInfo> settleRecordInfoMap;

    /** 结算日志 */
    protected VMISettleLogInfo settleLogInfo;

    public void setSettleContext(VMISettleContext settleContext) {
        this.settleContext = settleContext;
    }

    public void setSettleRecordInfoMap(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    public void setSettleLogInfo(VMISettleLogInfo settleLogInfo) {
        this.settleLogInfo = settleLogInfo;
    }

    /**
     * 执行结算步骤
     */
    public abstract void doAction() throws Exception;

    /**
     * 日志步骤开始；没有日志时不记录
     */
    protected void addStepBegin(String stepName) {
        if (settleLogInfo != null) {
            VMISettleLogHelper.addStepBegin(settleLogInfo, stepName, TimeServiceHelper.now());
        }
    }

    /**
     * 日志步骤结束；没有日志时不记录
     */
    protected void addStepEnd() {
        if (settleLogInfo != null) {
            VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
        }
    }

    /**
     * 本次生成的入库虚单id，未生成时为空集合
     */
    protected List<Object> getPurInIds() {
        // The not-inner-deal list wins when set; the full list is only a fallback. A new empty
        // list is returned when both are null, so callers can test isEmpty without a null check.
        List<Object> purInIds = settleContext.getIsNotInnerDealPurInIds();
        if (purInIds == null) {
            purInIds = settleContext.getAllPurInIds();
        }
        return purInIds == null ? new ArrayList<>(0) : purInIds;
    }

    /**
     * 本次生成的库存虚单id，未生成时为空集合
     */
    protected List<Object> getInvIds() {
        List<Object> invIds = settleContext.getInvIds();
        return invIds == null ? new ArrayList<>(0) : invIds;
    }

    /**
     * 本次结算的物权转移单id（去重）
     */
    protected Collection<Long> getTransferBillIds() {
        // Values are transfer bill ids, so the set removes duplicates, e.g. entries {11->1, 12->1,
        // 21->2} give {1, 2}; the same fallback as getPurInIds applies.
        Map<Long, Long> entryIdAndBillIdMap = settleContext.getIsNotInnerDealEntryIdAndBillIdMap();
        if (entryIdAndBillIdMap == null) {
            entryIdAndBillIdMap = settleContext.getTransferEntryIdAndBillIdMap();
        }
        return entryIdAndBillIdMap == null ? new HashSet<>(0) : new HashSet<>(entryIdAndBillIdMap.values());
    }

    /**
     * Runs the operation on this run's purchase-in and inventory virtual bills as one step; only the
     * bills it succeeded on are left in the context for the next step.
     */
    protected void operateVirtualBills(String opKey, String stepName) {
        List<Object> purInIds = getPurInIds();
        List<Object> invIds = getInvIds();
        // Returns before addStepBegin, so a run with no virtual bills leaves no step in the log.
        if (purInIds.isEmpty() && invIds.isEmpty()) {
            return;
        }
        addStepBegin(stepName);
        List<Object> purInSuccessIds = doVirtualBillOperation(opKey, settleContext.getPurInEntity(), purInIds);
        List<Object> invSuccessIds = doVirtualBillOperation(opKey, settleContext.getInvInEntity(), invIds);
        log.info(stepName + " 入库虚单：" + purInSuccessIds + " 库存虚单：" + invSuccessIds);
        // Both purchase-in lists get the same success list, so getPurInIds in the next step sees
        // only the bills that passed here, whichever list it reads.
        settleContext.setIsNotInnerDealPurInIds(purInSuccessIds);
        settleContext.setAllPurInIds(purInSuccessIds);
        settleContext.setInvIds(invSuccessIds);
        addStepEnd();
    }

    /**
     * Runs the operation on the virtual bills of one entity. The bills it fails on give their
     * messages to the records that reference them; an exception fails every record of the run.
     *
     * @return 操作成功的虚单id
     */
    protected List<Object> doVirtualBillOperation(String opKey, String entity, List<Object> billIds) {
        List<Object> successIds = new ArrayList<>(10);
        if (billIds == null || billIds.isEmpty()) {
            return successIds;
        }
        try {
            OperationResult opResult = OperateHelper.invokeBillOp(opKey, entity, billIds.toArray());
            // Success ids are taken even when the result is not a full success, so a partial
            // success still moves those bills forward.
            successIds.addAll(opResult.getSuccessPkIds());
            if (!opResult.isSuccess()) {
                // Only id and billno are loaded, as the failure messages need just these to name
                // the bills.
                List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(entity,
                    "id,billno", new QFilter[] {new QFilter("id", "in", billIds)}));
                Map<Long, String> failMsg = OperateHelper.handleFailInfo(opKey, opResult, bills);
                VMISettleRecordHelper.addTargetBillOpFailMsg(settleRecordInfoMap, failMsg,
                    VMISettleResultEnum.SETTLEFAIL);
            }
            log.info(entity + " " + opKey + " 成功的虚单id为：" + successIds);
        } catch (Exception e) {
            // The stack trace is joined onto the message so the record shows where the call
            // failed.
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            log.error(entity + " " + opKey + " 出错：" + exceptionMsg);
            // Clears ids that may already have been added, so no bill of this entity moves on
            // after an exception, and every transfer bill of the run is marked SETTLEFAIL.
            successIds.clear();
            VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, getTransferBillIds(), exceptionMsg,
                VMISettleResultEnum.SETTLEFAIL);
        }
        return successIds;
    }
}
