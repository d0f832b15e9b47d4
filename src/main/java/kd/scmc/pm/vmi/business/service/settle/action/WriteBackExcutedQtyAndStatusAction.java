/*
 * Writes the outcome of one settle run back onto the transfer bill entries. The run's records are
 * sorted by their result, and each group goes to the transfer bill helper with the executed status
 * it should take. The whole write-back is one step between addStepBegin and addStepEnd.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;

/**
 * 回写执行数量与状态：the transfer entries of settled records get their executed quantities and
 * leave execution, so what is left can be settled again. Failed records that still hold virtual
 * bills stay in execution for the retry; failed records without virtual bills were never put in
 * execution and are left alone.
 */
public class WriteBackExcutedQtyAndStatusAction extends AbstractVMISettleAction {

    public WriteBackExcutedQtyAndStatusAction(VMISettleContext context,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        // Both values go into inherited fields, and the map is kept as given rather than copied.
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        // With nothing to write back the method returns before addStepBegin, so no step is begun.
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("回写执行数量与状态", "WriteBackExcutedQtyAndStatusAction_0", "scmc-pm-vmi"));
        Map<Long, VMISettleRecordInfo> unexcutedRecords = new HashMap<>(16);
        Map<Long, VMISettleRecordInfo> excutionRecords = new HashMap<>(16);
        // Keys are carried over unchanged, so both maps are keyed by the same record ids as
        // settleRecordInfoMap; a null record goes into neither.
        for (Map.Entry<Long, VMISettleRecordInfo> entry : settleRecordInfoMap.entrySet()) {
            VMISettleRecordInfo record = entry.getValue();
            if (record == null) {
                continue;
            }
            if (record.isSettleSuccess()) {
                unexcutedRecords.put(entry.getKey(), record);
            } else if (VMISettleRecordHelper.hasVirtualBill(record)) {
                excutionRecords.put(entry.getKey(), record);
            }
        }
        // Null is passed as the virtual bill ids, whereas WriteBackExcutedStatusAction passes its
        // ids. Either map may be empty here. If a call throws, addStepEnd is not reached and the
        // exception goes to the caller.
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(unexcutedRecords,
            VMISettleExcutedStatusEnum.UNEXCUTED, null);
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(excutionRecords,
            VMISettleExcutedStatusEnum.EXCUTION, null);
        addStepEnd();
    }
}
