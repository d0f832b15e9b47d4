/*
 * Rolls back one settlement batch by undoing the virtual bills it generated, then saves the
 * outcome on the settlement records. settleReturn drives the work: it refreshes bill statuses,
 * learns the two virtual bill entities through initHeadInfo and groups bill IDs by status with
 * groupByBillStatus. Then it runs, in order, inventory unaudit, purchase-in unaudit, inventory
 * unsubmit, purchase-in unsubmit, inventory delete and purchase-in delete, stopping at the first
 * failure. Each bill operation goes through doVirtualOp, which records failure messages on the
 * shared record map. buildAndsaveOpResult then marks, saves and deletes the records and builds the
 * returned result.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 结算单回退分析处理类
 */
class SettleReturnHandler {
    /**
     * Settlement records keyed by record ID; the field is replaced by the map returned from each
     * status refresh.
     */
    private Map<Long, VMISettleRecordInfo> oneSettleLogRecords;
    //结算记录ID
    private Set<Long> billIds;
    //地入库实体
    private String purInEntity;
    //地库存实体
    private String invEntity;

    //结算记录数据填充
    public SettleReturnHandler(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        this.oneSettleLogRecords = oneSettleLogRecords;
    }

    private final static Log log = LogFactory.getLog(SettleReturnHandler.class);

