/*
 * Removes transfer bills that lack price data before any virtual bill is made. Each bill is
 * checked entry by entry: gift entries are skipped, and any other entry whose price, tax-inclusive
 * price or tax-inclusive amount is null or zero rejects the whole bill. Rejected bills are dropped
 * from the context's bill list and from the entry-to-bill map, and their records are marked failed
 * with a fixed message.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 过滤源单：a bill with a non-gift entry whose price, tax-inclusive price or tax-inclusive amount
 * is empty or zero cannot be settled. Such bills leave the context (bill list and entry map) and
 * their records fail with the reason.
 */
public class FilterSourceBillAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(FilterSourceBillAction.class);

    public FilterSourceBillAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        List<DynamicObject> transferBills = settleContext.getTransferBill();
        if (transferBills == null || transferBills.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("过滤源单", "FilterSourceBillAction_0", "scmc-pm-vmi"));
        List<DynamicObject> settleBills = new ArrayList<>(transferBills.size());
        List<Long> hasNoAmountInfoBillIds = new ArrayList<>(4);
        for (DynamicObject bill : transferBills) {
            if (hasNoAmountInfo(bill)) {
                // The pk value is cast to Long, the same key type as settleRecordInfoMap and the
                // entry map values.
                hasNoAmountInfoBillIds.add((Long)bill.getPkValue());
            } else {
                settleBills.add(bill);
            }
        }
        // When every bill passes, the context's bill list and entry map are left as they were.
        if (!hasNoAmountInfoBillIds.isEmpty()) {
            log.info("过滤源单 价格信息为空的物权转移单id为：" + hasNoAmountInfoBillIds);
            settleContext.setTransferBill(settleBills);
            Map<Long, Long> entryIdAndBillIdMap = settleContext.getTransferEntryIdAndBillIdMap();
            if (entryIdAndBillIdMap != null) {
                // Removal through the values view drops every entry of a rejected bill, e.g.
                // {11->1, 12->1, 21->2} with bill 1 rejected leaves {21->2}.
                entryIdAndBillIdMap.values().removeAll(hasNoAmountInfoBillIds);
            }
            String msg = ResManager.loadKDString("价格信息为空，不能进行结算。", "FilterSourceBillAction_1", "scmc-pm-vmi");
            for (Long billId : hasNoAmountInfoBillIds) {
                VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(billId);
                if (recordInfo != null) {
                    // A bill without a record is still removed from the context but gets no
                    // failure message.
                    recordInfo.setSettleSuccess(false);
                    recordInfo.setSettledetails(msg);
                }
            }
        }
        addStepEnd();
    }

    /**
     * One bad non-gift entry rejects the bill. A bill with no entries, or only gift entries,
     * passes.
     */
    private boolean hasNoAmountInfo(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("ispresent")) {
                continue;
            }
            if (isNullOrZero(entry.getBigDecimal("price")) || isNullOrZero(entry.getBigDecimal("priceandtax"))
                || isNullOrZero(entry.getBigDecimal("amountandtax"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNullOrZero(BigDecimal value) {
        // compareTo is used so 0.00 counts as zero, which equals would miss because of the scale.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }
}
