/*
 * retrySettle selects the failed records of the given lots, splits them by their inner-transaction
 * flag and merges both sub-results into one OperationResult, whose success picks the final
 * message. For ordinary lots, doRetry loads the records and locks each lot's transfer bills
 * through VMIMutexHelper. It runs retryLot under that lock and releases the lock in every case, so
 * a refused or failing lot never stops the next one. retryLot refreshes the virtual bill statuses,
 * submits and then audits bill by entity, and saveRecords decides each record's result and writes
 * the transfer entries back. One retry log covering all lots is saved at the end, and the static
 * helpers here are also used by VMISettleReverseService.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * VMI结算重试：对结算失败（或反结算失败）的结算批号，重新提交、审核其结算记录上的入库虚单与库存虚单，
 * 虚单全部审核后结算记录为结算成功；缺入库虚单或库存虚单的批号不重试。
 * 内部交易批号交给 VMIInnerDealService.innerDealSettleRetry。
 * The result's success ids are settle record ids.
 */
public class VMISettleRetryService {

    private static final Log log = LogFactory.getLog(VMISettleRetryService.class);

    private static final String ENTITY_RECORD = "pm_vmisettlerecord";

    /**
     * This is the status that isAudited requires on both virtual bills of every entry. In retryLot
     * the submit pass picks bills in status A and the audit pass picks bills in status B.
     */
    private static final String AUDITED = "C";

    /**
     * The reverse service shares this field list, so a field added here is loaded by both
     * services.
     */
    static final String RECORD_FIELDS = "id,org,settletype,settlelotno,billno,settleresult,"
            + "billentry.qty,billentry.baseqty,billentry.auxqty,billentry.ispresent,"
            + "billentry.purinbillentity,billentry.purinbillid,billentry.purinbillstatus,billentry.purinbillnumber,"
            + "billentry.purinbillentryseq,billentry.purinbillentryid,billentry.invbillentity,"
            + "billentry.invbillid,billentry.invbillstatus,billentry.invbillnumber,billentry.invbillentryid,"
            + "billentry.invbillentryseq,billentry.srcbillentryid,billentry.srcbillnumber,billentry.srcbillid,"
            + "billentry.srcbillform";

