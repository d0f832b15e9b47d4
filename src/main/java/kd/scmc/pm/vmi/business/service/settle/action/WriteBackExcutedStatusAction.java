/*
 * Marks the transfer bill entries of this run as in execution once virtual bills exist for it, as
 * one step of the settle run.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;

/**
 * 回写执行状态：the transfer entries that now have virtual bills are marked in execution, so other
 * settle runs skip them until this one is finished.
 */
public class WriteBackExcutedStatusAction extends AbstractVMISettleAction {

    public WriteBackExcutedStatusAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        // Purchase-in and inventory virtual bill ids from the inherited getters are joined into
        // one list. When neither kind was made, the action returns before addStepBegin.
        List<Object> virtualBillIds = new ArrayList<>(getPurInIds());
        virtualBillIds.addAll(getInvIds());
        if (virtualBillIds.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("回写执行状态", "WriteBackExcutedStatusAction_0", "scmc-pm-vmi"));
        // The whole record map goes to the helper together with the ids.
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(settleRecordInfoMap,
            VMISettleExcutedStatusEnum.EXCUTION, virtualBillIds);
        addStepEnd();
    }
}
