/*
 * Traces each transfer bill entry of this run to the purchase-in and inventory virtual bill rows
 * created from it, then copies their id, entry id, number, seq and status onto the matching record
 * entry. The downstream rows come from one BOTP tracker query. They are narrowed per entity by
 * entry table id and by the bill ids this run produced, then a single query per entity loads the
 * header fields and entry seq. The record entries are found by bill id and then entry id through
 * the not-inner-deal entry map. Entries with no matching row keep their old virtual bill fields.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMIRecordPurInInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 补充虚单相关信息：each record entry (keyed by transfer entry id) gets the purchase-in and the
 * inventory virtual bill row generated from it in this run, found through the BOTP links. Only
 * rows of bills generated in this run count; links to bills of earlier runs are ignored.
 */
public class AddVirtualBillInfoAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(AddVirtualBillInfoAction.class);

    /**
     * Used both as the transfer bill's entry key for the tracker and as the entry table key of the
     * target entities.
     */
    private static final String ENTRY_KEY = "billentry";

    public AddVirtualBillInfoAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() throws Exception {
        List<Object> purInIds = getPurInIds();
        List<Object> invIds = getInvIds();
        // Reads only the not-inner-deal map, with no fallback to the full entry map, unlike
        // getTransferBillIds.
        Map<Long, Long> entryIdAndBillIdMap = settleContext.getIsNotInnerDealEntryIdAndBillIdMap();
        if ((purInIds.isEmpty() && invIds.isEmpty()) || entryIdAndBillIdMap == null || entryIdAndBillIdMap.isEmpty()) {
            return;
        }
        addStepBegin(ResManager.loadKDString("补充虚单相关信息", "AddVirtualBillInfoAction_0", "scmc-pm-vmi"));
        // The bill id array comes from the map values and can repeat an id, once per entry; the
        // entry id array has one element per entry.
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", ENTRY_KEY,
            entryIdAndBillIdMap.values().toArray(new Long[0]), entryIdAndBillIdMap.keySet().toArray(new Long[0]),
            OperateHelper.getBFTrackerOperateOption());
        String purInEntity = settleContext.getPurInEntity();
        String invEntity = settleContext.getInvInEntity();
        Map<Long, VMIRecordPurInInfo> purInInfos = loadTargetRowInfo(targetRows, purInEntity, purInIds);
        Map<Long, VMIRecordPurInInfo> invInfos = loadTargetRowInfo(targetRows, invEntity, invIds);
        log.info("补充虚单信息 入库虚单行：" + purInInfos.keySet() + " 库存虚单行：" + invInfos.keySet());
        for (Map.Entry<Long, Long> entry : entryIdAndBillIdMap.entrySet()) {
            // Map key is the transfer entry id and value its bill id, so the record is found by
            // the value and its entry by the key.
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(entry.getValue());
            if (recordInfo == null || recordInfo.getEntryInfos() == null) {
                continue;
            }
            VMISettleRecordEntryInfo entryInfo = recordInfo.getEntryInfos().get(entry.getKey());
            if (entryInfo == null) {
                continue;
            }
            // Both info maps are keyed by the source transfer entry id, the same key as
            // entry.getKey().
            VMIRecordPurInInfo purInInfo = purInInfos.get(entry.getKey());
            if (purInInfo != null) {
                entryInfo.setPurInBillId(purInInfo.getPurInBillId());
                entryInfo.setPurInBillEntryId(purInInfo.getPurInBillEntryId());
                entryInfo.setPurInBillEntity(purInInfo.getPurInBillEntity());
                entryInfo.setPurInBillNumber(purInInfo.getPurInBillNumber());
                entryInfo.setPurInBillEntrySeq(purInInfo.getPurInBillEntrySeq());
                entryInfo.setPurInBillStatus(purInInfo.getPurInBillStatus());
            }
            VMIRecordPurInInfo invInfo = invInfos.get(entry.getKey());
            if (invInfo != null) {
                // The inventory row is held in a VMIRecordPurInInfo too, so its purchase-in
                // getters carry the inventory bill's values.
                entryInfo.setInvBillId(invInfo.getPurInBillId());
                entryInfo.setInvBillEntity(invInfo.getPurInBillEntity());
                entryInfo.setInvBillEntryId(invInfo.getPurInBillEntryId());
                entryInfo.setInvBillEntrySeq(invInfo.getPurInBillEntrySeq());
                entryInfo.setInvBillNumber(invInfo.getPurInBillNumber());
                entryInfo.setInvBillStatus(invInfo.getPurInBillStatus());
            }
        }
        addStepEnd();
    }

    /**
     * 物权转移单分录id - 目标单分录信息，限定目标实体的分录表和本次生成的单据
     */
    private Map<Long, VMIRecordPurInInfo> loadTargetRowInfo(List<BFRow> targetRows, String entity,
        List<Object> targetBillIds) {
        Map<Long, VMIRecordPurInInfo> rowInfos = new HashMap<>(16);
        // Returns an empty map when there are no rows, no entity or no bills of that kind this
        // run; the caller then leaves those fields unset.
        if (targetRows == null || targetRows.isEmpty() || entity == null || targetBillIds.isEmpty()) {
            return rowInfos;
        }
        Set<Long> billIds = new HashSet<>(targetBillIds.size());
        // The context holds ids as Object; turning them into long lets them match the Long bill
        // ids of the tracker rows.
        targetBillIds.forEach(id -> billIds.add(((Number)id).longValue()));
        TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(entity, ENTRY_KEY);
        Map<Long, Long> srcEntryIdAndTargetEntryId = new HashMap<>(16);
        for (BFRow row : targetRows) {
            // Table id keeps only rows of this entity's entry table, and the bill id check drops
            // links to bills of earlier runs.
            if (tableDefine.getTableId().equals(row.getId().getTableId())
                && billIds.contains(row.getId().getBillId())) {
                // When one source entry links to several kept rows, the last one put wins.
                srcEntryIdAndTargetEntryId.put(row.getSId().getEntryId(), row.getId().getEntryId());
            }
        }
        if (srcEntryIdAndTargetEntryId.isEmpty()) {
            return rowInfos;
        }
        // Each result row is one target entry, with the header id, billno and billstatus repeated
        // on it.
        DynamicObjectCollection targetEntries = QueryServiceHelper.query(entity,
            "id,billno,billstatus,billentry.id,billentry.seq",
            new QFilter[] {new QFilter("billentry.id", "in", new HashSet<>(srcEntryIdAndTargetEntryId.values()))});
        Map<Long, VMIRecordPurInInfo> targetEntryInfos = new HashMap<>(16);
        for (DynamicObject targetEntry : targetEntries) {
            Long targetEntryId = targetEntry.getLong("billentry.id");
            // Seq can be null; it is then stored as a null Integer, not zero.
            Object seq = targetEntry.get("billentry.seq");
            targetEntryInfos.put(targetEntryId, new VMIRecordPurInInfo(entity, targetEntry.getLong("id"),
                targetEntry.getString("billno"), targetEntryId, seq == null ? null : ((Number)seq).intValue(),
                targetEntry.getString("billstatus")));
        }
        // Re-keys from target entry id to source entry id; a target entry the query did not return
        // is left out of the result.
        for (Map.Entry<Long, Long> entry : srcEntryIdAndTargetEntryId.entrySet()) {
            VMIRecordPurInInfo info = targetEntryInfos.get(entry.getValue());
            if (info != null) {
                rowInfos.put(entry.getKey(), info);
            }
        }
        return rowInfos;
    }
}
