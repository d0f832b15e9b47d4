/*
 * Guards and runs three batch actions on the VMI settlement record list: reverse settlement, retry
 * settlement and settlement return, each applied to whole settlement lot numbers rather than to
 * single rows. Toolbar clicks other than the excluded item keys are blocked unless every selected
 * record settled successfully. beforeDoOperation re-reads the selection, checks lot numbers and
 * settlement results, and either cancels or lets the operation run. When the selection covers only
 * part of the affected lots it cancels and asks for confirmation instead. The matching settle
 * service then runs from afterDoOperation when the operation succeeded, or from confirmCallBack on
 * Yes, and the list is refreshed.
 */
package kd.scmc.pm.vmi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReturnService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * VMI结算记录 列表插件
 *
 */
public class VMIRecordListPlugin extends AbstractListPlugin {

    /**
     * Used only in afterDoOperation to log the operation key and the lot numbers sent to the
     * services.
     */
    private static final Log log = LogFactory.getLog(VMIRecordListPlugin.class);

    /**
     * 反结算
     */
    private static final String OPKEY_SETTLEREVERSE = "settlereverse";

    /**
     * 重试结算
     */
    private static final String OPKEY_RETRYSETTLE = "retrysettle";

    /**
     * 结算回退
     */
    private static final String OPKEY_SETTLERETURN = "settlereturn";


    /**
     * 单据编码 - 采购入库单
     */
    private static final String ENTITY_PURINBILL = "im_purinbill";

    /**
     * 单据编码 - 暂估应付单
     */
    private static final String ENTITY_BUSBILL = "ap_busbill";

    /**
     * 单据编码 - 财务应付单
     */
    private static final String ENTITY_FINAPBILL = "ap_finapbill";

    /**
     * 最大可操作数量
     */
    private static final int MAX_SELECTEDCOUNT = 5000;


    /**
     * 换行符
     */
    private static final String LINE_BREAK = "\r\n";


    /**
     * 不校验结算结果的列表按钮
     */
    private static String[] excludeItemKeys = {"baritemap1", "settlereverse", "tblrefresh", "tblclose", "export", "settlereturn"};