    /**
     * Description: 结算回退逻辑处理方法
     *
     * @return 回退操作结果
     **/
    public OperationResult settleReturn() {
        // Logs the record IDs of the batch before any status refresh.
        log.info("当前结算回退的结算记录ID为：" + oneSettleLogRecords.keySet());
        //回退部分，重新查询虚单状态
        List<VMISettleRecordInfo> recordInfoList = new ArrayList<>(this.oneSettleLogRecords.values());
        // The list above is taken before this refresh, so grouping below works from the records
        // captured before it; the field keeps the refreshed map.
        this.oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(this.oneSettleLogRecords);
        //获取结算记录ID以及地库存、地入库实体
        initHeadInfo(recordInfoList);

        // Both maps are keyed by bill status code; per the log lines below, "A" is saved, "B"
        // submitted and "C" audited.
        Map<String, HashSet<Object>> statusPurInMap = groupByBillStatus(recordInfoList, this.purInEntity);
        Map<String, HashSet<Object>> statusInvMap = groupByBillStatus(recordInfoList, this.invEntity);

        // When the status exists, this is the same set object held in the map. doVirtualOp adds to
        // it every bill that unaudit or unsubmit moves back, so the delete step later also covers
        // those bills.
        HashSet<Object> saveInvBillIDs = statusInvMap.get("A") == null ? new HashSet<>(10) : statusInvMap.get("A");
        HashSet<Object> savePurInBillIDs = statusPurInMap.get("A") == null ? new HashSet<>(10) : statusPurInMap.get("A");
        log.info("执行虚单操作前为保存状态地库存虚单为：" + saveInvBillIDs);
        log.info("执行虚单操作前为保存状态地入库虚单为：" + savePurInBillIDs);
        //分别执行不同状态下的操作
        HashSet<Object> auditInvBillIDs = statusInvMap.get("C") == null ? new HashSet<>(10) : statusInvMap.get("C");
        log.info("当前为审核状态地库存虚单为：" + auditInvBillIDs);
        //地库存弃审
        if (!CommonUtils.isNull(auditInvBillIDs)) {
            // Passing saveInvBillIDs as the target queues each successfully unaudited inventory
            // bill for deletion.
            OperationResult invUnAuditOp = doVirtualOp(auditInvBillIDs, "unaudit", this.invEntity, saveInvBillIDs);
            //执行完成更新结算记录中结算批次状态。
            if (!invUnAuditOp.isSuccess()) {
                // On inventory unaudit failure, the records are saved first; then the transfer
                // bill execution state is left as executing, using the IDs that did succeed.
                OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
                //更新失败结算记录
                TransferBillHelper.updateTransferBillExcutedStatusAndQty(this.oneSettleLogRecords, VMISettleExcutedStatusEnum.EXCUTION, invUnAuditOp.getSuccessPkIds());
                return operationResult;
            }
            //执行虚单操作之后就要重新查询状态信息，防止用户可能操作虚单导致状态不一致。
            this.oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(this.oneSettleLogRecords);
            //更新结算记录
            TransferBillHelper.updateTransferBillExcutedStatusAndQty(this.oneSettleLogRecords, VMISettleExcutedStatusEnum.EXCUTION, invUnAuditOp.getSuccessPkIds());
        }

        //地入库弃审
        HashSet<Object> auditPurInBillIDs = statusPurInMap.get("C") == null ? new HashSet<>(10) : statusPurInMap.get("C");
        log.info("当前为审核状态地入库虚单为：" + auditPurInBillIDs);
        if (!CommonUtils.isNull(auditPurInBillIDs)) {
            // Purchase-in unaudit runs only after inventory unaudit has fully succeeded, and its
            // successes are queued for purchase-in deletion.
            OperationResult purInUnAuditOp = doVirtualOp(auditPurInBillIDs, "unaudit", this.purInEntity, savePurInBillIDs);
            //执行完成更新结算记录中结算批次状态。
            if (!purInUnAuditOp.isSuccess()) {
                //更新失败结算记录
                OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
                return operationResult;
            }
        }

        //对提交状态的源单进行撤销提交
        HashSet<Object> submitInvBillIDs = statusInvMap.get("B") == null ? new HashSet<>(10) : statusInvMap.get("B");
        log.info("当前为提交状态地库存虚单为：" + submitInvBillIDs);
        if (!CommonUtils.isNull(submitInvBillIDs)) {
            // Unsubmit covers bills that were submitted when grouped; bills unaudited above are
            // not in this set, since each ID was grouped under one status.
            OperationResult invUnSubmitOp = doVirtualOp(submitInvBillIDs, "unsubmit", this.invEntity, saveInvBillIDs);
            //执行完成更新结算记录中结算批次状态。
            if (!invUnSubmitOp.isSuccess()) {
                //更新失败结算记录
                OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
                return operationResult;
            }
        }
        HashSet<Object> submitPurInBillIDs = statusPurInMap.get("B") == null ? new HashSet<>(10) : statusPurInMap.get("B");
        log.info("当前为提交状态地入库虚单为：" + submitPurInBillIDs);
        if (!CommonUtils.isNull(submitPurInBillIDs)) {
            OperationResult purInUnSubmitOp = doVirtualOp(submitPurInBillIDs, "unsubmit", this.purInEntity, savePurInBillIDs);
            //执行完成更新结算记录中结算批次状态。
            if (!purInUnSubmitOp.isSuccess()) {
                //更新失败结算记录
                OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
                return operationResult;
            }
        }
        log.info("执行虚单操作后————为保存状态地库存虚单为：" + saveInvBillIDs);
        log.info("执行虚单操作后————为保存状态地入库虚单为：" + savePurInBillIDs);
        //对保存状态下的源单进行删除。
        if (!CommonUtils.isNull(saveInvBillIDs)) {
            // Deletion takes no target set, because a deleted bill needs no later step.
            OperationResult invDeleteOp = doVirtualOp(saveInvBillIDs, "delete", this.invEntity, null);
            if (!invDeleteOp.isSuccess()) {
                //更新失败结算记录
                OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
                return operationResult;
            }
        }
        if (!CommonUtils.isNull(savePurInBillIDs)) {
            // On purchase-in delete failure, the records are saved and the transfer bills are set
            // to unexecuted for the IDs whose deletion succeeded.
            OperationResult purInDeleteOp = doVirtualOp(savePurInBillIDs, "delete", this.purInEntity, null);
            if (!purInDeleteOp.isSuccess()) {
                //更新失败结算记录
                OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
                //更新结算执行状态以及执行数量信息。
                TransferBillHelper.updateTransferBillExcutedStatusAndQty(this.oneSettleLogRecords, VMISettleExcutedStatusEnum.UNEXCUTED, purInDeleteOp.getSuccessPkIds());
                return operationResult;
            }
        }
        //更新结算回退状态
        OperationResult operationResult = buildAndsaveOpResult(this.oneSettleLogRecords);
        //更新结算记录以及结算执行状态以及执行数量信息。
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(this.oneSettleLogRecords, VMISettleExcutedStatusEnum.UNEXCUTED, null);
        return operationResult;
    }

