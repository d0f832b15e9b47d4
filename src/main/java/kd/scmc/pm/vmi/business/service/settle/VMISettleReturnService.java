/*
 * Rolls back VMI settlement for the lot numbers given, but only for lots that have a record whose
 * result is settle-failed or return-failed. settleReturn narrows the input to those lots and works
 * through them in groups of 100. For each group it reads transfer bill rows and splits record ids
 * by lot into inner-transaction and other records. Inner records go to VMIInnerDealService; the
 * rest go to simpleSettleReturn on a new instance, which locks each lot's source bills, runs
 * SettleReturnHandler and saves one settle log. The results of every group are merged into one
 * OperationResult.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * Static entry points; an instance exists only to carry the settle log through one
 * simpleSettleReturn call.
 */
public class VMISettleReturnService {

    private static final Log log = LogFactory.getLog(VMISettleReturnService.class);
    /**
     * Built at the start of simpleSettleReturn and updated as lots finish or fail. getInstance
     * gives each call a new object, so separate calls never share this log.
     */
    private VMISettleLogInfo settleLogInfo;
    /**
     * Header and entry fields loaded for each lot in simpleSettleReturn before conversion to
     * VMISettleRecordInfo.
     */
    private static String queryRecordField = "id,org,settletype,settlelotno,billno,settleresult,"
            + "billentry.qty,billentry.baseqty,billentry.auxqty,billentry.ispresent,"
            + "billentry.purinbillentity,billentry.purinbillid,billentry.purinbillstatus,billentry.purinbillnumber,"
            + "billentry.purinbillentryseq,billentry.purinbillentryid," + "billentry.invbillentity,"
            + "billentry.invbillid,billentry.invbillstatus,billentry.invbillnumber,billentry.invbillentryid,"
            + "billentry.invbillentryseq,billentry.srcbillentryid,"
            + "billentry.srcbillnumber,billentry.srcbillid,billentry.srcbillform";

    /**
     * Returns null, not an empty result, when no lot numbers are given or none of them has a
     * failed record, so callers must check for null. For example, 250 failed lots are handled as
     * groups of 100, 100 and 50, and the result collects all three.
     */
    public static OperationResult settleReturn(String... allSettleLotNos) {

        log.info("进入结算回退的结算批号为：" + Arrays.toString(allSettleLotNos));
        // The log call above is fine with a null array, because Arrays.toString prints "null"; the
        // guard comes after it.
        if (allSettleLotNos == null || allSettleLotNos.length == 0) {
            return null;
        }
        // 查询结算失败或回退失败的批号
        List<String> failSettleLotNos = getExistFailLotNos(allSettleLotNos);
        log.info("进入结算回退的结算批号为：" + failSettleLotNos);
        if (failSettleLotNos == null || failSettleLotNos.isEmpty()) {
            return null;
        }
        // Chunks of 100 keep the "in" filters built for each group bounded.
        List<List<String>> failPartitions = CommonUtil.partition(failSettleLotNos, 100);
        OperationResult result = new OperationResult();
        for (int i = 0; i < failPartitions.size(); i++) {
            List<String> settleLotNos = failPartitions.get(i);
            DataSet query = VMISettleRecordHelper.queryTransferBillAndRecord(settleLotNos.toArray(new String[0]), null);
            // 内部交易
            Map<String, List<Long>> innerDealRecordIds = new HashMap<>(10);
            // 非内部交易
            Map<String, List<Long>> isNotInnerDealRecordIds = new HashMap<>(10);
            // A null isintertransaction flag is treated as non-inner. Ids are appended per lot, so
            // repeated rows repeat an id; simpleSettleReturn later puts the ids in a set.
            for (Row row : query) {
                String settlelotno = row.getString("settlelotno");
                Boolean isintertransaction = row.getBoolean("isintertransaction");
                Long recordid = row.getLong("recordid");
                if (isintertransaction == null || Boolean.FALSE.equals(isintertransaction)) {
                    List<Long> notRecordIds = isNotInnerDealRecordIds.get(settlelotno);
                    if (notRecordIds == null) {
                        notRecordIds = new ArrayList<>(5);
                    }
                    notRecordIds.add(recordid);
                    isNotInnerDealRecordIds.put(settlelotno, notRecordIds);
                } else {
                    List<Long> innerRecordIds = innerDealRecordIds.get(settlelotno);
                    if (innerRecordIds == null) {
                        innerRecordIds = new ArrayList<>(5);
                    }
                    innerRecordIds.add(recordid);
                    innerDealRecordIds.put(settlelotno, innerRecordIds);
                }
            }
            query.close();
            // A side with no records keeps this empty result, which mergeResult still merges.
            OperationResult innerSettleReturnResult = new OperationResult();
            OperationResult notInnerSettleReturnResult = new OperationResult();
            if (!CommonUtils.isNull(innerDealRecordIds)) {
                innerSettleReturnResult = VMIInnerDealService.innerDealSettleReturn(innerDealRecordIds);
            }
            if (!CommonUtils.isNull(isNotInnerDealRecordIds)) {
                notInnerSettleReturnResult = getInstance().simpleSettleReturn(isNotInnerDealRecordIds);
            }
            // The result accumulates across groups, and its message is reset after each merge to
            // match overall success.
            result = mergeResult(result, innerSettleReturnResult, notInnerSettleReturnResult);
        }
        return result;
    }

