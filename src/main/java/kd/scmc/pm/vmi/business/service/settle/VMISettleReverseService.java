/*
 * There are two entry points. settleReverse with lot numbers reverses whole lots, while
 * settleReverseRecords first looks up the lots of the given records and passes an id filter, so
 * only those records are split and reversed. Both routes reach the private settleReverse, which
 * splits the records by inner-transaction flag, sends inner lots to VMIInnerDealService and the
 * rest to doReverse, then merges the results. doReverse follows the retry flow: for each lot it
 * locks the transfer bills, checks canReverse, runs reverseLot and releases the lock in every
 * case, then saves one reverse log for all lots. The shared helpers live in VMISettleRetryService,
 * so changes there affect both services.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * VMI反结算：对结算成功（或反结算失败）的结算批号，反审核、撤销并删除其库存虚单与入库虚单，回写物权转移单的
 * 执行状态与执行数量，删除结算记录；不能反结算的批号，其结算记录为反结算失败并记下原因。内部交易批号交给
 * VMIInnerDealService.innerDealSettleReverse. The result's success ids are settle record ids.
 */
public class VMISettleReverseService {

    private static final Log log = LogFactory.getLog(VMISettleReverseService.class);

    private static final String ENTITY_RECORD = "pm_vmisettlerecord";

    /** 虚单状态 - 使其回到暂存并删除的操作 */
    private static final String[][] STEPS = {{"C", "unaudit"}, {"B", "unsubmit"}, {"A", "delete"}};

    public static OperationResult settleReverse(String... settleLotNos) {
        // No record filter is passed, so every record of the lots is split, whatever its settle
        // result. canReverse still checks those results later.
        return settleReverse(null, settleLotNos);
    }

    /**
     * Reverses just the given records (not the rest of their lots), each as settleReverse does for
     * the records of a lot.
     */
    public static OperationResult settleReverseRecords(Object... recordIds) {
        // The same id filter also limits splitByInnerDeal to these records.
        QFilter idFilter = new QFilter("id", "in", recordIds);
        Set<String> settleLotNos = new LinkedHashSet<>(4);
        // Lot numbers are collected in query order, and the set removes duplicates.
        QueryServiceHelper.query(ENTITY_RECORD, "settlelotno", new QFilter[] {idFilter})
                .forEach(record -> settleLotNos.add(record.getString("settlelotno")));
        return settleReverse(idFilter, settleLotNos.toArray(new String[0]));
    }

    private static OperationResult settleReverse(QFilter recordFilter, String... settleLotNos) {
        log.info("进入反结算的结算批号为：" + Arrays.toString(settleLotNos));
        // This also returns null through settleReverseRecords when none of the given record ids
        // matches.
        if (settleLotNos == null || settleLotNos.length == 0) {
            return null;
        }
        Map<String, List<Long>> innerDealRecordIds = new LinkedHashMap<>(10);
        Map<String, List<Long>> notInnerDealRecordIds = new LinkedHashMap<>(10);
        VMISettleRetryService.splitByInnerDeal(settleLotNos, recordFilter, innerDealRecordIds, notInnerDealRecordIds);
        OperationResult result = new OperationResult();
        if (!innerDealRecordIds.isEmpty()) {
            OperateHelper.merageOpR(result, VMIInnerDealService.innerDealSettleReverse(innerDealRecordIds));
        }
        if (!notInnerDealRecordIds.isEmpty()) {
            OperateHelper.merageOpR(result, new VMISettleReverseService().doReverse(notInnerDealRecordIds));
        }
        result.setMessage(result.isSuccess()
                ? ResManager.loadKDString("反结算成功。", "VMISettleReverseService_0", "scmc-pm-vmi")
                : ResManager.loadKDString("反结算失败。", "VMISettleReverseService_1", "scmc-pm-vmi"));
        return result;
    }