    //删除已经回退成功的转寄售结算信息
    private void deleteRecordByResult(List<Object> successPkIds) {
        // Settlement record entity whose rows are removed once their rollback has succeeded.
        String entityName = "pm_vmisettlerecord";
        // Only IDs that still exist in the database are kept, so the delete operation is never
        // handed IDs that are already gone.
        DynamicObjectCollection query = QueryServiceHelper.query(this.getClass().getName(), entityName, "id",
                new QFilter[]{new QFilter("id", "in", successPkIds)}, null);
        List<Object> deleteIds = new ArrayList<>(successPkIds.size());
        query.forEach(dym -> {
            deleteIds.add(dym.get("id")) ;
        });
        if(!CommonUtils.isNull(deleteIds)){
            OperateHelper.invokeBillOp("delete",entityName,deleteIds.toArray());
        }
    }

    /**
     * Runs one bill operation on a set of virtual bills. An empty or null set returns a fresh
     * OperationResult without calling anything. Failures are written onto the settlement records,
     * either from the operation result or from a caught exception. When successAddTarget is not
     * null, each ID that succeeded is added to it, even if the overall operation failed.
     */
    private OperationResult doVirtualOp(HashSet<Object> virtualBillIDs, String opKey, String entity, HashSet<Object> successAddTarget) {

        //未操作时直接返回空结果集。
        OperationResult OpResult = new OperationResult();
        if (!CommonUtils.isNull(virtualBillIDs)) {
            try {
                BigDecimal beginTime = BigDecimal.valueOf(System.currentTimeMillis());
                // The set must hold only Long values for this array conversion; any other element
                // type throws here and is handled by the catch block below.
                OpResult = OperateHelper.invokeBillOp(opKey, entity, virtualBillIDs.toArray(new Long[0]));
                BigDecimal endTime = BigDecimal.valueOf(System.currentTimeMillis());
                // Elapsed milliseconds are shown as seconds to one decimal place, rounded half up;
                // for example, 2345 ms logs as 2.3.
                log.info(String.format("执行 %1$s 单的 %2$s 操作耗时 %3$s 秒", entity, opKey, endTime.subtract(beginTime).divide(BigDecimal.valueOf(1000L), 1, RoundingMode.HALF_UP)));
                if (successAddTarget != null) {
                    // Partial successes are also added, so bills that did move to the saved state
                    // are still deleted later.
                    successAddTarget.addAll(OpResult.getSuccessPkIds());
                }
                //执行操作成功直接返回。
                if (OpResult.isSuccess()) {
                    return OpResult;
                }
                //加载操作失败的虚单。
                DynamicObject[] virtualBillDyms = BusinessDataServiceHelper.load(entity, "id,billno", new QFilter[]{new QFilter("id", "in", virtualBillIDs)});
                List<DynamicObject> virtualBillDymList = new ArrayList<>(Arrays.asList(virtualBillDyms));
                //更新结算记录失败信息。
                updateRecordByOp(OpResult, this.billIds, virtualBillDymList, opKey);
                OpResult.setSuccess(false);
                return OpResult;
            } catch (Exception e) {
                // The exception text and its full stack trace are stored on every record of the
                // batch as a rollback failure.
                String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
                VMISettleRecordHelper.addExceptionMsg(this.oneSettleLogRecords, this.billIds, exceptionMsg, VMISettleResultEnum.RETURNEFAIL);
                OpResult.setSuccess(false);
                return OpResult;
            }
        }
        return OpResult;
    }