    /**
     * Builds one OrmInput per 100-lot chunk, each filtering on the chunk's lot numbers and a
     * failed settle result. Algo unions the inputs into one DataSet, and distinct lists a lot with
     * several failed records only once. An empty input array leaves inputs empty and returns an
     * empty list.
     */
    private static List<String> getExistFailLotNos(String[] allSettleLotNos) {

        List<String> failSettleLotNos = new ArrayList<>(4);
        QFilter settleResultFilter = new QFilter("settleresult", "in",
                new String[] {VMISettleResultEnum.RETURNEFAIL.getValue(), VMISettleResultEnum.SETTLEFAIL.getValue()});
        List<List<String>> partition = CommonUtil.partition(Arrays.asList(allSettleLotNos), 100);
        List<Input> inputs = new ArrayList<>(4);
        for (List<String> strings : partition) {
            QFilter filter = new QFilter("settlelotno", "in", strings);
            filter.and(settleResultFilter);
            OrmInput input = new OrmInput(VMISettleReturnService.class.getName(), "pm_vmisettlerecord", "settlelotno",
                    filter.toArray());
            inputs.add(input);
        }
        if (inputs.isEmpty()) {
            return failSettleLotNos;
        }
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet =
                Algo.create(VMISettleReturnService.class.getName()).createDataSet(inputs.toArray(new Input[0]))
                        .distinct();) {
            for (Row row : dataSet) {
                failSettleLotNos.add(row.getString("settlelotno"));
            }
        }