    /**
     * Returns null rather than an empty result when no lot numbers are given, so callers must
     * check for null.
     */
    public static OperationResult retrySettle(String... settleLotNos) {
        // This runs before the null check, which is harmless because Arrays.toString prints "null"
        // for a null array.
        log.info("进入重试结算的结算批号为：" + Arrays.toString(settleLotNos));
        if (settleLotNos == null || settleLotNos.length == 0) {
            return null;
        }
        // Only records in settle-fail or reverse-fail state pass this filter. A lot whose records
        // have all settled therefore lands in neither map and is not retried.
        QFilter failFilter = new QFilter("settleresult", "in", new String[] {
            VMISettleResultEnum.SETTLEFAIL.getValue(), VMISettleResultEnum.REVERSEFAIL.getValue()});
        // LinkedHashMap keeps the lots in query order, and the lots are handed on in that order.
        Map<String, List<Long>> innerDealRecordIds = new LinkedHashMap<>(10);
        Map<String, List<Long>> notInnerDealRecordIds = new LinkedHashMap<>(10);
        splitByInnerDeal(settleLotNos, failFilter, innerDealRecordIds, notInnerDealRecordIds);
        OperationResult result = new OperationResult();
        // Inner-transaction lots are handled first. Both sub-results are merged into the same
        // result, and that result's success decides the message set below.
        if (!innerDealRecordIds.isEmpty()) {
            OperateHelper.merageOpR(result, VMIInnerDealService.innerDealSettleRetry(innerDealRecordIds));
        }
        if (!notInnerDealRecordIds.isEmpty()) {
            OperateHelper.merageOpR(result, new VMISettleRetryService().doRetry(notInnerDealRecordIds));
        }
        result.setMessage(result.isSuccess()
                ? ResManager.loadKDString("重试结算成功。", "VMISettleRetryService_0", "scmc-pm-vmi")
                : ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_1", "scmc-pm-vmi"));
        return result;
    }

    /**
     * 结算批号 - 结算记录id, split by the records' inner-transaction flag; the filter picks the
     * records of the lots that take part.
     */
    static void splitByInnerDeal(String[] settleLotNos, QFilter filter, Map<String, List<Long>> inner,
            Map<String, List<Long>> notInner) {
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet query = VMISettleRecordHelper.queryTransferBillAndRecord(settleLotNos, filter)) {
            for (Row row : query) {
                // A null flag is treated as not inner, because only Boolean.TRUE selects the inner
                // map.
                Boolean isInner = row.getBoolean("isintertransaction");
                Map<String, List<Long>> target = Boolean.TRUE.equals(isInner) ? inner : notInner;
                // Each lot's list is created the first time the lot appears, so a lot with no
                // matching rows gets no key at all.
                List<Long> ids = target.computeIfAbsent(row.getString("settlelotno"), k -> new ArrayList<>(5));
                Long id = row.getLong("recordid");
                // The same record id can arrive in several rows. The contains check keeps it once
                // per lot.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
    }

    private OperationResult doRetry(Map<String, List<Long>> lotAndRecordIds) {
        OperationResult result = new OperationResult();
        // The lots are taken whole: a failed record brings every record of its lot.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_RECORD, RECORD_FIELDS,
                new QFilter[] {new QFilter("settlelotno", "in", lotAndRecordIds.keySet())});
        // The log is built from the loaded records before anything changes, with the RETRY
        // operation and every lot number.
        VMISettleLogInfo settleLogInfo = VMISettleLogHelper.buildSettleLog(
                lotAndRecordIds.keySet().toArray(new String[0]), records, VMISettleOpEnum.RETRY);
        // groupBySettle maps lot numbers to record ids. The records are then looked up through
        // recordById so that each lot is processed as one unit.
        Map<String, ArrayList<Long>> lots = VMISettleRecordHelper.groupBySettle(records);
        Map<Long, DynamicObject> recordById = new HashMap<>(16);
        for (DynamicObject record : records) {
            // The primary key is cast to Long, so the records must have Long ids.
            recordById.put((Long) record.getPkValue(), record);
        }
        for (Map.Entry<String, ArrayList<Long>> lot : lots.entrySet()) {
            List<DynamicObject> lotRecords = new ArrayList<>(lot.getValue().size());
            lot.getValue().forEach(id -> lotRecords.add(recordById.get(id)));
            Map<Long, VMISettleRecordInfo> infos =
                    VMISettleRecordHelper.convertDynamic2Info(lotRecords, VMISettleResultEnum.SETTLEFAIL);
            OperationResult lotResult;
            // locked stays null until the lock call returns, so the finally block releases nothing
            // when the failure happened before locking.
            Set<Long> locked = null;
            try {
                Map<Long, String> transferBills = getTransferBillIdAndNo(infos);
                locked = VMIMutexHelper.addDoVMIOPMutex(transferBills);
                // If not every transfer bill could be locked, another VMI operation holds some of
                // them and the lot fails without its records being touched. For example, with 3
                // bills and 2 locked, the lot fails and those 2 locks are released in finally.
                if (locked.size() != transferBills.size()) {
                    lotResult = lotFail(infos.size(), String.format(ResManager.loadKDString(
                            "结算批号“%1$s”重试结算失败，当前批次正在执行VMI其他操作，请稍后再试。",
                            "VMISettleRetryService_2", "scmc-pm-vmi"), lot.getKey()));
                } else {
                    lotResult = retryLot(lot.getKey(), infos);
                }
            } catch (Exception e) {
                log.error("重试结算出错：", e);
                // On any exception, every record of the lot gets the exception text and the
                // SETTLEFAIL result and is saved, so the failure shows on the records. The loop
                // then continues with the next lot.
                VMISettleRecordHelper.addExceptionMsg(infos, infos.keySet(), e.toString(),
                        VMISettleResultEnum.SETTLEFAIL);
                VMISettleRecordHelper.updateVMIRecord(infos);
                lotResult = lotFail(infos.size(), String.format(ResManager.loadKDString(
                        "结算批号“%1$s”重试结算失败：%2$s", "VMISettleRetryService_3", "scmc-pm-vmi"),
                        lot.getKey(), e.getMessage()));
            } finally {
                // This releases only the locks taken for this lot, whether the lot succeeded, was
                // refused or threw.
                if (locked != null && !locked.isEmpty()) {
                    VMIMutexHelper.releaseVMIOPMutex(locked);
                }
            }
            OperateHelper.merageOpR(result, lotResult);
        }
        // The log gets a single result taken from the merged result of all lots.
        settleLogInfo.setSettleResult(result.isSuccess() ? VMISettleResultEnum.SETTLESCUESS.getValue()
                : VMISettleResultEnum.SETTLEFAIL.getValue());
        // Every collected error message is tagged on the one log, and the log is saved even when
        // every lot failed.
        result.getAllErrorInfo().forEach(info -> settleLogInfo.addSettleLogTag(info.getMessage()));
        VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
        return result;
    }

    /**
     * Submits the saved virtual bills and audits the submitted ones, inventory and purchase-in
     * alike; then a record whose virtual bills are all audited is successful.
     */
    private OperationResult retryLot(String settleLotNo, Map<Long, VMISettleRecordInfo> infos) {
        for (VMISettleRecordInfo info : infos.values()) {
            for (VMISettleRecordEntryInfo entry : info.getEntryInfos().values()) {
                // An entry missing either virtual bill fails the whole lot before any bill is
                // touched. A zero id counts as missing, as isEmpty shows.
                if (isEmpty(entry.getPurInBillId()) || isEmpty(entry.getInvBillId())) {
                    return lotFail(infos.size(), String.format(ResManager.loadKDString(
                            "结算批号“%1$s”重试结算失败，结算记录%2$s的结算虚单为空。", "VMISettleRetryService_4",
                            "scmc-pm-vmi"), settleLotNo, info.getBillno()));
                }
            }
        }
        // Statuses are refreshed before the passes and again after each one, so billsInStatus
        // selects bills by the statuses the previous pass left behind.
        VMISettleRecordHelper.updateRecordVirBillStatus(infos);
        for (String opKey : new String[] {"submit", "audit"}) {
            // Because the statuses are refreshed after the submit pass, a bill submitted in this
            // call moves from A to B and is picked up by the audit pass in the same call.
            String status = "submit".equals(opKey) ? "A" : "B";
            for (Map.Entry<String, List<Object>> bills : billsInStatus(infos, status).entrySet()) {
                // The return value is ignored. A failing entity only marks its own records, the
                // other entities still run, and saveRecords makes the final decision.
                doVirtualOp(infos, opKey, bills.getKey(), bills.getValue(), VMISettleResultEnum.SETTLEFAIL);
            }
            VMISettleRecordHelper.updateRecordVirBillStatus(infos);
        }
        return saveRecords(settleLotNo, infos);
    }

    /**
     * Sets each record's result from its virtual bills, saves the records and writes the executed
     * status back to the transfer entries: settled entries are unexecuted again with their executed
     * quantity, the others stay in execution.
     */
    private OperationResult saveRecords(String settleLotNo, Map<Long, VMISettleRecordInfo> infos) {
        Map<Long, VMISettleRecordInfo> settled = new HashMap<>(16);
        Map<Long, VMISettleRecordInfo> unsettled = new HashMap<>(16);
        OperationResult result = new OperationResult();
        result.setBillCount(infos.size());
        for (Map.Entry<Long, VMISettleRecordInfo> entry : infos.entrySet()) {
            VMISettleRecordInfo info = entry.getValue();
            // A record counts as settled only when both virtual bills of every entry are in status
            // C.
            if (isAudited(info)) {
                // Details left over from earlier failures are cleared once the record settles.
                info.setSettledetails(null);
                info.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
                settled.put(entry.getKey(), info);
                result.getSuccessPkIds().add(info.getId());
            } else {
                info.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
                // Any details set earlier, such as bill operation failures, are kept. Only a
                // record without details gets the generic text.
                if (info.getSettledetails() == null || info.getSettledetails().isEmpty()) {
                    info.setSettledetails(ResManager.loadKDString("结算虚单未全部审核，结算未完成。",
                            "VMISettleRetryService_5", "scmc-pm-vmi"));
                }
                unsettled.put(entry.getKey(), info);
            }
        }
        // All records are saved in one call, settled or not, before the transfer entries are
        // written back.
        VMISettleRecordHelper.updateVMIRecord(infos);
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(settled, VMISettleExcutedStatusEnum.UNEXCUTED, null);
        TransferBillHelper.updateTransferBillExcutedStatusAndQty(unsettled, VMISettleExcutedStatusEnum.EXCUTION, null);
        // One unsettled record fails the lot, while the settled records keep their success ids.
        // For example, 3 records with 1 unaudited give 2 success ids and a failed result.
        if (!unsettled.isEmpty()) {
            result.setSuccess(false);
            result.addErrorInfo(errorInfo(String.format(ResManager.loadKDString(
                    "结算批号“%1$s”重试结算失败，具体信息请查看结算记录。", "VMISettleRetryService_6", "scmc-pm-vmi"),
                    settleLotNo)));
        }
        return result;
    }

    /**
     * Runs the operation on the virtual bills; the records of the bills it fails on (an exception
     * fails them all) get the messages and the result. Returns whether all succeeded.
     */
    static boolean doVirtualOp(Map<Long, VMISettleRecordInfo> infos, String opKey, String entity, List<Object> ids,
            VMISettleResultEnum failResult) {
        OperationResult opResult;
        try {
            // The ids passed here all belong to bills of the single given entity.
            opResult = OperateHelper.invokeBillOp(opKey, entity, ids.toArray());
        } catch (Exception e) {
            log.error(entity + " " + opKey + " 出错：", e);
            // An exception becomes a failed result that covers every id, so it is handled like any
            // other operation failure.
            opResult = lotFail(ids.size(), e.getMessage());
        }
        if (!opResult.isSuccess()) {
            // Bill numbers are loaded only on failure, so that the per-bill failure messages can
            // be built.
            List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(entity, "id,billno",
                    new QFilter[] {new QFilter("id", "in", ids)}));
            VMISettleRecordHelper.addTargetBillOpFailMsg(infos, OperateHelper.handleFailInfo(opKey, opResult, bills),
                    failResult);
        }
        return opResult.isSuccess();
    }