    /**
     * Blocks any toolbar item whose key is not in excludeItemKeys when a selected record has a
     * settleresult other than the settle-success value. An empty selection, or one whose records
     * no longer exist, lets the click through unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Exact string match against the static array, so a button key must appear there verbatim
        // to skip the result check.
        if (!Arrays.asList(excludeItemKeys).contains(itemKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || CommonUtils.isNull(selectedRows)) {
                return;
            }

            // Reads the current settleresult from the database instead of the list columns, so a
            // record changed since the list loaded is judged by its stored state.
            DynamicObjectCollection records = this.querySelectRecord(selectedRows.getPrimaryKeyValues());
            if (CommonUtils.isNull(records)) {
                return;
            }


            boolean allSuccess = true;
            // One non-success record is enough to block the click, so the loop stops at the first
            // one.
            for (DynamicObject record : records) {
                if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(record.getString("settleresult"))) {
                    allSuccess = false;
                    break;
                }
            }
            if (!allSuccess) {
                this.getView().showTipNotification(ResManager.loadKDString("所选结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。", "VMIRecordListPlugin_10", "scmc-pm-vmi"));
                // Cancelling here stops the item's bound operation from being raised at all.
                evt.setCancel(true);
            }
        }
    }


    /**
     * 操作前校验
     *
     * @param e BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // Any operation key other than the three settle keys returns untouched, so other list
        // operations pass through this plugin with no queries.
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        boolean isCancel = false;
        if (!OPKEY_RETRYSETTLE.equals(operateKey) && !OPKEY_SETTLEREVERSE.equals(operateKey) && !OPKEY_SETTLERETURN.equals(operateKey)) {
            return;
        }
        String opName;
        // opName only fills the %1$s placeholder of the messages below.
        if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
            opName = VMISettleOpEnum.REVERSE.getName();
        } else if (OPKEY_SETTLERETURN.equals(operateKey)) {
            opName = VMISettleOpEnum.RETURN.getName();
        } else {
            opName = VMISettleOpEnum.RETRY.getName();
        }
        Object[] seletedPks = this.getSeletedPks();
        // 50 * 10000 = 500000; for example, a selection of 500001 rows is refused before any query
        // is run.
        if (seletedPks != null && seletedPks.length > 50 * 10000) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("最多支持500000行数据进行%1$s，请修改。", "VMIRecordListPlugin_16", "scmc-pm-vmi"), opName));
            e.setCancel(true);
            return;
        }

        // 再次查询记录
        DynamicObjectCollection queryRecord = this.queryRecord(new QFilter("id", "in", seletedPks));
        // Empty when all selected records were deleted since the list was loaded, so the user is
        // told to refresh.
        if (queryRecord == null || queryRecord.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "VMIRecordListPlugin_27", "scmc-pm-vmi"));
            e.setCancel(true);
            return;
        }
        // 校验结算批号
        for (DynamicObject record : queryRecord) {
            // Every later check and every service call works by settlement lot number, so one
            // selected record with a blank lot number cancels the whole operation.
            if (StringUtils.isBlank(record.getString("settlelotno"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据存在结算批号为空，无法%1$s。", "VMIRecordListPlugin_17", "scmc-pm-vmi"), opName));
                e.setCancel(true);
                return;
            }
        }

        // Each check returns true to cancel. It also returns true after opening a confirm dialog,
        // in which case the action runs later from confirmCallBack rather than through this
        // operation.
        if (OPKEY_RETRYSETTLE.equals(operateKey)) {
            // 重试结算校验
            isCancel = checkRetryRecordOp(queryRecord);
        } else if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
            // 反结算校验
            isCancel = checkReverseOp(queryRecord);
        } else if (OPKEY_SETTLERETURN.equals(operateKey)) {
            // 结算回退校验
            isCancel = checkReturnOp(queryRecord);
        }
        if (isCancel) {
            e.setCancel(true);
        }
    }

    /**
     * 结算回退 校验
     *
     * @param queryRecord DynamicObjectCollection
     * @return boolean
     */
    private boolean checkReturnOp(DynamicObjectCollection queryRecord) {
        if (queryRecord == null || queryRecord.isEmpty()) {
            return true;
        }

        // The set collapses duplicate lot numbers when several selected records share a lot.
        Set<String> settleLots = new HashSet<>(10);
        for (DynamicObject record : queryRecord) {
            String settleResult = record.getString("settleresult");
            // 校验结算结果 只有 结算失败 或 回退失败 的数据才允许进行结算回退操作
            if (!VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult) && !VMISettleResultEnum.RETURNEFAIL.getValue().equals(settleResult)) {
                // The first record in a disallowed state stops the scan with a tip, and later
                // records are not examined.
                this.getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算失败”或“回退失败”的数据结算回退。", "VMIRecordListPlugin_28", "scmc-pm-vmi"));
                return true;
            }
            settleLots.add(record.getString("settlelotno"));
        }

