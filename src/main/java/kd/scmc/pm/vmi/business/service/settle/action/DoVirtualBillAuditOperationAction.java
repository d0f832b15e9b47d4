package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 审核虚单：audits the submitted purchase-in and the inventory virtual bills. Failures go to the records
 * that reference the bills; only the audited bills are left in the context.
 */
public class DoVirtualBillAuditOperationAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(DoVirtualBillAuditOperationAction.class);

    public DoVirtualBillAuditOperationAction(VMISettleContext context,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        List<Object> purInIds = getPurInIds();
        List<Object> invIds = getInvIds();
        if (purInIds.isEmpty() && invIds.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("审核虚单", "DoVirtualBillAuditOperationAction_0", "scmc-pm-vmi"));
        List<Object> purInAuditIds = doVirtualBillOperation("audit", settleContext.getPurInEntity(), purInIds);
        List<Object> invAuditIds = doVirtualBillOperation("audit", settleContext.getInvInEntity(), invIds);
        log.info("审核虚单 入库虚单：" + purInAuditIds + " 库存虚单：" + invAuditIds);
        settleContext.setIsNotInnerDealPurInIds(purInAuditIds);
        settleContext.setAllPurInIds(purInAuditIds);
        settleContext.setInvIds(invAuditIds);
        addStepEnd();
    }
}