    private OperationResult doReverse(Map<String, List<Long>> lotAndRecordIds) {
        OperationResult result = new OperationResult();
        List<Long> allIds = new ArrayList<>(10);
        lotAndRecordIds.values().forEach(allIds::addAll);
        // Only the split record ids are loaded, so with settleReverseRecords a lot holds just the
        // chosen records.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_RECORD, VMISettleRetryService.RECORD_FIELDS,
                new QFilter[] {new QFilter("id", "in", allIds)});
        VMISettleLogInfo settleLogInfo = VMISettleLogHelper.buildSettleLog(
                lotAndRecordIds.keySet().toArray(new String[0]), records, VMISettleOpEnum.REVERSE);
        Map<Long, DynamicObject> recordById = new HashMap<>(16);
        for (DynamicObject record : records) {
            recordById.put((Long) record.getPkValue(), record);
        }
        for (Map.Entry<String, ArrayList<Long>> lot : VMISettleRecordHelper.groupBySettle(records).entrySet()) {
            String settleLotNo = lot.getKey();
            List<DynamicObject> lotRecords = new ArrayList<>(lot.getValue().size());
            lot.getValue().forEach(id -> lotRecords.add(recordById.get(id)));
            Map<Long, VMISettleRecordInfo> infos =
                    VMISettleRecordHelper.convertDynamic2Info(lotRecords, VMISettleResultEnum.REVERSEFAIL);
            OperationResult lotResult;
            Set<Long> locked = null;
            try {
                Map<Long, String> transferBills = VMISettleRetryService.getTransferBillIdAndNo(infos);
                locked = VMIMutexHelper.addDoVMIOPMutex(transferBills);
                // If only some transfer bills could be locked, the lot fails and the locks that
                // were taken are released in finally.
                if (locked.size() != transferBills.size()) {
                    lotResult = VMISettleRetryService.lotFail(infos.size(), String.format(ResManager.loadKDString(
                            "结算批号“%1$s”反结算失败，当前批次正在执行VMI其他操作，请稍后再试。",
                            "VMISettleReverseService_2", "scmc-pm-vmi"), settleLotNo));
                } else if (!canReverse(lotRecords)) {
                    lotResult = VMISettleRetryService.lotFail(infos.size(), String.format(ResManager.loadKDString(
                            "所选结算批号“%1$s”反结算失败，其下结算记录中存在结算失败的数据。",
                            "VMISettleReverseService_3", "scmc-pm-vmi"), settleLotNo));
                } else {
                    lotResult = reverseLot(settleLotNo, infos);
                }
            } catch (Exception e) {
                log.error("反结算出错：", e);
                // Every record of the lot gets the exception text and REVERSEFAIL and is saved,
                // and the loop then moves on to the next lot.
                VMISettleRecordHelper.addExceptionMsg(infos, infos.keySet(), e.toString(),
                        VMISettleResultEnum.REVERSEFAIL);
                VMISettleRecordHelper.updateVMIRecord(infos);
                lotResult = VMISettleRetryService.lotFail(infos.size(), String.format(ResManager.loadKDString(
                        "结算批号“%1$s”反结算失败：%2$s", "VMISettleReverseService_4", "scmc-pm-vmi"),
                        settleLotNo, e.getMessage()));
            } finally {
                if (locked != null && !locked.isEmpty()) {
                    VMIMutexHelper.releaseVMIOPMutex(locked);
                }
            }
            OperateHelper.merageOpR(result, lotResult);
        }
        // The log result comes from the merged result of all lots.
        settleLogInfo.setSettleResult(result.isSuccess() ? VMISettleResultEnum.REVERSESUCCESS.getValue()
                : VMISettleResultEnum.REVERSEFAIL.getValue());
        result.getAllErrorInfo().forEach(info -> settleLogInfo.addSettleLogTag(info.getMessage()));
        VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
        return result;
    }

    /**
     * Only lots whose records all settled or failed to reverse can be reversed.
     */
    private boolean canReverse(List<DynamicObject> lotRecords) {
        for (DynamicObject record : lotRecords) {
            String settleResult = record.getString("settleresult");
            if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(settleResult)
                    && !VMISettleResultEnum.REVERSEFAIL.getValue().equals(settleResult)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unaudits the audited virtual bills, unsubmits the submitted ones and deletes the saved ones,
     * inventory bills before purchase-in bills, and stops at the first step that fails. The transfer
     * entries are written back either way; the records are deleted when no virtual bill is left,
     * else they are reverse-failed with the reasons.
     */
    private OperationResult reverseLot(String settleLotNo, Map<Long, VMISettleRecordInfo> infos) {
        // Statuses are refreshed before the first step and after each step, so every step sees
        // what the previous one left.
        VMISettleRecordHelper.updateRecordVirBillStatus(infos);
        boolean success = true;
        for (String[] step : STEPS) {
            for (Map.Entry<String, List<Object>> bills : VMISettleRetryService.billsInStatus(infos, step[0]).entrySet()) {
                // The first failing entity stops the rest of this step and all later steps. Bills
                // already reversed stay reversed.
                if (!VMISettleRetryService.doVirtualOp(infos, step[1], bills.getKey(), bills.getValue(),
                        VMISettleResultEnum.REVERSEFAIL)) {
                    success = false;
                    break;
                }
            }
            // The refresh also runs after a failure, so the write-back below uses the current
            // statuses.
            VMISettleRecordHelper.updateRecordVirBillStatus(infos);
            if (!success) {
                break;
            }
        }
        Map<Long, VMISettleRecordInfo> unexcuted = new HashMap<>(16);
        Map<Long, VMISettleRecordInfo> excution = new HashMap<>(16);
        for (Map.Entry<Long, VMISettleRecordInfo> entry : infos.entrySet()) {
            // A record is put in execution only while it still has virtual bills that are not all
            // audited. Every other record is written back as unexecuted.
            boolean inExcution = VMISettleRecordHelper.hasVirtualBill(entry.getValue()) && !VMISettleRetryService.isAudited(entry.getValue());
            (inExcution ? excution : unexcuted).put(entry.getKey(), entry.getValue());
        }
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(unexcuted, VMISettleExcutedStatusEnum.UNEXCUTED, null);
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(excution, VMISettleExcutedStatusEnum.EXCUTION, null);
        OperationResult result = new OperationResult();
        result.setBillCount(infos.size());
        // Records are deleted only when every step succeeded, and the deleted ids are reported as
        // success ids.
        if (success) {
            DeleteServiceHelper.delete(ENTITY_RECORD, new QFilter[] {new QFilter("id", "in", infos.keySet())});
            result.getSuccessPkIds().addAll(infos.keySet());
            return result;
        }
        String msg = String.format(ResManager.loadKDString("结算批号“%1$s”反结算失败，具体信息请查看结算记录。",
                "VMISettleReverseService_5", "scmc-pm-vmi"), settleLotNo);
        // On failure, every record of the lot gets REVERSEFAIL. Details already set by failed bill
        // operations are kept, and the lot message is added only to records without details.
        for (VMISettleRecordInfo info : infos.values()) {
            info.setSelttleResult(VMISettleResultEnum.REVERSEFAIL);
            if (info.getSettledetails() == null || info.getSettledetails().isEmpty()) {
                info.setSettledetails(msg);
            }
        }
        VMISettleRecordHelper.updateVMIRecord(infos);
        result.setSuccess(false);
        result.addErrorInfo(VMISettleRetryService.errorInfo(msg));
        return result;
    }
}
