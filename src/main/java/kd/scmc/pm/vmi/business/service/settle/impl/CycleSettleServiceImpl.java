/*
 * Cycle-settlement hooks for VMISettleService. Before settling, they delete earlier failed records
 * and cut each entry's quantities down to the part not yet joined. After settling, they record the
 * operator on the settled and failed ids when the result asks for it.
 */
package kd.scmc.pm.vmi.business.service.settle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.helper.VMISettleRetryHelper;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;

/**
 * @Description:周期结算类
 */
public class CycleSettleServiceImpl extends VMISettleService {

    private static final Log log = LogFactory.getLog(CycleSettleServiceImpl.class);

    @Override
    public DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam) {
        // 删除结算失败的记录
        deleteFailBill(settleParam);
        // 数量扣减已关联数量，得到本次待结算数量
        for (DynamicObject bill : settleBills) {
            // Each of qty, baseqty and auxqty loses its joined counterpart in place on the loaded
            // entry, so the settle step sees only the open quantity: qty 10 with joinqty 4 leaves
            // 6.
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < billEntrys.size(); i++) {
                DynamicObject entry = billEntrys.get(i);
                BigDecimal joinQty = entry.getBigDecimal("joinqty");
                BigDecimal joinBaseQty = entry.getBigDecimal("joinbaseqty");
                BigDecimal joinAuxQty = entry.getBigDecimal("joinauxqty");
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                BigDecimal auxQty = entry.getBigDecimal("auxqty");
                entry.set("qty", qty.subtract(joinQty));
                entry.set("baseqty", baseQty.subtract(joinBaseQty));
                entry.set("auxqty", auxQty.subtract(joinAuxQty));
            }
        }
        // The same array is returned, now holding the reduced quantities.
        return settleBills;
    }


    /**
     * When the result asks for it, the operator is updated on both the succeeded and the failed
     * ids, gathered in a list of their own.
     */
    @Override
    protected void afterDoSettleAction(VMISettleResult vmiSettleResult) {
        // 更新结算操作人员
        if (vmiSettleResult.isUpdateOpUser()) {
            // A copy is built so that adding the fail ids leaves the result's success list
            // untouched.
            List<Long> needUpdateIds = new ArrayList<>(vmiSettleResult.getSuccessIds());
            needUpdateIds.addAll(vmiSettleResult.getFailIds());
            if (needUpdateIds.isEmpty()) return;
            VMISettleRetryHelper.updateSettleUser(needUpdateIds);
        }
    }

}
