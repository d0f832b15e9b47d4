/*
 * Audits this run's purchase-in and inventory virtual bills as one logged step through
 * operateVirtualBills. Records of failed bills get the messages, and the context keeps only the
 * bills that were audited.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 审核虚单：audits the submitted purchase-in and the inventory virtual bills. Failures go to the records
 * that reference the bills; only the audited bills are left in the context.
 */
public class DoVirtualBillAuditOperationAction extends AbstractVMISettleAction {

    public DoVirtualBillAuditOperationAction(VMISettleContext context,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        // Works on whatever bills the context still holds, so it must run after the submit step,
        // which narrows the lists to the bills that were submitted.
        operateVirtualBills("audit", ResManager.loadKDString("审核虚单", "DoVirtualBillAuditOperationAction_0", "scmc-pm-vmi"));
    }
}