        return failSettleLotNos;
    }

    private static VMISettleReturnService getInstance() {

        return new VMISettleReturnService();
    }

    /**
     * Null sub-results are skipped. The message is set from the merged success flag, so one
     * failing side makes the whole message a failure.
     */
    private static OperationResult mergeResult(OperationResult result, OperationResult innerSettleReturnResult,
            OperationResult notInnerSettleReturnResult) {

        if (innerSettleReturnResult != null) {
            OperateHelper.merageOpR(result, innerSettleReturnResult);
        }
        if (notInnerSettleReturnResult != null) {
            OperateHelper.merageOpR(result, notInnerSettleReturnResult);
        }
        result.setMessage(result.isSuccess()
                ? ResManager.loadKDString("回退成功。", "VMISettleReturnService_0", "scmc-pm-vmi", new Object[0])
                : ResManager.loadKDString("回退失败。", "VMISettleReturnService_1", "scmc-pm-vmi", new Object[0]));
        return result;
    }

    /**
     * First loads a light field set for every record in the batch to build the settle log and
     * group ids by lot. It then handles one lot at a time: reload the full fields, lock the source
     * bills, run the handler, release the locks. A failure in one lot is recorded and the loop
     * goes on to the next lot.
     */
    private OperationResult simpleSettleReturn(Map<String, List<Long>> isNotInnerDealRecordIds) {

        log.info("simpleSettleReturn结算回退的结算：" + isNotInnerDealRecordIds);
        try (TraceSpan span = Tracer.create(this.getClass().getName(), "doSettleReturn");) {
            final OperationResult result = new OperationResult();
            Set<Long> oneBatchRecordIds = new HashSet<>(10);
            isNotInnerDealRecordIds.forEach((k, v) -> {
                oneBatchRecordIds.addAll(v);
            });
            // Collecting ids into a set removes duplicates gathered by settleReturn.
            QFilter settleNofilter = new QFilter("id", "in", oneBatchRecordIds);
            DynamicObject[] records = BusinessDataServiceHelper.load("pm_vmisettlerecord",
                    "id,settlelotno,settletype,billentry.srcbillnumber,billentry.srcbillid",
                    new QFilter[] {settleNofilter});
            // The log covers every lot key passed in, including lots whose records later load
            // empty and are skipped.
            settleLogInfo = VMISettleLogHelper.buildSettleLog(isNotInnerDealRecordIds.keySet().toArray(new String[0]),
                    records, VMISettleOpEnum.RETURN);
            Map<String, ArrayList<Long>> settleNoAndRecordDym = VMISettleRecordHelper.groupBySettle(records);
            // 按照结算批次进行回退处理
            for (Map.Entry<String, ArrayList<Long>> oneSettleNoEntry : settleNoAndRecordDym.entrySet()) {
                String settleLotNo = oneSettleNoEntry.getKey();
                log.info("当前进行结算回退的批次为：" + settleLotNo);
                ArrayList<Long> recordIdList = oneSettleNoEntry.getValue();
                DynamicObject[] oneLotRecord =
                        BusinessDataServiceHelper.load("pm_vmisettlerecord", queryRecordField, new QFilter[] {
                                new QFilter("id", "in", recordIdList)});
                // A lot with no loaded records adds nothing to the result, so it does not affect
                // success.
                if (oneLotRecord == null || oneLotRecord.length == 0) {
                    continue;
                }
                log.info("当前进行结算回退的批次结算记录数量为 " + oneLotRecord.length);
                List<DynamicObject> recordList = Arrays.asList(oneLotRecord);
                Map<Long, VMISettleRecordInfo> settleRecordInfoMap =
                        VMISettleRecordHelper.convertDynamic2Info(recordList, VMISettleResultEnum.RETURNSUCCESS);
                Set<Long> addDoVMIOPMutex = null;
                try {
                    Map<Long, String> transferBillIdAndNo = getTransferBillIdAndNo(settleRecordInfoMap);
                    addDoVMIOPMutex = VMIMutexHelper.addDoVMIOPMutex(transferBillIdAndNo);
                    // The lot goes ahead only if there is a lock for each distinct source bill.
                    // For example, with 3 source bills and only 2 locks, the whole lot fails with
                    // a "busy" error and the handler is not run. A null or empty lock set also
                    // fails the lot, whatever the map size.
                    if (addDoVMIOPMutex == null || addDoVMIOPMutex.isEmpty()
                            || addDoVMIOPMutex.size() != transferBillIdAndNo.size()) {
                        final OperationResult oneSettleLotOpR = new OperationResult();
                        // The bill count is the number of settle records in the lot.
                        oneSettleLotOpR.setBillCount(settleRecordInfoMap.size());
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setTitle(ResManager.loadKDString("回退失败。", "VMISettleReturnService_1",
                                "scmc-pm-vmi", new Object[0]));
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "结算批号为 %1$s 回退失败，当前批次正在执行VMI其他操作，请稍后再试。",
                                        "VMISettleReturnService_2", "scmc-pm-vmi", new Object[0]),
                                settleLotNo);
                        errorInfo.setMessage(msg);
                        errorInfo.setLevel(ErrorLevel.Error);
                        oneSettleLotOpR.setSuccess(false);
                        oneSettleLotOpR.addErrorInfo(errorInfo);
                        OperateHelper.merageOpR(result, oneSettleLotOpR);
                        result.setMessage(result.isSuccess()
                                ? ResManager.loadKDString("回退成功。", "VMISettleReturnService_0", "scmc-pm-vmi",
                                        new Object[0])
                                : ResManager.loadKDString("回退失败。", "VMISettleReturnService_1", "scmc-pm-vmi",
                                        new Object[0]));
                        log.info("当前结算回退结束的结果为：" + oneSettleLotOpR);
                        continue;
                    }
                    // The handler runs only once all locks for the lot are held.
                    final OperationResult oneSettleLotOpR =
                            new SettleReturnHandler(settleRecordInfoMap).settleReturn();
                    OperateHelper.merageOpR(result, oneSettleLotOpR);
                    result.setMessage(result.isSuccess()
                            ? ResManager.loadKDString("回退成功。", "VMISettleReturnService_0", "scmc-pm-vmi",
                                    new Object[0])
                            : ResManager.loadKDString("回退失败。", "VMISettleReturnService_1", "scmc-pm-vmi",
                                    new Object[0]));
                    log.info("当前结算回退结束的结果为：" + oneSettleLotOpR);
                } catch (Exception e) {
                    String msg = e.getMessage() + Arrays.toString(e.getStackTrace());
                    log.error("非内部交易结算回退出错：" + msg);
                    settleLogInfo.addSettleLogTag(msg);
                    settleLogInfo.setSettleResult(VMISettleResultEnum.RETURNEFAIL.getValue());
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setTitle(ResManager.loadKDString("回退失败。", "VMISettleReturnService_1", "scmc-pm-vmi",
                            new Object[0]));
                    errorInfo.setMessage(msg);
                    errorInfo.setLevel(ErrorLevel.Error);
                    result.setSuccess(false);
                    result.addErrorInfo(errorInfo);
                    result.setMessage(ResManager.loadKDString("回退失败。", "VMISettleReturnService_1", "scmc-pm-vmi",
                            new Object[0]));
                    VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, settleRecordInfoMap.keySet(),
                            msg, VMISettleResultEnum.RETURNEFAIL);
                    // 更新结算记录
                    VMISettleRecordHelper.updateVMIRecord(settleRecordInfoMap);
                } finally {
                    // Releases whatever locks were acquired, on success, on exception and on a
                    // partial lock set from the check above.
                    if (addDoVMIOPMutex != null && !addDoVMIOPMutex.isEmpty()) {
                        VMIMutexHelper.releaseVMIOPMutex(addDoVMIOPMutex);
                    }
                }
            }
            // The log's final result follows the merged result of all lots, and every error
            // message is added as a tag before the single save.
            settleLogInfo.setSettleResult(result.isSuccess() ? VMISettleResultEnum.RETURNSUCCESS.getValue()
                    : VMISettleResultEnum.RETURNEFAIL.getValue());
            if (!result.isSuccess()) {
                result.getAllErrorOrValidateInfo()
                        .forEach(errorInfo1 -> settleLogInfo.addSettleLogTag(errorInfo1.getMessage()));
            }
            VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
            return result;
        }

    }

    /**
     * Maps each source bill id to its number across all entries of all records in the lot. Entries
     * that share a bill id collapse into one key, and the last number read wins. A null or empty
     * map, or records with no entries, give an empty map.
     */
    private Map<Long, String> getTransferBillIdAndNo(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {

        Map<Long, String> billIdAndNo = new HashMap<>(10);
        if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
            return billIdAndNo;
        }
        settleRecordInfoMap.values().forEach(rec -> {
            Map<Long, VMISettleRecordEntryInfo> entryInfos = rec.getEntryInfos();
            if (entryInfos != null && !entryInfos.isEmpty()) {
                entryInfos.values().forEach(row -> billIdAndNo.put(row.getSrcBillId(), row.getSrcBillNumber()));
            }

        });
        return billIdAndNo;
    }

}
