/*
 * Saves all settle records as one logged step, before the virtual bills are submitted.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 保存结算记录：the records are saved before the virtual bills are submitted, so the bills are
 * recorded (and not taken for waste by a later run) even if the run stops halfway. The records get
 * their ids, bill numbers and settle lot number here.
 */
public class SaveSettleRecordAction extends AbstractVMISettleAction {

    public SaveSettleRecordAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        // Unlike the other steps, it has no empty check, so the step is always logged and the save
        // always called.
        addStepBegin(ResManager.loadKDString("保存结算记录", "SaveSettleRecordAction_0", "scmc-pm-vmi"));
        VMISettleRecordHelper.saveVMIRecord(settleRecordInfoMap, false);
        addStepEnd();
    }
}
