/*
 * Submits this run's purchase-in and inventory virtual bills as one logged step through
 * operateVirtualBills. Records of failed bills get the messages, and the context keeps only the
 * bills that were submitted, for the audit.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 提交虚单：submits the purchase-in and the inventory virtual bills. Failures go to the records
 * that reference the bills; only the submitted bills are left in the context for the audit.
 */
public class DoVirtualBillSubmitOperationAction extends AbstractVMISettleAction {

    public DoVirtualBillSubmitOperationAction(VMISettleContext context,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        // Needs the virtual bill ids already put in the context; with none it returns without
        // logging a step.
        operateVirtualBills("submit", ResManager.loadKDString("提交虚单", "DoVirtualBillSubmitOperationAction_0", "scmc-pm-vmi"));
    }
}
