package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 提交虚单：submits the purchase-in and the inventory virtual bills. Failures go to the records
 * that reference the bills; only the submitted bills are left in the context for the audit.
 */
public class DoVirtualBillSubmitOperationAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(DoVirtualBillSubmitOperationAction.class);

    public DoVirtualBillSubmitOperationAction(VMISettleContext context,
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
        addStepBegin(ResManager.loadKDString("提交虚单", "DoVirtualBillSubmitOperationAction_0", "scmc-pm-vmi"));
        List<Object> purInSubmitIds = doVirtualBillOperation("submit", settleContext.getPurInEntity(), purInIds);
        List<Object> invSubmitIds = doVirtualBillOperation("submit", settleContext.getInvInEntity(), invIds);
        log.info("提交虚单 入库虚单：" + purInSubmitIds + " 库存虚单：" + invSubmitIds);
        settleContext.setIsNotInnerDealPurInIds(purInSubmitIds);
        settleContext.setAllPurInIds(purInSubmitIds);
        settleContext.setInvIds(invSubmitIds);
        addStepEnd();
    }
}
