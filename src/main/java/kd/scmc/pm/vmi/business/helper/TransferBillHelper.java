/*
 * Recomputes the executed status and three executed quantities of the transfer bill entries that a
 * batch of settle records points at, then saves those bills. updateTransferBillExcutedStatusAndQty
 * picks the affected entry ids from the in-memory records and asks sumExcutedQty for the totals.
 * It then loads the bills and writes every picked entry. sumExcutedQty merges stored settle record
 * rows with the in-memory rows, skipping the stored rows of records present in the map so they are
 * not counted twice. isExcuted decides which rows count, and addQty keeps a running three-element
 * total per entry.
 */
package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.common.consts.TransferBillEntryConst;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;

/**
 * 物权转移单（pm_transferbill）帮助类：回写执行状态与累计执行数量。
 */
public class TransferBillHelper {

    /**
     * Entity whose entries receive the executed status and quantities.
     */
    private static final String ENTITY_TRANSFERBILL = "pm_transferbill";

    /**
     * Bill status value that isExcuted treats as audited, for both purchase-in and inventory
     * virtual bills.
     */
    private static final String AUDITED = "C";

    /**
     * Sets the executed status of the transfer entries the records reference and recomputes their
     * executed quantities. The executed quantity of an entry is the sum of the settle record rows
     * on it whose purchase-in virtual bill is audited and whose inventory virtual bill, if any, is
     * audited too. The given records count with their current (possibly unsaved) state; saved
     * rows of other records are read from the store.
     *
     * @param virtualBillIds only entries whose purchase-in or inventory virtual bill is in this list;
     *            null means every entry of the records
     */
    public static void updateTransferBillExcutedStatusAndQty(Map<Long, VMISettleRecordInfo> settleRecordInfoMap,
        VMISettleExcutedStatusEnum excutedStatus, List<Object> virtualBillIds) {
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return;
        }
        // Stays null when no id list is given, which means no filtering. Non-numeric ids are
        // dropped, so a list holding only such values returns early below and nothing is updated.
        Set<Long> billIdFilter = null;
        if (virtualBillIds != null) {
            billIdFilter = new HashSet<>(virtualBillIds.size());
            for (Object id : virtualBillIds) {
                if (id instanceof Number) {
                    billIdFilter.add(((Number)id).longValue());
                }
            }
            if (billIdFilter.isEmpty()) {
                return;
            }
        }
        // Entries whose status and quantities are rewritten, and ids of the records whose stored
        // rows sumExcutedQty must skip because their in-memory state replaces them.
        Set<Long> transferEntryIds = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);
        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            if (record == null || record.getEntryInfos() == null) {
                continue;
            }
            if (record.getId() != null) {
                recordIds.add(record.getId());
            }
            for (VMISettleRecordEntryInfo entryInfo : record.getEntryInfos().values()) {
                if (entryInfo.getSrcBillEntryId() == null) {
                    continue;
                }
                // The filter only chooses which entries get updated. The quantities summed later
                // still include every executed row of those entries, whether or not the row
                // matched the filter.
                if (billIdFilter == null || billIdFilter.contains(entryInfo.getPurInBillId())
                    || billIdFilter.contains(entryInfo.getInvBillId())) {
                    transferEntryIds.add(entryInfo.getSrcBillEntryId());
                }
            }
        }
        if (transferEntryIds.isEmpty()) {
            return;
        }
        // Summed before the load, from stored rows plus the map. An entry absent from the result
        // has no executed row and gets zero below.
        Map<Long, BigDecimal[]> excutedQtys = sumExcutedQty(transferEntryIds, recordIds, settleRecordInfoMap);
        // The filter matches on entry id, but each bill comes back with its other entries too, so
        // the loop skips entries that were not picked.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY_TRANSFERBILL,
            "billentry.excutedstatus,billentry.excutedqty,billentry.excutedbaseqty,billentry.excutedauxqty",
            new QFilter[] {new QFilter("billentry.id", "in", transferEntryIds)});
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(TransferBillEntryConst.DT);
            for (DynamicObject entry : entries) {
                Long entryId = (Long)entry.getPkValue();
                if (!transferEntryIds.contains(entryId)) {
                    continue;
                }
                // Array order is qty, base qty, aux qty, as built by addQty.
                BigDecimal[] qtys = excutedQtys.get(entryId);
                // Every picked entry gets the caller's status whatever its quantity, including
                // zero.
                entry.set(TransferBillEntryConst.EXCUTEDSTATUS, excutedStatus.getValue());
                entry.set(TransferBillEntryConst.EXCUTEDQTY, qtys == null ? BigDecimal.ZERO : qtys[0]);
                entry.set(TransferBillEntryConst.EXCUTEDBASEQTY, qtys == null ? BigDecimal.ZERO : qtys[1]);
                entry.set(TransferBillEntryConst.EXCUTEDAUXQTY, qtys == null ? BigDecimal.ZERO : qtys[2]);
            }
        }
        // One save for all loaded bills, after every entry is set.
        SaveServiceHelper.update(bills);
    }

    /**
     * 转移单分录id - {执行数量, 执行基本数量, 执行辅助数量}
     */
    private static Map<Long, BigDecimal[]> sumExcutedQty(Set<Long> transferEntryIds, Set<Long> recordIds,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        Map<Long, BigDecimal[]> excutedQtys = new HashMap<>(16);
        // Finds every stored settle record row pointing at a picked entry, across all records and
        // not only those in the map.
        DynamicObjectCollection rows = QueryServiceHelper.query("pm_vmisettlerecord",
            "id,billentry.srcbillentryid,billentry.qty,billentry.baseqty,billentry.auxqty,billentry.purinbillid,"
                + "billentry.purinbillstatus,billentry.invbillid,billentry.invbillstatus",
            new QFilter[] {new QFilter("billentry.srcbillentryid", "in", transferEntryIds)});
        for (DynamicObject row : rows) {
            // Rows of a record that is in the map are replaced by its in-memory entries in the
            // second loop, whose statuses may not be saved yet. Example: a stored row of another
            // record with qty 5, audited, plus an in-memory row with qty 3, audited, gives 8 for
            // that entry. If the in-memory inventory bill is not audited, the total is 5.
            if (recordIds.contains(row.getLong("id"))) {
                continue;
            }
            if (isExcuted(row.getLong("billentry.purinbillid"), row.getString("billentry.purinbillstatus"),
                row.getLong("billentry.invbillid"), row.getString("billentry.invbillstatus"))) {
                addQty(excutedQtys, row.getLong("billentry.srcbillentryid"), row.getBigDecimal("billentry.qty"),
                    row.getBigDecimal("billentry.baseqty"), row.getBigDecimal("billentry.auxqty"));
            }
        }
        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            if (record == null || record.getEntryInfos() == null) {
                continue;
            }
            for (VMISettleRecordEntryInfo entryInfo : record.getEntryInfos().values()) {
                // Entries outside the picked set, including those the virtual bill filter
                // excluded, are not summed.
                if (!transferEntryIds.contains(entryInfo.getSrcBillEntryId())) {
                    continue;
                }
                if (isExcuted(entryInfo.getPurInBillId(), entryInfo.getPurInBillStatus(), entryInfo.getInvBillId(),
                    entryInfo.getInvBillStatus())) {
                    addQty(excutedQtys, entryInfo.getSrcBillEntryId(), entryInfo.getQty(), entryInfo.getBaseQty(),
                        entryInfo.getAuxQty());
                }
            }
        }
        return excutedQtys;
    }

    /**
     * Whether a settle record row counts as executed: its purchase-in virtual bill is audited, and so
     * is its inventory virtual bill if it has one.
     */
    public static boolean isExcuted(Long purInBillId, String purInStatus, Long invBillId, String invStatus) {
        // A missing or zero purchase-in bill id means the row cannot count, and the status must
        // also equal AUDITED.
        if (purInBillId == null || purInBillId.longValue() == 0L || !AUDITED.equals(purInStatus)) {
            return false;
        }
        // No inventory bill (null or zero id) counts as done; otherwise it too must be audited.
        // Example: purchase-in audited and inventory id 0 gives true, while an inventory bill with
        // another status gives false.
        return invBillId == null || invBillId.longValue() == 0L || AUDITED.equals(invStatus);
    }

    private static void addQty(Map<Long, BigDecimal[]> excutedQtys, Long entryId, BigDecimal qty, BigDecimal baseQty,
        BigDecimal auxQty) {
        // Creates a zero triple the first time an entry id is seen. Null quantities add nothing
        // instead of failing.
        BigDecimal[] sum = excutedQtys.computeIfAbsent(entryId,
            k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        sum[0] = sum[0].add(qty == null ? BigDecimal.ZERO : qty);
        sum[1] = sum[1].add(baseQty == null ? BigDecimal.ZERO : baseQty);
        sum[2] = sum[2].add(auxQty == null ? BigDecimal.ZERO : auxQty);
    }
}
