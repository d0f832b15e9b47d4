/*
 * Copies the quantity each transfer bill entry holds for this run onto its record entry. An entry
 * whose quantity is null or not positive is removed from the bill's entry collection, from the
 * context's entry map and, when the bill stays, from its record entry infos. A bill left with no
 * entries is dropped from the context's bill list, and its record is failed with a fixed message.
 * The bill list is always replaced by the bills that remain.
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
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 获取本次结算数量：the entries already hold the quantity of this run (what is left for a cycle or
 * real-time run, the entered quantity for a manual one). The quantities are copied onto the
 * record entries. Entries with nothing to settle leave the bill, the entry map and the record; a
 * bill left without entries leaves the context and its record fails.
 */
public class GetCurrentSettleQtyAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(GetCurrentSettleQtyAction.class);

    public GetCurrentSettleQtyAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        List<DynamicObject> transferBills = settleContext.getTransferBill();
        if (transferBills == null || transferBills.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("获取本次结算数量", "GetCurrentSettleQtyAction_0", "scmc-pm-vmi"));
        Map<Long, Long> entryIdAndBillIdMap = settleContext.getTransferEntryIdAndBillIdMap();
        List<DynamicObject> settleBills = new ArrayList<>(transferBills.size());
        for (DynamicObject bill : transferBills) {
            Long billId = (Long)bill.getPkValue();
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(billId);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo == null ? null : recordInfo.getEntryInfos();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            List<Long> noQtyEntryIds = new ArrayList<>(4);
            // Walks backwards so that remove(i) shifts only entries already visited.
            for (int i = entries.size() - 1; i >= 0; i--) {
                DynamicObject entry = entries.get(i);
                Long entryId = (Long)entry.getPkValue();
                BigDecimal qty = entry.getBigDecimal("qty");
                // Negative quantities are removed too, not only zero and null.
                if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
                    noQtyEntryIds.add(entryId);
                    entries.remove(i);
                    continue;
                }
                VMISettleRecordEntryInfo entryInfo = entryInfos == null ? null : entryInfos.get(entryId);
                if (entryInfo != null) {
                    // Base and auxiliary quantities are copied as read, even when null.
                    entryInfo.setQty(qty);
                    entryInfo.setBaseQty(entry.getBigDecimal("baseqty"));
                    entryInfo.setAuxQty(entry.getBigDecimal("auxqty"));
                }
            }
            if (!noQtyEntryIds.isEmpty()) {
                log.info("物权转移单 " + billId + " 本次无可结算数量的分录：" + noQtyEntryIds);
                if (entryIdAndBillIdMap != null) {
                    // Removes by key (entry id), so the removed entries of the bill leave the map
                    // while its other entries stay.
                    entryIdAndBillIdMap.keySet().removeAll(noQtyEntryIds);
                }
            }
            // A bill whose entries were all removed is not added to settleBills; its entries have
            // already left the entry map above.
            if (entries.isEmpty()) {
                // The record keeps its entry infos so the failure still names the bill.
                if (recordInfo != null) {
                    recordInfo.setSettleSuccess(false);
                    recordInfo.setSettledetails(ResManager.loadKDString("本次结算数量为0，不能进行结算。",
                        "GetCurrentSettleQtyAction_1", "scmc-pm-vmi"));
                }
                continue;
            }
            // Only for bills that stay, so the record entries then match the entries left to
            // settle.
            if (entryInfos != null) {
                entryInfos.keySet().removeAll(noQtyEntryIds);
            }
            settleBills.add(bill);
        }
        // Set even when no bill lost an entry, replacing the list with a new one.
        settleContext.setTransferBill(settleBills);
        addStepEnd();
    }
}
