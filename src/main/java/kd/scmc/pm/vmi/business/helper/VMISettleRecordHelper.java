/*
 * Builds, saves and updates VMI settle records and the in-memory infos that describe them. On the
 * settle path, buildTransferBillInfo4Record turns transfer bills into failed infos and the message
 * helpers set their results and details. saveVMIRecord then creates or updates records through
 * persist and writes ids, bill numbers and lot numbers back to the infos, and updateVMIRecord
 * later rewrites results and virtual bill fields. On the return path, convertDynamic2Info turns
 * loaded records back into infos, updateRecordVirBillStatus refreshes their virtual bill statuses,
 * and hasVirtualBill tells whether any entry still references a bill. Lot-number and query helpers
 * group records by settle lot.
 */
package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.consts.VMISRConst;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * VMI 结算记录（pm_vmisettlerecord）帮助类：构建、保存、更新结算记录信息。
 * On the settle path the record infos are keyed by transfer bill id, on the return path by record
 * id; their entry infos are keyed by transfer bill entry id in both.
 */
public class VMISettleRecordHelper {

    private static final Log log = LogFactory.getLog(VMISettleRecordHelper.class);

    private static final String ENTITY_RECORD = "pm_vmisettlerecord";

    /** 结算记录是否内部交易 */
    private static final String ISINTERTRANSACTION = "isintertransaction";

    /**
     * persist loads existing records with these fields, including srcbillentryid, which fillRecord
     * uses to match stored rows to entry infos.
     */
    private static final String RECORD_FIELDS = "id,billno,settlelotno,org,recorg,settledate,settlementman,settletype,"
        + "settleresult,settledetail,settleparam,isintertransaction,billentry.material,billentry.supplier,"
        + "billentry.unit,billentry.baseunit,billentry.auxunit,billentry.qty,billentry.baseqty,billentry.auxqty,"
        + "billentry.ispresent,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid,"
        + "billentry.srcbillnumber,billentry.srcbillentryseq,billentry.srcbillform,billentry.purinbillentity,"
        + "billentry.purinbillid,billentry.purinbillnumber,billentry.purinbillstatus,billentry.purinbillentryid,"
        + "billentry.purinbillentryseq,billentry.invbillentity,billentry.invbillid,billentry.invbillnumber,"
        + "billentry.invbillstatus,billentry.invbillentryid,billentry.invbillentryseq";

    /**
     * Process-wide counter shared by all threads; only its value modulo 1000 reaches the lot
     * number.
     */
    private static final AtomicInteger LOT_SEQ = new AtomicInteger();