    //转寄售结算单生成操作结果
    private OperationResult buildAndsaveOpResult(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        // The count is taken before the refresh; success requires every record, including any with
        // no entries, to end up marked as rolled back.
        int recordSize = oneSettleLogRecords.size();
        //更新虚单状态
		oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
        //设置当前回退状态。
        oneSettleLogRecords = updateRecordStatus(oneSettleLogRecords);
        //调用保存把更新信息保存
        VMISettleRecordHelper.updateVMIRecord(oneSettleLogRecords);
        // Collects the IDs of records now marked as rolled back. The parameter shadows the field,
        // so the refreshed map is used only inside this method.
        List<Object> successPkIds = new ArrayList<>(10);
        String settleLotNo = null;
        // The batch number is taken from the first record visited, on the assumption that all
        // records share one batch.
        for (VMISettleRecordInfo info : oneSettleLogRecords.values()) {
            if (settleLotNo == null) {
                settleLotNo = info.getSettleLotNo();
            }
            if (VMISettleResultEnum.RETURNSUCCESS.getValue().equals(info.getSelttleResult())) {
                successPkIds.add(info.getId());
            }
        }
        OperationResult result = new OperationResult();
        result.setBillCount(recordSize);
        result.setSuccessPkIds(successPkIds);
        // Example: with 3 records of which 2 rolled back, the result fails with one error naming
        // the batch; its success IDs still list the 2 records, and those 2 are deleted below.
        if (successPkIds.size() == recordSize) {
            result.setSuccess(true);
        } else {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setTitle(ResManager.loadKDString("回退失败。", "VMISettleReturnService_1", "scmc-pm-vmi"));
            String msg = String.format(ResManager.loadKDString("结算批号“%1$s”回退失败，具体信息请查看结算记录。",
                            "VMISettleReturnService_4", "scmc-pm-vmi"),
                    settleLotNo);
            errorInfo.setMessage(msg);
            errorInfo.setLevel(ErrorLevel.Error);
            result.setSuccess(false);
            result.addErrorInfo(errorInfo);
        }
        //只删除回退成功的结算记录
        if (!successPkIds.isEmpty()) {
            // Deletion comes after the save, so failed records stay with their messages, while
            // successful ones are removed even when the overall result is a failure.
            deleteRecordByResult(successPkIds);
        }
        return result;
    }