    /**
     * 虚单实体 - 该状态的虚单id（库存虚单在前）
     */
    static Map<String, List<Object>> billsInStatus(Map<Long, VMISettleRecordInfo> infos, String status) {
        // Inventory and purchase-in bills are collected separately so that, after merging, the
        // inventory entities come first. An entity used by both kinds keeps its inventory position
        // and gets the purchase-in ids appended. For example, inv {X:[1]} and purIn {Y:[2], X:[3]}
        // give {X:[1,3], Y:[2]}.
        Map<String, List<Object>> inv = new LinkedHashMap<>(4);
        Map<String, List<Object>> purIn = new LinkedHashMap<>(4);
        for (VMISettleRecordInfo info : infos.values()) {
            for (VMISettleRecordEntryInfo entry : info.getEntryInfos().values()) {
                addBill(inv, entry.getInvBillEntity(), entry.getInvBillId(), entry.getInvBillStatus(), status);
                addBill(purIn, entry.getPurInBillEntity(), entry.getPurInBillId(), entry.getPurInBillStatus(), status);
            }
        }
        Map<String, List<Object>> result = new LinkedHashMap<>(inv);
        purIn.forEach((k, v) -> result.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
        return result;
    }

    private static void addBill(Map<String, List<Object>> bills, String entity, Long id, String billStatus,
            String status) {
        // Skips an entry that has no bill id (null or 0), no entity, or a different status. A null
        // billStatus simply does not match.
        if (isEmpty(id) || entity == null || entity.isEmpty() || !status.equals(billStatus)) {
            return;
        }
        List<Object> ids = bills.computeIfAbsent(entity, k -> new ArrayList<>());
        // A bill referenced by several entries is listed only once.
        if (!ids.contains(id)) {
            ids.add(id);
        }
    }

    /**
     * A record with no entries returns true, because the loop never runs.
     */
    static boolean isAudited(VMISettleRecordInfo info) {
        for (VMISettleRecordEntryInfo entry : info.getEntryInfos().values()) {
            if (isEmpty(entry.getPurInBillId()) || !AUDITED.equals(entry.getPurInBillStatus())) {
                return false;
            }
            if (isEmpty(entry.getInvBillId()) || !AUDITED.equals(entry.getInvBillStatus())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A zero id is treated the same as null.
     */
    static boolean isEmpty(Long id) {
        return id == null || id.longValue() == 0L;
    }

    /**
     * The map is keyed by source bill id, so entries of the same transfer bill collapse into one
     * lock key, and a later entry's number overwrites an earlier one. The lock check compares
     * against this map's size.
     */
    static Map<Long, String> getTransferBillIdAndNo(Map<Long, VMISettleRecordInfo> infos) {
        Map<Long, String> billIdAndNo = new HashMap<>(10);
        infos.values().forEach(info -> info.getEntryInfos().values()
                .forEach(entry -> billIdAndNo.put(entry.getSrcBillId(), entry.getSrcBillNumber())));
        return billIdAndNo;
    }

    /**
     * billCount is set to the number of records in the lot, the same count that saveRecords sets
     * on its results.
     */
    static OperationResult lotFail(int billCount, String msg) {
        OperationResult result = new OperationResult();
        result.setBillCount(billCount);
        result.setSuccess(false);
        result.addErrorInfo(errorInfo(msg));
        return result;
    }

    /**
     * Every error built here has Error level; only the message varies.
     */
    static OperateErrorInfo errorInfo(String msg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(msg);
        return errorInfo;
    }
}