    /**
     * Builds one record per transfer bill, keyed by bill id, with one entry per transfer entry keyed
     * by entry id. A record starts as failed; it becomes successful only once its virtual bills are
     * audited.
     */
    public static Map<Long, VMISettleRecordInfo> buildTransferBillInfo4Record(List<DynamicObject> transferBills,
        VMISettleParam settleParam) {
        Map<Long, VMISettleRecordInfo> recordInfoMap = new LinkedHashMap<>(16);
        if (transferBills == null || transferBills.isEmpty()) {
            return recordInfoMap;
        }
        // settleParam must not be null here, but its param map may be.
        Map<String, String> param = settleParam.getParam();
        Date settleDate = TimeServiceHelper.now();
        // "settledate" holds epoch milliseconds as text, and a non-numeric value makes
        // Long.parseLong throw. Without it the server time is used, and one date covers every
        // record of the call.
        if (param != null && param.get("settledate") != null) {
            settleDate = new Date(Long.parseLong(param.get("settledate")));
        }
        String settleType = settleParam.getSettleType() == null ? null : settleParam.getSettleType().getValue();
        long currentUserId = RequestContext.get().getCurrUserId();
        // The whole param map is stored as JSON on each record.
        String paramJson = param == null ? null : SerializationUtils.toJsonString(param);
        for (DynamicObject bill : transferBills) {
            Long billId = (Long)bill.getPkValue();
            String billNo = bill.getString("billno");
            // The bill's source form reference is kept as its pk text and copied to every entry.
            String srcBillForm = getPkString(bill.get("srcbillform"));
            VMISettleRecordInfo recordInfo = new VMISettleRecordInfo(settleDate, getPk(bill.get("org")),
                getPk(bill.get("purorg")), settleType, currentUserId, paramJson);
            recordInfo.setSettleSuccess(false);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = new LinkedHashMap<>(16);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    // Entry ids key the entry map, so the transfer entry id is what fillRecord,
                    // sumExcutedQty and convertDynamic2Info match on.
                    Long entryId = (Long)entry.getPkValue();
                    // seq may be any Number type. It is narrowed to int, and null stays null.
                    Object seq = entry.get("seq");
                    VMISettleRecordEntryInfo entryInfo = new VMISettleRecordEntryInfo(getPk(entry.get("material")),
                        getPk(entry.get("supplier")), getPk(entry.get("unit")), getPk(entry.get("baseunit")),
                        getPk(entry.get("auxunit")), "pm_transferbill", billId, entryId,
                        seq == null ? null : ((Number)seq).intValue(), billNo, srcBillForm,
                        entry.getBigDecimal("qty"), entry.getBigDecimal("baseqty"), entry.getBigDecimal("auxqty"),
                        entry.getBoolean("ispresent"));
                    entryInfos.put(entryId, entryInfo);
                }
            }
            recordInfo.setEntryInfos(entryInfos);
            recordInfoMap.put(billId, recordInfo);
        }
        return recordInfoMap;
    }

    /**
     * Saves the records: infos without an id become new records (all of one call share one settle
     * lot), infos with an id update their record. The id, bill number and lot number are set back
     * on the infos, so saving the same map again updates instead of inserting. A null map is
     * ignored.
     *
     * @param isInnerDeal 是否内部交易的结算记录（新建记录时写入）
     */
    public static void saveVMIRecord(Map<Long, VMISettleRecordInfo> settleRecordInfoMap, boolean isInnerDeal) {
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return;
        }
        persist(settleRecordInfoMap.values(), isInnerDeal, true);
    }

    /**
     * Writes result, details and the entries' virtual bill fields back to existing records. Infos
     * without an id are skipped.
     */
    public static void updateVMIRecord(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return;
        }
        persist(settleRecordInfoMap.values(), false, false);
    }

    /**
     * Shared by save and update. With createMissing true, infos that have no stored record are
     * inserted; with false they are skipped. The first pass picks the infos, collects the ids to
     * load and takes the first non-empty lot number. The second pass pairs each info with its
     * loaded record or a new one, and new records get bill numbers. All records are then saved in
     * one call, and the ids and bill numbers are copied back to the infos.
     */
    private static void persist(Collection<VMISettleRecordInfo> infos, boolean isInnerDeal, boolean createMissing) {
        List<VMISettleRecordInfo> infoList = new ArrayList<>(infos.size());
        Set<Long> existIds = new HashSet<>(16);
        String lotNo = null;
        for (VMISettleRecordInfo info : infos) {
            if (info == null) {
                continue;
            }
            if (isSaved(info)) {
                existIds.add(info.getId());
            } else if (!createMissing) {
                continue;
            }
            // Reusing a lot number already present makes the new records of this call join the lot
            // of records already in the map. A fresh lot number is made only when no info carries
            // one.
            if (lotNo == null && info.getSettleLotNo() != null && !info.getSettleLotNo().isEmpty()) {
                lotNo = info.getSettleLotNo();
            }
            infoList.add(info);
        }
        if (infoList.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> existRecords = new HashMap<>(16);
        if (!existIds.isEmpty()) {
            // An id whose record is no longer stored gets no entry here. With createMissing it is
            // treated below as new; otherwise it is skipped.
            DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_RECORD, RECORD_FIELDS,
                new QFilter[] {new QFilter("id", "in", existIds)});
            for (DynamicObject record : records) {
                existRecords.put((Long)record.getPkValue(), record);
            }
        }
        List<DynamicObject> saveRecords = new ArrayList<>(infoList.size());
        List<VMISettleRecordInfo> saveInfos = new ArrayList<>(infoList.size());
        List<DynamicObject> newRecords = new ArrayList<>(infoList.size());
        for (VMISettleRecordInfo info : infoList) {
            DynamicObject record = isSaved(info) ? existRecords.get(info.getId()) : null;
            if (record == null) {
                if (!createMissing) {
                    continue;
                }
                // Generated only when a record is actually created, so a pure update never draws
                // from LOT_SEQ.
                if (lotNo == null) {
                    lotNo = newSettleLotNo();
                }
                record = BusinessDataServiceHelper.newDynamicObject(ENTITY_RECORD);
                fillNewRecord(record, info, isInnerDeal);
                newRecords.add(record);
            }
            // A lot number already on the info is kept. Otherwise the info takes the call's lot,
            // which may be null during an update when no lot is known.
            if (info.getSettleLotNo() == null || info.getSettleLotNo().isEmpty()) {
                info.setSettleLotNo(lotNo);
            }
            fillRecord(record, info);
            saveRecords.add(record);
            saveInfos.add(info);
        }
        if (!newRecords.isEmpty()) {
            // Numbers come from the code rule in the order of newRecords, and a missing or short
            // list falls back record by record. Example: lot L and three new records with no
            // numbers give L-1, L-2 and L-3.
            List<String> numbers = CodeRuleServiceHelper.getNumbers(ENTITY_RECORD, newRecords);
            for (int i = 0; i < newRecords.size(); i++) {
                String number = numbers != null && numbers.size() > i ? numbers.get(i) : null;
                newRecords.get(i).set(VMISRConst.BILLNO, number == null ? lotNo + "-" + (i + 1) : number);
            }
        }
        if (saveRecords.isEmpty()) {
            return;
        }
        // All inserts and updates go in one save.
        SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        // saveRecords and saveInfos were filled in step, so index i pairs each saved object with
        // its info. Reading the pk after the save gives new infos their id, so later calls on the
        // same map update these records.
        for (int i = 0; i < saveRecords.size(); i++) {
            DynamicObject record = saveRecords.get(i);
            VMISettleRecordInfo info = saveInfos.get(i);
            info.setId((Long)record.getPkValue());
            info.setBillno(record.getString(VMISRConst.BILLNO));
        }
        log.info("保存结算记录：" + saveInfos.size() + " 条，结算批号 " + lotNo);
    }

    /**
     * Zero counts as unsaved, as does null.
     */
    private static boolean isSaved(VMISettleRecordInfo info) {
        return info.getId() != null && info.getId().longValue() != 0L;
    }

    /**
     * 新结算记录的表头信息
     */
    private static void fillNewRecord(DynamicObject record, VMISettleRecordInfo info, boolean isInnerDeal) {
        // Header fields are written only when a record is created, so an update leaves them and
        // isintertransaction as stored.
        setRef(record, VMISRConst.ORG, info.getPurOrdId());
        setRef(record, VMISRConst.RECORG, info.getRecOrgId());
        record.set(VMISRConst.SETTLEDATE, info.getSettleDate());
        setRef(record, VMISRConst.SETTLEMENTMAN, info.getSettlementMan());
        record.set(VMISRConst.SETTLETYPE, info.getSettleType());
        record.set(VMISRConst.SETTLEPARAM, info.getSettlePram());
        record.set(ISINTERTRANSACTION, isInnerDeal);
    }

    /**
     * 结算结果、详情以及分录信息。Entry rows are matched by transfer entry id, new rows are added.
     */
    private static void fillRecord(DynamicObject record, VMISettleRecordInfo info) {
        // Lot number, result and details are overwritten on every save, and null details become an
        // empty string.
        record.set(VMISRConst.SETTLELOTNO, info.getSettleLotNo());
        record.set(VMISRConst.SETTLERESULT, info.getSelttleResult());
        record.set(VMISRConst.SETTLEDETAIL, info.getSettledetails() == null ? "" : info.getSettledetails());
        Map<Long, VMISettleRecordEntryInfo> entryInfos = info.getEntryInfos();
        if (entryInfos == null || entryInfos.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = record.getDynamicObjectCollection(VMISRConst.DT);
        // Stored rows are indexed by transfer entry id, the same key the entry infos use.
        Map<Long, DynamicObject> rowBySrcEntryId = new HashMap<>(16);
        for (DynamicObject row : rows) {
            rowBySrcEntryId.put(row.getLong(VMISRConst.SRCBILLENTRYID), row);
        }
        for (VMISettleRecordEntryInfo entryInfo : entryInfos.values()) {
            if (entryInfo == null) {
                continue;
            }
            DynamicObject row = rowBySrcEntryId.get(entryInfo.getSrcBillEntryId());
            // A transfer entry without a stored row gets a new row whose fixed fields come from
            // fillNewRow. Existing rows keep their quantities and source fields.
            if (row == null) {
                row = rows.addNew();
                fillNewRow(row, entryInfo);
            }
            // Virtual bill fields are rewritten on every matched row each time, with nulls turned
            // into 0 or empty text. An entry whose bill info was cleared therefore also clears the
            // stored fields.
            row.set(VMISRConst.PURINBILLENTITY, nvl(entryInfo.getPurInBillEntity()));
            row.set(VMISRConst.PURINBILLID, nvl(entryInfo.getPurInBillId()));
            row.set(VMISRConst.PURINBILLNUMBER, nvl(entryInfo.getPurInBillNumber()));
            row.set(VMISRConst.PURINBILLSTATUS, nvl(entryInfo.getPurInBillStatus()));
            row.set(VMISRConst.PURINBILLENTRYID, nvl(entryInfo.getPurInBillEntryId()));
            row.set(VMISRConst.PURINBILLENTRYSEQ, nvl(entryInfo.getPurInBillEntrySeq()));
            row.set(VMISRConst.INVBILLENTITY, nvl(entryInfo.getInvBillEntity()));
            row.set(VMISRConst.INVBILLID, nvl(entryInfo.getInvBillId()));
            row.set(VMISRConst.INVBILLNUMBER, nvl(entryInfo.getInvBillNumber()));
            row.set(VMISRConst.INVBILLSTATUS, nvl(entryInfo.getInvBillStatus()));
            row.set(VMISRConst.INVBILLENTRYID, nvl(entryInfo.getInvBillEntryId()));
            row.set(VMISRConst.INVBILLENTRYSEQ, nvl(entryInfo.getInvBillEntrySeq()));
        }
    }

    /**
     * References are set only for non-zero ids and the source form only when non-empty, so those
     * fields stay empty otherwise.
     */
    private static void fillNewRow(DynamicObject row, VMISettleRecordEntryInfo entryInfo) {
        setRef(row, VMISRConst.MATERIAL, entryInfo.getMaterial());
        setRef(row, VMISRConst.SUPPLIER, entryInfo.getSupplier());
        setRef(row, VMISRConst.UNIT, entryInfo.getUnit());
        setRef(row, VMISRConst.BASEUNIT, entryInfo.getBaseUnit());
        setRef(row, VMISRConst.AUXUNIT, entryInfo.getAuxUnit());
        row.set(VMISRConst.QTY, nvl(entryInfo.getQty()));
        row.set(VMISRConst.BASEQTY, nvl(entryInfo.getBaseQty()));
        row.set(VMISRConst.AUXQTY, nvl(entryInfo.getAuxQty()));
        row.set(VMISRConst.ISPRESENT, entryInfo.isPresent());
        row.set(VMISRConst.SRCBILLENTITY, nvl(entryInfo.getSrcBillEntity()));
        row.set(VMISRConst.SRCBILLID, nvl(entryInfo.getSrcBillId()));
        row.set(VMISRConst.SRCBILLENTRYID, nvl(entryInfo.getSrcBillEntryId()));
        row.set(VMISRConst.SRCBILLNUMBER, nvl(entryInfo.getSrcBillNumber()));
        row.set(VMISRConst.SRCBILLENTRYSEQ, nvl(entryInfo.getSrcBillEntrySeq()));
        if (entryInfo.getSrcBillForm() != null && !entryInfo.getSrcBillForm().isEmpty()) {
            row.set(VMISRConst.SRCBILLFORM, entryInfo.getSrcBillForm());
        }
    }

    /**
     * A new lot number per saved batch: "VMI" + time to the second + a three-digit sequence.
     */
    private static String newSettleLotNo() {
        // A new format per call keeps concurrent callers from sharing one SimpleDateFormat, which
        // is not thread-safe. The suffix separates lots made within the same second, at most 1000
        // apart. Example: counter 1234 gives suffix 234, and 1000 gives 000.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(TimeServiceHelper.now());
        return "VMI" + time + String.format("%03d", LOT_SEQ.incrementAndGet() % 1000);
    }

    /**
     * Adds the message and sets the result on the record of each key. Keys repeat when callers pass
     * entry-to-bill map values, so each record gets the message once. A null map and keys without a
     * record are skipped.
     */
    public static void addExceptionMsg(Map<Long, VMISettleRecordInfo> settleRecordInfoMap, Collection<Long> keys,
        String msg, VMISettleResultEnum settleResult) {
        if (settleRecordInfoMap == null || keys == null) {
            return;
        }
        // Example: keys 5, 5, 7 give one message each to records 5 and 7, in that order.
        for (Long key : new LinkedHashSet<>(keys)) {
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(key);
            if (recordInfo == null) {
                continue;
            }
            // Details accumulate through addSettledetails, but the result is replaced, so the last
            // call decides it.
            recordInfo.addSettledetails(msg == null ? "" : msg);
            recordInfo.setSelttleResult(settleResult);
        }
    }

    /**
     * Gives each record whose entries reference a failed virtual bill (purchase-in or inventory)
     * the failure messages of those bills, and the result.
     *
     * @param targetBillIdAndMsg 虚单id - 操作失败信息
     */
    public static void addTargetBillOpFailMsg(Map<Long, VMISettleRecordInfo> settleRecordInfoMap,
        Map<Long, String> targetBillIdAndMsg, VMISettleResultEnum settleResult) {
        if (settleRecordInfoMap == null || targetBillIdAndMsg == null || targetBillIdAndMsg.isEmpty()) {
            return;
        }
        for (VMISettleRecordInfo recordInfo : settleRecordInfoMap.values()) {
            if (recordInfo == null || recordInfo.getEntryInfos() == null) {
                continue;
            }
            // Collected per record, so a bill referenced by several entries adds its message only
            // once, in order of first reference.
            Set<Long> failBillIds = new LinkedHashSet<>(4);
            for (VMISettleRecordEntryInfo entryInfo : recordInfo.getEntryInfos().values()) {
                if (entryInfo.getPurInBillId() != null && targetBillIdAndMsg.containsKey(entryInfo.getPurInBillId())) {
                    failBillIds.add(entryInfo.getPurInBillId());
                }
                if (entryInfo.getInvBillId() != null && targetBillIdAndMsg.containsKey(entryInfo.getInvBillId())) {
                    failBillIds.add(entryInfo.getInvBillId());
                }
            }
            if (failBillIds.isEmpty()) {
                continue;
            }
            StringBuilder msg = new StringBuilder();
            // Messages are joined with no separator. Example: entries pointing at failing bills 11
            // and 12 append the message of 11 and then that of 12.
            failBillIds.forEach(id -> msg.append(targetBillIdAndMsg.get(id)));
            recordInfo.addSettledetails(msg.toString());
            recordInfo.setSelttleResult(settleResult);
        }
    }

    /**
     * 虚单实体 - 虚单id（入库虚单与库存虚单）。Null and zero ids are left out.
     */
    public static Map<String, HashSet<Long>> buildEntityAndVBillIds(List<VMISettleRecordInfo> records) {
        // Grouping by entity lets updateRecordVirBillStatus run one query per virtual bill entity.
        Map<String, HashSet<Long>> entityAndBillIds = new HashMap<>(4);
        if (records == null) {
            return entityAndBillIds;
        }
        for (VMISettleRecordInfo record : records) {
            if (record == null || record.getEntryInfos() == null) {
                continue;
            }
            for (VMISettleRecordEntryInfo entryInfo : record.getEntryInfos().values()) {
                addBillId(entityAndBillIds, entryInfo.getPurInBillEntity(), entryInfo.getPurInBillId());
                addBillId(entityAndBillIds, entryInfo.getInvBillEntity(), entryInfo.getInvBillId());
            }
        }
        return entityAndBillIds;
    }

    private static void addBillId(Map<String, HashSet<Long>> entityAndBillIds, String entity, Long billId) {
        if (entity == null || entity.isEmpty() || billId == null || billId.longValue() == 0L) {
            return;
        }
        // The set drops a bill shared by several entries or records.
        entityAndBillIds.computeIfAbsent(entity, k -> new HashSet<>(16)).add(billId);
    }

    /**
     * Re-reads the status of every virtual bill the entries reference. A bill that no longer
     * exists has its info cleared from the entry.
     */
    public static Map<Long, VMISettleRecordInfo> updateRecordVirBillStatus(
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return settleRecordInfoMap;
        }
        Map<String, HashSet<Long>> entityAndBillIds =
            buildEntityAndVBillIds(new ArrayList<>(settleRecordInfoMap.values()));
        Map<String, Map<Long, String>> entityAndStatus = new HashMap<>(4);
        for (Map.Entry<String, HashSet<Long>> entry : entityAndBillIds.entrySet()) {
            Map<Long, String> statusMap = new HashMap<>(16);
            // One query per entity, reading only id and billstatus of the collected ids.
            DynamicObjectCollection bills = QueryServiceHelper.query(entry.getKey(), "id,billstatus",
                new QFilter[] {new QFilter("id", "in", entry.getValue())});
            for (DynamicObject bill : bills) {
                statusMap.put(bill.getLong("id"), bill.getString("billstatus"));
            }
            entityAndStatus.put(entry.getKey(), statusMap);
        }
        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            if (record == null || record.getEntryInfos() == null) {
                continue;
            }
            for (VMISettleRecordEntryInfo entryInfo : record.getEntryInfos().values()) {
                Long purInBillId = entryInfo.getPurInBillId();
                if (purInBillId != null && purInBillId.longValue() != 0L) {
                    String status = getStatus(entityAndStatus, entryInfo.getPurInBillEntity(), purInBillId);
                    // A null status means the id was not found under its entity, which is taken as
                    // a deleted bill. This also happens when the entry's entity name is missing,
                    // since no status map exists for it.
                    if (status == null) {
                        entryInfo.clearPurInInfo();
                    } else {
                        entryInfo.setPurInBillStatus(status);
                    }
                }
                Long invBillId = entryInfo.getInvBillId();
                if (invBillId != null && invBillId.longValue() != 0L) {
                    String status = getStatus(entityAndStatus, entryInfo.getInvBillEntity(), invBillId);
                    if (status == null) {
                        entryInfo.clearInvInfo();
                    } else {
                        entryInfo.setInvBillStatus(status);
                    }
                }
            }
        }
        // The same map instance is returned, updated in place.
        return settleRecordInfoMap;
    }

    private static String getStatus(Map<String, Map<Long, String>> entityAndStatus, String entity, Long billId) {
        Map<Long, String> statusMap = entityAndStatus.get(entity);
        return statusMap == null ? null : statusMap.get(billId);
    }

    /**
     * One row per record of the given lots, with columns settlelotno, isintertransaction and
     * recordid. The caller closes the data set.
     *
     * @param extFilter 附加过滤条件，可以为空
     */
    public static DataSet queryTransferBillAndRecord(String[] settleLotNos, QFilter extFilter) {
        List<QFilter> filters = new ArrayList<>(2);
        // settleLotNos goes straight into an in filter.
        filters.add(new QFilter(VMISRConst.SETTLELOTNO, "in", settleLotNos));
        if (extFilter != null) {
            filters.add(extFilter);
        }
        // The data set is named after this class, and recordid aliases the record id.
        return QueryServiceHelper.queryDataSet(VMISettleRecordHelper.class.getName(), ENTITY_RECORD,
            "settlelotno,isintertransaction,id as recordid", filters.toArray(new QFilter[0]), null);
    }

    /**
     * 结算批号 - 结算记录id
     */
    public static Map<String, ArrayList<Long>> groupBySettle(DynamicObject[] records) {
        Map<String, ArrayList<Long>> lotAndRecordIds = new LinkedHashMap<>(16);
        if (records == null) {
            return lotAndRecordIds;
        }
        for (DynamicObject record : records) {
            // Records without a lot number are skipped. The LinkedHashMap keeps lots in first-seen
            // order, and ids repeated in the input are listed once.
            String lotNo = record.getString(VMISRConst.SETTLELOTNO);
            if (lotNo == null || lotNo.isEmpty()) {
                continue;
            }
            ArrayList<Long> ids = lotAndRecordIds.computeIfAbsent(lotNo, k -> new ArrayList<>(8));
            Long id = (Long)record.getPkValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return lotAndRecordIds;
    }

    /**
     * Turns loaded records into infos keyed by record id, each with the given initial result and
     * empty details. Entry infos are keyed by transfer entry id.
     */
    public static Map<Long, VMISettleRecordInfo> convertDynamic2Info(List<DynamicObject> records,
        VMISettleResultEnum initialResult) {
        Map<Long, VMISettleRecordInfo> recordInfoMap = new LinkedHashMap<>(16);
        if (records == null) {
            return recordInfoMap;
        }
        for (DynamicObject record : records) {
            // Only id, bill number, lot, settle type, the org reference and the result are read
            // here; other header fields of the info are not filled.
            VMISettleRecordInfo info = new VMISettleRecordInfo();
            Long recordId = (Long)record.getPkValue();
            info.setId(recordId);
            info.setBillno(record.getString(VMISRConst.BILLNO));
            info.setSettleLotNo(record.getString(VMISRConst.SETTLELOTNO));
            info.setSettleType(record.getString(VMISRConst.SETTLETYPE));
            info.setPurOrdId(getPk(record.get(VMISRConst.ORG)));
            info.setSelttleResult(initialResult);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = new LinkedHashMap<>(16);
            DynamicObjectCollection rows = record.getDynamicObjectCollection(VMISRConst.DT);
            for (DynamicObject row : rows) {
                // Built from the stored virtual bill ids, entities, entry ids, sequences, numbers
                // and statuses, so updateRecordVirBillStatus and hasVirtualBill work on the stored
                // state.
                VMISettleRecordEntryInfo entryInfo = new VMISettleRecordEntryInfo(row.getLong(VMISRConst.SRCBILLID),
                    row.getLong(VMISRConst.SRCBILLENTRYID), row.getLong(VMISRConst.INVBILLID),
                    row.getString(VMISRConst.INVBILLENTITY), row.getLong(VMISRConst.INVBILLENTRYID),
                    row.getInt(VMISRConst.INVBILLENTRYSEQ), row.getString(VMISRConst.INVBILLNUMBER),
                    row.getString(VMISRConst.INVBILLSTATUS), row.getLong(VMISRConst.PURINBILLID),
                    row.getString(VMISRConst.PURINBILLENTITY), row.getLong(VMISRConst.PURINBILLENTRYID),
                    row.getInt(VMISRConst.PURINBILLENTRYSEQ), row.getString(VMISRConst.PURINBILLNUMBER),
                    row.getString(VMISRConst.PURINBILLSTATUS), getPkString(row.get(VMISRConst.SRCBILLFORM)));
                entryInfo.setSrcBillNumber(row.getString(VMISRConst.SRCBILLNUMBER));
                entryInfo.setQty(row.getBigDecimal(VMISRConst.QTY));
                entryInfo.setBaseQty(row.getBigDecimal(VMISRConst.BASEQTY));
                entryInfo.setAuxQty(row.getBigDecimal(VMISRConst.AUXQTY));
                entryInfo.isPresent(row.getBoolean(VMISRConst.ISPRESENT));
                // Keyed by transfer entry id as on the settle path, which TransferBillHelper
                // relies on when matching entries.
                entryInfos.put(entryInfo.getSrcBillEntryId(), entryInfo);
            }
            info.setEntryInfos(entryInfos);
            recordInfoMap.put(recordId, info);
        }
        return recordInfoMap;
    }

    /**
     * Whether any entry of the record still references a purchase-in or an inventory virtual bill.
     */
    public static boolean hasVirtualBill(VMISettleRecordInfo record) {
        // The record must not be null. A record with no entry map, or with no entries, gives
        // false.
        if (record.getEntryInfos() == null) {
            return false;
        }
        for (VMISettleRecordEntryInfo entryInfo : record.getEntryInfos().values()) {
            if ((entryInfo.getPurInBillId() != null && entryInfo.getPurInBillId().longValue() != 0L)
                || (entryInfo.getInvBillId() != null && entryInfo.getInvBillId().longValue() != 0L)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and zero ids leave the field unset instead of writing zero into a reference.
     */
    private static void setRef(DynamicObject obj, String key, Long pk) {
        if (pk != null && pk.longValue() != 0L) {
            obj.set(key, pk);
        }
    }

    /**
     * The pk of a reference value: a loaded object gives its pk, a bare number is taken as is.
     */
    private static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject)value).getPkValue();
            return pk instanceof Number ? ((Number)pk).longValue() : null;
        }
        // Any other value, such as a string, yields null, so setRef then leaves the field unset.
        return value instanceof Number ? ((Number)value).longValue() : null;
    }

    /**
     * A loaded object gives the text of its pk; any other non-null value falls back to its
     * toString.
     */
    private static String getPkString(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject)value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * The nvl overloads are chosen by the argument's static type and replace null with the
     * matching zero value before row.set.
     */
    private static Object nvl(Long value) {
        return value == null ? 0L : value;
    }

    private static Object nvl(Integer value) {
        return value == null ? 0 : value;
    }

    private static Object nvl(String value) {
        return value == null ? "" : value;
    }

    private static Object nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