        //单次结算回退时结算批号下结算记录不能超过5000条
        int count;
        // Ids go into a set because the query joins billentry and can return one row per entry.
        // For example, two records with three entries each give six rows but a count of 2.
        Set<Long> ids = new HashSet<>(10);
        String selectProper = "id,settleresult,billno,settlelotno,billentry.purinbillstatus as purinbillstatus,billentry.invbillstatus as invbillstatus";
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_vmisettlerecord", selectProper, new QFilter[]{new QFilter("settlelotno", "in", settleLots)}, null)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                if (id != null) {
                    ids.add(id);
                }
            }
        }

        count = ids.size();
        // The limit applies to all records under the chosen lots, not only to the selected ones.
        if (count > 5000) {
            this.getView().showTipNotification(ResManager.loadKDString("单次结算回退时结算批号下结算记录不能超过5000条，请分批结算回退。", "VMIRecordListPlugin_29", "scmc-pm-vmi"));
            return true;
        }


        // 如果选中的数据少于整个结算批号下的记录数，则校验是否确定一起回退
        if (getSeletedPks().length != count) {
            // For example, 3 records of lot L are selected while L holds 5, so 3 != 5. A confirm
            // with callback id settlereturn opens, and returning true cancels the current
            // operation. The return then runs only from confirmCallBack on Yes.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_SETTLERETURN, this);
            this.getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起回退，是否确认操作？", "VMIRecordListPlugin_31", "scmc-pm-vmi"), MessageBoxOptions.OKCancel,
                    listener);
            return true;
        }
        // The selection equals the full set of records in its lots, so the operation proceeds and
        // afterDoOperation calls the return service.
        return false;
    }

    /**
     * 反结算校验
     *
     * @param queryRecord DynamicObjectCollection
     * @return boolean
     */
    private boolean checkReverseOp(DynamicObjectCollection queryRecord) {
        if (queryRecord == null || queryRecord.isEmpty()) {
            return true;
        }

        Set<String> settleLots = new HashSet<>(10);
        for (DynamicObject record : queryRecord) {
            String settleResult = record.getString("settleresult");
            // 校验结算结果 只有结算成功或反结算失败的数据才允许进行反结算操作
            if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(settleResult) && !VMISettleResultEnum.REVERSEFAIL.getValue().equals(settleResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。", "VMIRecordListPlugin_18", "scmc-pm-vmi"));
                return true;
            }
            settleLots.add(record.getString("settlelotno"));
        }

        // Each row carries the purinbill id of one entry, so one record can appear on several
        // rows.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_vmisettlerecord", "id,settleresult,settlelotno,billentry.purinbillid as purinbillid", new QFilter[]{new QFilter("settlelotno", "in", settleLots)}, null);
        // The copy feeds the row loop below while the original is counted and closed. The copy is
        // closed separately on both paths that follow.
        DataSet copy = dataSet.copy();

        //单次反结算时结算批号下结算记录不能超过5000条
        int settleLotRecordCount = dataSet.count("id", true);
        dataSet.close();
        // For example, 5001 records under the chosen lots cancel with a tip, and the copy is
        // closed before returning.
        if (settleLotRecordCount > 5000) {
            this.getView().showTipNotification(ResManager.loadKDString("单次反结算时结算批号下结算记录不能超过5000条，请分批反结算。", "VMIRecordListPlugin_19", "scmc-pm-vmi"));
            copy.close();
            return true;
        }

        // 有结算失败的记录，不许执行反结算
        Set<String> hasSettleFailLotNo = new HashSet<>(10);
        // 结算批号与采购入库单关联关系
        Map<String, Set<Long>> settleLotAndPurInBillIds = new HashMap<>(10);

        // One pass over the copy collects the settle-fail lots and builds the map from lot number
        // to purinbill ids.
        for (Row row : copy) {
            String settleResult = row.getString("settleresult");
            String settleLotNo = row.getString("settlelotno");
            // A lot is added while the set holds 100 or fewer entries, which bounds the number of
            // error lines shown later.
            if (VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult) && hasSettleFailLotNo.size() <= 100) {
                hasSettleFailLotNo.add(settleLotNo);
            }

            // The id sets accumulate across every entry row of every record in the lot.
            Set<Long> purInBillIds = settleLotAndPurInBillIds.get(settleLotNo);
            if (purInBillIds == null) {
                purInBillIds = new HashSet<>(10);
            }
            purInBillIds.add(row.getLong("purinbillid"));
            settleLotAndPurInBillIds.put(settleLotNo, purInBillIds);
        }
        copy.close();

        // A settle-fail record anywhere in a chosen lot blocks the reverse for all lots, even if
        // that record was not selected. All offending lots are listed in one operation-result
        // dialog.
        if (!hasSettleFailLotNo.isEmpty()) {
            OperationResult op = new OperationResult();
            op.setBillCount(settleLotRecordCount);
            op.setSuccess(false);
            List<OperateErrorInfo> allErrorInfo = op.getAllErrorInfo();
            for (String lotNo : hasSettleFailLotNo) {
                allErrorInfo.add(this.getOperateErrorInfo(String.format(ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中存在结算失败的数据。", "VMIRecordListPlugin_20", "scmc-pm-vmi"), lotNo)));
            }
            this.getView().showOperationResult(op);
            return true;
        }


        // 根据采购入库单id 查询是否已下推 暂估应付单 ap_busbill   财务应付单 ap_finapbill
        List<OperateErrorInfo> errorInfos = this.getHasTargetBillMsg(settleLotAndPurInBillIds);

        if (errorInfos != null && !errorInfos.isEmpty()) {
            OperationResult op = new OperationResult();
            op.setBillCount(settleLotRecordCount);
            op.setAllErrorInfo(errorInfos);
            op.setSuccess(false);
            this.getView().showOperationResult(op);
            return true;
        }

        // 如果选中的数据少于整个结算批号下的记录数，则校验是否确定一起反结算
        if (getSeletedPks().length != settleLotRecordCount) {
            // Same partial-selection rule as the return check, with callback id settlereverse so
            // confirmCallBack dispatches to settleReverse.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_SETTLEREVERSE, this);
            this.getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起反结算，是否确认操作？", "VMIRecordListPlugin_21", "scmc-pm-vmi"), MessageBoxOptions.OKCancel,
                    listener);
            return true;
        }
        return false;
    }

    /**
     * 重试结算校验
     *
     * @param queryRecord DynamicObjectCollection
     * @return boolean
     */
    private boolean checkRetryRecordOp(DynamicObjectCollection queryRecord) {
        if (queryRecord == null || queryRecord.isEmpty()) {
            return true;
        }

        Set<String> settleLots = new HashSet<>(10);
        for (DynamicObject record : queryRecord) {
            String settleResult = record.getString("settleresult");
            // Read here because, by operator precedence, the condition below rejects a row when
            // its result is neither settle-fail nor reverse-fail, or when this id is null or 0.
            Long purInBillId = record.getLong("purinbillid");
            // 校验结算结果 是结算失败 或者 反结算失败，并校验虚单是否为空
            if (!VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult) && !VMISettleResultEnum.REVERSEFAIL.getValue().equals(settleResult) || purInBillId == null || purInBillId.compareTo(0L) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。", "VMIRecordListPlugin_22", "scmc-pm-vmi"));
                return true;
            }
            settleLots.add(record.getString("settlelotno"));
        }

        // Only id is needed, because this check only counts the records under the chosen lots.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_vmisettlerecord", "id", new QFilter[]{new QFilter("settlelotno", "in", settleLots)}, null);
        //单次重试时结算批号下结算记录不能超过5000条
        int settleLotRecordCount = dataSet.count("id", true);
        // The DataSet is closed right after counting, before either return path.
        dataSet.close();
        if (settleLotRecordCount > 5000) {
            this.getView().showTipNotification(ResManager.loadKDString("单次重试时结算批号下结算记录不能超过5000条，请分批重试结算。", "VMIRecordListPlugin_23", "scmc-pm-vmi"));
            return true;
        }

        // 如果选中的数据少于整个结算批号下的记录数，则校验是否确定一起重试结算
        if (getSeletedPks().length != settleLotRecordCount) {
            // With callback id retrysettle, confirmCallBack calls retrySettle on Yes.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_RETRYSETTLE, this);
            this.getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", "VMIRecordListPlugin_24", "scmc-pm-vmi"), MessageBoxOptions.OKCancel,
                    listener);
            return true;
        }
        return false;
    }


    /**
     * 获取列表选中的主键
     *
     * @return Object[]
     */
    private Object[] getSeletedPks() {
        // Reads the list control keyed billlistap, so it reflects whatever rows are selected at
        // the moment of the call.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        return selectedRows.getPrimaryKeyValues();
    }

    /**
     * 查询VMI结算记录
     *
     * @param filter QFilter
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryRecord(QFilter filter) {
        // Joins billentry, so a record with several entries yields several rows. The callers check
        // every row, so each entry must pass.
        return QueryServiceHelper.query("pm_vmisettlerecord", "id,billno,settlelotno,settleresult,billentry.purinbillid as purinbillid", new QFilter[]{filter});
    }

    /**
     * 是否存在下游数据 暂估应付单 ap_busbill   财务应付单 ap_finapbill
     *
     * @param settleLotAndPurInBillIds Map<String, Set<Long>
     * @return List<OperateErrorInfo>
     */
    private List<OperateErrorInfo> getHasTargetBillMsg(Map<String, Set<Long>> settleLotAndPurInBillIds) {
        // A null return is treated by the caller the same as an empty list.
        if (CommonUtils.isNull(settleLotAndPurInBillIds)) {
            return null;
        }
        List<OperateErrorInfo> errorInfos = new ArrayList<>(10);

        HashSet<Long> purInBillIdSet = new HashSet<>(10);
        // Flattens the ids of all lots into one set, so a purinbill shared by two lots is queried
        // only once.
        settleLotAndPurInBillIds.values().forEach(purInBillIdSet::addAll);

        if (purInBillIdSet.isEmpty()) {
            return null;
        }

        // Target rows are classified by comparing their main table id with these two table ids.
        TableDefine busBillTablieDef = ConvertMetaServiceHelper.loadMainTableDefine(ENTITY_BUSBILL);
        Long busBillTableId = busBillTablieDef.getTableId();

        TableDefine finapBillTablieDef = ConvertMetaServiceHelper.loadMainTableDefine(ENTITY_FINAPBILL);
        Long finapBillTableId = finapBillTablieDef.getTableId();

        // For example, 2500 ids give three chunks of 1000, 1000 and 500, each sent to the tracker
        // in its own call.
        List<List<Object>> partition = CommonUtil.partition(new ArrayList<>(purInBillIdSet), 1000);
        for (int i = 0; i < partition.size(); i++) {
            Set<Long> hasBusBillPurInBillIds = new HashSet<>(10);
            Set<Long> hasFinApBillPurInBillIds = new HashSet<>(10);

            List<Object> purInBillIds = partition.get(i);
            // Maps each purinbill id in the chunk to the target rows linked to it downstream.
            Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(ENTITY_PURINBILL, purInBillIds.toArray(new Long[0]));
            for (Map.Entry<Long, List<BFRow>> entry : dirtTargetBills.entrySet()) {
                Long key = entry.getKey();
                List<BFRow> bfRows = entry.getValue();
                if (bfRows != null && !bfRows.isEmpty()) {
                    for (BFRow bfRow : bfRows) {
                        BFRowId id = bfRow.getId();
                        Long mainTableId = id.getMainTableId();
                        // Each comparison is null-safe, and a target row whose table is neither of
                        // the two is ignored.
                        if (busBillTableId != null && mainTableId != null && busBillTableId.compareTo(mainTableId) == 0) {
                            hasBusBillPurInBillIds.add(key);
                        } else if (finapBillTableId != null && mainTableId != null && finapBillTableId.compareTo(mainTableId) == 0) {
                            hasFinApBillPurInBillIds.add(key);
                        }
                    }
                }
            }
            // Runs once per chunk, so a lot whose purinbills span several chunks can receive one
            // message per chunk for the same bill type.
            for (Map.Entry<String, Set<Long>> entry : settleLotAndPurInBillIds.entrySet()) {
                Set<Long> purInBillIdByRecord = entry.getValue();
                if (hasSameElement(purInBillIdByRecord, hasBusBillPurInBillIds)) {
                    String key = entry.getKey();
                    // At 100 messages, the break leaves the lot loop of this chunk. Later chunks
                    // stop at the same check on their first flagged lot.
                    if (errorInfos.size() >= 100) {
                        break;
                    }
                    errorInfos.add(this.getOperateErrorInfo(String.format(ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推暂估应付单。", "VMIRecordListPlugin_25", "scmc-pm-vmi"), key)));
                }
                if (hasSameElement(purInBillIdByRecord, hasFinApBillPurInBillIds)) {
                    String key = entry.getKey();
                    if (errorInfos.size() >= 100) {
                        break;
                    }
                    errorInfos.add(this.getOperateErrorInfo(String.format(ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推财务应付单。", "VMIRecordListPlugin_26", "scmc-pm-vmi"), key)));
                }
            }
        }
        // Empty when no purinbill has a matching target row, which lets the reverse check go on to
        // the selection-size test.
        return errorInfos;
    }


    /**
     * 创建操作结果错误明细
     *
     * @param msg String
     * @return OperateErrorInfo
     */
    private OperateErrorInfo getOperateErrorInfo(String msg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        // Error level makes these lines appear as failures in the operation-result dialog.
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(msg);
        return errorInfo;
    }

    /**
     * 两个集合之间是否有相同元素
     *
     * @param col1 集合1
     * @param col2 集合2
     * @return boolean
     */
    private boolean hasSameElement(Collection<Long> col1, Collection<Long> col2) {
        // Either collection null or empty gives false, so a lot with no purinbill ids is never
        // flagged.
        if (col1 == null || col1.isEmpty()) {
            return false;
        }
        if (col2 == null || col2.isEmpty()) {
            return false;
        }
        // Each id of col1 is looked up in col2, and the first hit ends the search.
        for (Long id : col1) {
            if (col2.contains(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 查询结算记录
     *
     * @param ids 结算记录id
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection querySelectRecord(Object[] ids) {
        // Null tells callers there is nothing selected, and both callers test for null before use.
        if (ids == null || ids.length < 1) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", ids);
        // No billentry join, unlike queryRecord, so each record comes back once with its lot
        // number and result.
        return QueryServiceHelper.query("pm_vmisettlerecord", "id,billno,settlelotno,settleresult", new QFilter[]{filter});
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        log.info("afterDoOperation 操作key " + operateKey);
        OperationResult operationResult = e.getOperationResult();
        // Nothing runs when the result is missing or failed, or when the key is not one of the
        // three settle actions.
        if (operationResult == null || !operationResult.isSuccess() || !(OPKEY_SETTLEREVERSE.equals(operateKey) || OPKEY_RETRYSETTLE.equals(operateKey) || OPKEY_SETTLERETURN.equals(operateKey))) {
            return;
        }
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The selection is read again here and mapped to lot numbers from the database.
        DynamicObjectCollection selectRecords = this.querySelectRecord(primaryKeyValues);
        // The set makes each lot reach the service once, however many of its records were
        // selected.
        Set<String> settleLotNo = new HashSet<>(10);
        if (selectRecords != null && !selectRecords.isEmpty()) {
            selectRecords.forEach(record -> settleLotNo.add(record.getString("settlelotno")));
            log.info("afterDoOperation执行 " + operateKey + " 操作的结算批号为：" + SerializationUtils.toJsonString(settleLotNo));
            // Each branch calls the matching service, which shows its own result and refreshes the
            // list.
            if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
                this.settleReverse(settleLotNo.toArray(new String[0]));
            } else if (OPKEY_RETRYSETTLE.equals(operateKey)) {
                this.retrySettle(settleLotNo.toArray(new String[0]));
            } else if (OPKEY_SETTLERETURN.equals(operateKey)) {
                this.settleReturn(settleLotNo.toArray(new String[0]));
            }
        } else {
            // The empty lot set is still logged, so a run with no records left can be seen in the
            // log.
            log.info("afterDoOperation执行 " + operateKey + " 操作的结算批号为：" + SerializationUtils.toJsonString(settleLotNo));
        }
    }

    /**
     * 结算回退操作
     *
     * @param settlelotnos 结算批号
     */
    private void settleReturn(String[] settlelotnos) {
        OperationResult result = VMISettleReturnService.settleReturn(settlelotnos);
        if (result != null) {
            // A success notice is shown only for a successful result with no error or validation
            // lines. Otherwise the full result dialog shows every line.
            if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showSuccessNotification(result.getMessage());
            } else {
                this.getView().showOperationResult(result);
            }
        }
        // Refresh runs even when the service returns null, so the list always shows the stored
        // settlement results afterwards.
        this.getView().invokeOperation("refresh");
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String actionId = e.getCallBackId();
        // The callback id is the operation key passed to ConfirmCallBackListener in the checks, so
        // only those three dialogs are handled here.
        if (!OPKEY_SETTLEREVERSE.equals(actionId) && !OPKEY_RETRYSETTLE.equals(actionId) && !OPKEY_SETTLERETURN.equals(actionId)) {
            return;
        }
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Lot numbers are derived again from the current selection and are not carried over from
        // the check that opened the dialog.
        DynamicObjectCollection selectRecords = this.querySelectRecord(primaryKeyValues);
        Set<String> settleLotNo = new HashSet<>(10);
        if (selectRecords != null && !selectRecords.isEmpty()) {
            selectRecords.forEach(record -> settleLotNo.add(record.getString("settlelotno")));
            log.info("confirmCallBack执行 " + actionId + " 的结算批号为：" + SerializationUtils.toJsonString(settleLotNo));
            if (OPKEY_SETTLEREVERSE.equals(actionId)) {
                // 反结算
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.settleReverse(settleLotNo.toArray(new String[0]));
                }
            } else if (OPKEY_RETRYSETTLE.equals(actionId)) {
                // 重试结算
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.retrySettle(settleLotNo.toArray(new String[0]));
                }
            } else if (OPKEY_SETTLERETURN.equals(actionId)) {
                // 结算回退
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.settleReturn(settleLotNo.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * 重试结算
     *
     * @param settlelotnos 结算批号数据
     */
    private void retrySettle(String[] settlelotnos) {
        // Retries settlement for every given lot through VMISettleRetryService and reports the
        // result like settleReturn does.
        OperationResult result = VMISettleRetryService.retrySettle(settlelotnos);
        if (result != null) {
            if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showSuccessNotification(result.getMessage());
            } else {
                this.getView().showOperationResult(result);
            }
        }
        this.getView().invokeOperation("refresh");
    }


    /**
     * 反结算
     *
     * @param settlelotnos 结算批号
     */
    private void settleReverse(String[] settlelotnos) {
        // Reverses settlement for every given lot through VMISettleReverseService and reports the
        // result like settleReturn does.
        OperationResult result = VMISettleReverseService.settleReverse(settlelotnos);
        if (result != null) {
            if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showSuccessNotification(result.getMessage());
            } else {
                this.getView().showOperationResult(result);
            }
        }
        this.getView().invokeOperation("refresh");
    }
}