    //根据虚单状态更新结算记录的状态信息。
    private Map<Long, VMISettleRecordInfo> updateRecordStatus(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        // A null or empty map is returned unchanged.
        if (CommonUtils.isNull(settleRecordInfoMap)) {
            return settleRecordInfoMap;
        }
        for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry : settleRecordInfoMap.entrySet()) {
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            // A record counts as rolled back only if none of its entries still points to an
            // inventory or purchase-in virtual bill.
            boolean returnSuccess = true;
            if (CommonUtils.isNull(record)) {
                continue;
            }
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo recordEntryInfo = entry.getValue();
                Long purInBillId = recordEntryInfo.getPurInBillId();
                Long invBillId = recordEntryInfo.getInvBillId();
                //只要有一个地单没有被回退成功。直接跳出。
                if ((purInBillId != null && purInBillId.compareTo(0L) != 0) || (invBillId != null && invBillId.compareTo(0L) != 0)) {
                    returnSuccess = false;
                    break;
                }
            }
            // Records with null or empty entries are skipped above and never marked as rolled back
            // here.
            if (returnSuccess) {
                record.setSelttleResult(VMISettleResultEnum.RETURNSUCCESS);
            }
        }
        return settleRecordInfoMap;
    }

    //初始化结算记录ID和虚单实体信息，后续使用
    private void initHeadInfo(List<VMISettleRecordInfo> recordInfoList) {
        // A null list returns early and leaves billIds and both entity names unset.
        if (recordInfoList == null) {
            return;
        }
        //获取结算记录ID集合
        this.billIds = this.oneSettleLogRecords.keySet();
        //遍历结算记录列表
        for (VMISettleRecordInfo info : recordInfoList) {
            //获取结算记录分录
            Map<Long, VMISettleRecordEntryInfo> entryInfos = info.getEntryInfos();
            if (entryInfos == null || entryInfos.isEmpty()) {
                continue;
            }
            //遍历结算记录分录
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo value = entry.getValue();
                if (value == null) {
                    continue;
                }
                String invBillEntity = value.getInvBillEntity();
                String purInBillEntity = value.getPurInBillEntity();
                // The first non-empty entity name found wins; later entries with a different name
                // are ignored, so the batch is handled as one inventory entity and one purchase-in
                // entity.
                if (StringUtils.isNotEmpty(invBillEntity) && this.invEntity == null) {
                    this.invEntity = invBillEntity;
                }
                if (StringUtils.isNotEmpty(purInBillEntity) && this.purInEntity == null) {
                    this.purInEntity = purInBillEntity;
                }
            }
        }
    }

    /**
     * Groups non-zero virtual bill IDs of the given entity by their bill status. A null entity
     * matches nothing, so the result is empty and settleReturn runs no bill operation.
     */
    private Map<String, HashSet<Object>> groupByBillStatus(List<VMISettleRecordInfo> recordInfoList, String entity) {
        if (CommonUtils.isNull(recordInfoList)) {
            return new HashMap<>(5);
        }
        Map<String, HashSet<Object>> result = new HashMap<>(10);
        //虚单ID按单据状态存储
        for (VMISettleRecordInfo recordInfo : recordInfoList) {
            if (recordInfo == null) {
                continue;
            }
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            if (entryInfos == null || entryInfos.isEmpty()) {
                continue;
            }
            for (VMISettleRecordEntryInfo entryInfo : entryInfos.values()) {
                String invBillEntity = entryInfo.getInvBillEntity();
                //根据实体信息决定取那个ID
                if (StringUtils.isNotEmpty(invBillEntity) && invBillEntity.equals(entity)) {
                    Long invBillId = entryInfo.getInvBillId();
                    // Any continue in this loop skips the rest of the current entry, including its
                    // purchase-in check.
                    if (invBillId == null || Long.compare(0L, invBillId) == 0) {
                        continue;
                    }
                    String invBillStatus = entryInfo.getInvBillStatus();
                    if (StringUtils.isEmpty(invBillStatus)) {
                        continue;
                    }
                    // Example: two entries with inventory IDs 101 and 102, both in status "C",
                    // give {"C": {101, 102}}; a repeated ID is stored once, because the values are
                    // sets.
                    HashSet<Object> billIds = result.get(invBillStatus) == null ? new HashSet<>(5) : result.get(invBillStatus);
                    billIds.add(invBillId);
                    result.put(invBillStatus, billIds);
                }
                String purInBillEntity = entryInfo.getPurInBillEntity();
                // Entries without a purchase-in entity name, or with a different one, are not
                // grouped here.
                if (StringUtils.isNotEmpty(purInBillEntity) && purInBillEntity.equals(entity)) {
                    Long purInBillId = entryInfo.getPurInBillId();
                    if (purInBillId == null || Long.compare(0L, purInBillId) == 0) {
                        continue;
                    }
                    String purInBillStatus = entryInfo.getPurInBillStatus();
                    if (StringUtils.isEmpty(purInBillStatus)) {
                        continue;
                    }
                    HashSet<Object> billIds = result.get(purInBillStatus) == null ? new HashSet<>(5) : result.get(purInBillStatus);
                    billIds.add(purInBillId);
                    result.put(purInBillStatus, billIds);
                }
            }
        }
        return result;
    }

    /**
     * @return 操作成功的单据ID
     * @description 根据操作结果更新结算记录失败信息
     **/
    private List<Object> updateRecordByOp(OperationResult operationResult, Collection<Long> transferBillIds, List<DynamicObject> tarBillList, String opKey) {
        // Returns the succeeded IDs from the operation result, or an empty list if handling the
        // failure throws.
        List<Object> successIds = new ArrayList<>(10);
        try {
            if (!operationResult.isSuccess()) {
                //获取操作失败单据的失败信息。
                Map<Long, String> opFialMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);
                VMISettleRecordHelper.addTargetBillOpFailMsg(this.oneSettleLogRecords, opFialMsg, VMISettleResultEnum.RETURNEFAIL);
            }
            successIds = operationResult.getSuccessPkIds();
        }
        //如果有异常也属于失败、
        catch (Exception e) {
            // An error while recording failure details is itself stored on all records of the
            // given IDs as a rollback failure.
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            VMISettleRecordHelper.addExceptionMsg(this.oneSettleLogRecords, transferBillIds, exceptionMsg, VMISettleResultEnum.RETURNEFAIL);

        }
        return successIds;
    }

}
