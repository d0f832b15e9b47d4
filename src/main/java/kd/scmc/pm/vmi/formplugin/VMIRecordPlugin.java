/*
 * Checks and runs three operations on a VMI settlement record form: reverse settlement, retry
 * settlement and settlement return, all keyed on the record's settlement lot number.
 * beforeDoOperation rejects a blank lot number and then calls a per-operation check that tests the
 * settleresult code and queries every pm_vmisettlerecord in the same lot. When the lot holds
 * several records, the check opens a confirm box and cancels the operation, and confirmCallBack
 * then runs the batch service. Otherwise afterDoOperation calls the matching service and shows its
 * OperationResult. Toolbar clicks outside a short exclusion list are blocked unless the record
 * settled successfully.
 */
package kd.scmc.pm.vmi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReturnService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**	
 * 供应商寄售结算记录插件：反结算、重试结算、结算回退前的校验及执行。
 */
public class VMIRecordPlugin extends AbstractBillPlugIn {
	
    private static final String OPKEY_SETTLEREVERSE = "settlereverse";
       
    private static final String OPKEY_RETRYSETTLE = "retrysettle";
    
    private static final String OPKEY_SETTLERETURN = "settlereturn";
    
    /**
     * Page cache key under which afterDoOperation stores the lot number before a reverse
     * settlement.
     */
    private static final String CACHE_RECORDLOTNO = "settlelotno";

    private static final String ENTITY_PURINBILL = "im_purinbill";
    
    private static final String ENTITY_BUSBILL = "ap_busbill";
    
    private static final String ENTITY_FINAPBILL = "ap_finapbill";

	/**
	 * Item keys that beforeItemClick lets through without the success check, so reverse and return
	 * can start on records whose result is not success.
	 */
	private static String[] excludeItemKeys = { "baritemap", "settlereverse", "bar_close", "singlesettlereverse", "settlereturn" };

	private static final int MAX_SELECTEDCOUNT = 5000;
	
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {	
	
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey(); 
		if (Arrays.asList(excludeItemKeys).contains(itemKey)) {
			return;
		}
		Object settleResult = this.getModel().getValue("settleresult");
		// A null result becomes the empty string, which never equals the success code "A", so a
		// record with no result has every non-excluded click cancelled.
		String settleResultStr = settleResult == null ? "" :settleResult.toString();
		if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(settleResultStr)) {
			getView().showTipNotification(ResManager.loadKDString("当前结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。", "VMIRecordPlugin_8", "scmc-pm-vmi", new Object[0]));
			evt.setCancel(true);
			return;
		}
	}	
	
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    	
    	super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        Object settleLotNo = this.getModel().getValue("settlelotno");

		// Only the three settlement operations are checked here; every other operation passes
		// through untouched.
		if (!OPKEY_RETRYSETTLE.equals(operateKey) && !OPKEY_SETTLEREVERSE.equals(operateKey)
				&& !OPKEY_SETTLERETURN.equals(operateKey))
			return;
        // Picks the localized label used in the blank-lot message; any key other than reverse or
        // return falls through to the retry label.
        String opName =  OPKEY_SETTLEREVERSE.equals(operateKey) ?  VMISettleOpEnum.REVERSE.getName()
                : OPKEY_SETTLERETURN.equals(operateKey) ? VMISettleOpEnum.RETURN.getName() : VMISettleOpEnum.RETRY.getName();
        if (StringUtils.isBlank(settleLotNo)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请填写结算批号，才能“%1$s”。", "VMIRecordPlugin_14", "scmc-pm-vmi", new Object[0]), opName));
            e.setCancel(true);
            return;
        }
        boolean isCancel = false;
		// Each check returns true to cancel. It also returns true after opening a confirm box, so
		// in the multi-record case the actual work happens in confirmCallBack rather than in
		// afterDoOperation.
		if (OPKEY_RETRYSETTLE.equals(operateKey))
			isCancel = checkRetry();
        else if (OPKEY_SETTLEREVERSE.equals(operateKey))
			isCancel = checkReverse();
		else if (OPKEY_SETTLERETURN.equals(operateKey))
			isCancel = checkReturn();
        if (isCancel){
            e.setCancel(true);
            return;
        }
    }
    
	/**
	 * Return is allowed only for results "B" (settle failed) or "F" (return failed). With two or
	 * more distinct records in the lot, it asks for confirmation and cancels the current
	 * operation. With a single record it returns false, and afterDoOperation performs the return.
	 */
	private boolean checkReturn() {
		//结算回退前校验
		IDataModel model = this.getModel();
		// 结算结果
		String result = (String) model.getValue("settleresult");
		
		String settleLotNo = (String) this.getModel().getValue("settlelotno");
		if (!VMISettleResultEnum.SETTLEFAIL.getValue().equals(result) && !VMISettleResultEnum.RETURNEFAIL.getValue().equals(result)) {
			getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算失败”或“回退失败”的数据回退。", "VMIRecordPlugin_22", "scmc-pm-vmi", new Object[0]));
			return true;
		}
		//查询相同结算批次号的记录
		Set<Long> ids = new HashSet<>(10);//用于存结算批号一样的记录
		
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
				"pm_vmisettlerecord",
				"id,settleresult,billno,settlelotno,billentry.purinbillstatus as purinbillstatus,billentry.invbillstatus as invbillstatus",
				new QFilter[] { new QFilter("settlelotno", "=", settleLotNo) }, null);
		// The finally block closes the data set even when iteration throws.
		try {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				if (id != null) {
					ids.add(id);
				}
			}
		} finally {
			if (dataSet != null)
				dataSet.close();
		}
		int count = ids.size();
		if (count > 1) {
			ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_SETTLERETURN, this);
			getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起回退，是否确认操作？", "VMIRecordPlugin_25", "scmc-pm-vmi", new Object[0]),
					MessageBoxOptions.OKCancel, listener);
			return true;
		}
		return false;
	}    

	/**
	 * Reverse is allowed only for results "A" (success) or "C" (reverse failed). It is blocked if
	 * any record in the lot has "B", or if any purchase-in bill of the lot has been pushed to an
	 * ap_busbill or ap_finapbill. Multiple records lead to a confirm box.
	 */
	private boolean checkReverse() {
		// 反结算前校验
		IDataModel model = this.getModel();
		// 结算结果
		String currentResult = (String) model.getValue("settleresult");
		if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(currentResult) && !VMISettleResultEnum.REVERSEFAIL.getValue().equals(currentResult)) {
			getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。", "VMIRecordPlugin_15", "scmc-pm-vmi", new Object[0]));
			return true;
		}
		String settleLotNo = (String) this.getModel().getValue("settlelotno");

		//反结算前校验，查询当前结算批号是否存在结算失败的数据
		//查询该结算批号所有结算数据，遍历结算结果，存在结算失败数据则提示反结算失败
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"pm_vmisettlerecord",
				           "id,settleresult,settlelotno,billentry.purinbillid as purinbillid",
				           new QFilter[] { new QFilter("settlelotno", "=", settleLotNo) }, null);
        Set<Long> purInBillIds = new HashSet<>(10);
        Set<Long> recordIds = new HashSet<>(10);
		for (Row row : dataSet) {
			String settleResult = row.getString("settleresult");
			if (VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult)) {
				// 提示：所选结算批号下存在结算失败的数据
				getView().showTipNotification(String.format(ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中存在结算失败的数据。","VMIRecordPlugin_16","scmc-pm-vmi",new Object[0]),settleLotNo));
				// The data set is closed before this early return because the later close is
				// skipped.
				dataSet.close();
				return true;
			}
			recordIds.add(row.getLong("id"));
			purInBillIds.add(row.getLong("purinbillid"));
        }
		dataSet.close();

        //查找采购入库单下推的暂估应付单和财务应付单，实体+ID
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(ENTITY_PURINBILL, purInBillIds.toArray(new Long[0]));
        HashSet<Long> busbillIds = targetBills.get(ENTITY_BUSBILL);
        HashSet<Long> finapBillIds = targetBills.get(ENTITY_FINAPBILL);
        if (busbillIds != null && busbillIds.size() > 0) {
            // 提示：有暂估应付单生成
			getView().showTipNotification(String.format(ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推暂估应付单。","VMIRecordPlugin_17","scmc-pm-vmi", new Object[0]),settleLotNo));
            return true;
        }
        if (finapBillIds != null && finapBillIds.size() > 0) {
            // 提示：有财务应付单生成
			getView().showTipNotification(String.format(ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推财务应付单。","VMIRecordPlugin_18","scmc-pm-vmi", new Object[0]),settleLotNo));
			return true;
		}
		// recordIds removes the duplicates from the per-entry rows, so this counts distinct
		// records sharing the lot.
		if (recordIds.size() > 1) {
			// “当前结算批号关联多张结算记录将一起反结算，是否确认操作？”
			ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_SETTLEREVERSE, this);
			getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起反结算，是否确认操作？", "VMIRecordPlugin_19", "scmc-pm-vmi", new Object[0]),
					MessageBoxOptions.OKCancel, listener);
			return true;
		}
		return false;
	}

	/**
	 * Retry needs result "B" or "C", and every entry must carry a nonzero purinbillid. If
	 * CommonUtils.isNull holds for the entry collection, the operation is cancelled without a tip.
	 */
	private boolean checkRetry() {
		IDataModel model = this.getModel();
		// 结算结果
		String result = (String) model.getValue("settleresult");
		
		String settleLotNo = (String) this.getModel().getValue("settlelotno");
		DynamicObjectCollection billEntry = model.getDataEntity(true).getDynamicObjectCollection("billentry");
		// Stays true only while every entry has a nonzero purinbillid; for example, entries with
		// ids 101 and 0 turn it false and the retry is refused.
		boolean hasTargetBill = true;
		if (CommonUtils.isNull(billEntry)) {
			return true;
		} else {
			for (DynamicObject row : billEntry) {
				Long purInBillId = row.getLong("purinbillid");
				if (purInBillId != null && !purInBillId.equals(0L))
					continue;
				hasTargetBill = false;
			}
			// The empty branch is the passing case and falls through to the lot query.
			if ((VMISettleResultEnum.SETTLEFAIL.getValue().equals(result)
					|| VMISettleResultEnum.REVERSEFAIL.getValue().equals(result)) && hasTargetBill) {
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。", "VMIRecordPlugin_20", "scmc-pm-vmi", new Object[0]));
				return true;
			}
		}

		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), 
				"pm_vmisettlerecord",
				"id",
				new QFilter[] { new QFilter("settlelotno", "=", settleLotNo) }, null);
		
		// Counts distinct ids; a value above 1 means other records share this lot, so confirmation
		// is needed.
		int settleLotRecordCount = dataSet.count("id", true);
		dataSet.close();
		if (settleLotRecordCount > 1) {
			ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_RETRYSETTLE, this);
			getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", "VMIRecordPlugin_21", "scmc-pm-vmi", new Object[0]),
					MessageBoxOptions.OKCancel, listener);
			return true;
		}
		return false;
	}
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // A null result is treated as success and processing continues.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String settlelotno = (String) this.getModel().getValue("settlelotno");
        if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
            IDataModel model = this.getModel();
            String billno = (String) model.getValue("billno");
            // The double negation means this branch runs when the lot number is blank.
            if (!StringUtils.isNotBlank(settlelotno)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("单据“%s”反结算失败，结算批号为空。", "VMIRecordPlugin_1", "scmc-pm-vmi", new Object[0]), billno));
                return;
            }
            QFilter filter = new QFilter("settlelotno", "=", settlelotno);
            DynamicObjectCollection records = QueryServiceHelper.query("pm_vmisettlerecord", "id", new QFilter[] { filter });
            List<Long> recordIds = new ArrayList<>();
            records.forEach(record -> recordIds.add((Long) record.get("id")));
            getView().getPageCache().put(CACHE_RECORDLOTNO, settlelotno);
            // When several records share the lot, a second Yes/No prompt is raised whose callback
            // id is the operate key, so confirmCallBack runs settleReverse on Yes.
            if (recordIds.size() > 1) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
                getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录，是否一同反结算？", "VMIRecordPlugin_0", "scmc-pm-vmi", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
            settleReverse(settlelotno);
		} else if (OPKEY_RETRYSETTLE.equals(operateKey)) {

			// 查询所有结算批号为该批号的单据，返回给前端进行提示
			DynamicObjectCollection currentLotNoRecords = QueryServiceHelper.query(
					"pm_vmisettlerecord", // 实体
					"id,settleresult,settlelotno", // fields
					new QFilter[] { new QFilter("settlelotno", "=", settlelotno) } // filter
			);

			// More than one record in the lot prompts before retrying; a single record is retried
			// at once.
			if (currentLotNoRecords.size() > 1) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
				getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录，是否同时重试结算？", "VMIRecordPlugin_12", "scmc-pm-vmi", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			} else {
				retrySettle(settlelotno);
			}
		} else if ("singlesettlereverse".equals(operateKey)) {
			// The single-record reverse only displays the result the operation returned.
			getView().showOperationResult(operationResult);
		} else if (OPKEY_SETTLERETURN.equals(operateKey)) {
			// Return runs the service for the whole lot without a further prompt.
			settleReturn(settlelotno);

		}
	}


    /**
     * Callback ids equal the operation keys passed to each ConfirmCallBackListener. Only a Yes
     * answer proceeds; any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 二次确认回调
        super.confirmCallBack(e);
        String actionId = e.getCallBackId();
        if (OPKEY_SETTLEREVERSE.equals(actionId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                String settlelotno = (String) this.getModel().getValue("settlelotno");
                settleReverse(settlelotno);
            }
        } else {
            if (OPKEY_RETRYSETTLE.equals(actionId)) {
                if (e.getResult() == MessageBoxResult.Yes) {
                    String settleLotNo = (String) this.getModel().getValue("settlelotno");
                    // Checks the lot before retrying; retrySettle repeats the same check.
                    if (validateRecord(settleLotNo)) {
                        retrySettle(settleLotNo);
                    }
                }
			} else if (OPKEY_SETTLERETURN.equals(actionId)) {
				if (e.getResult() == MessageBoxResult.Yes) {
					String settleLotNo = (String) this.getModel().getValue("settlelotno");
					settleReturn(settleLotNo);
					
				}
			}

        }
    }

	/**
	 * A null service result leaves the view untouched. Otherwise the result is shown and the form
	 * is refreshed so the new settleresult becomes visible.
	 */
	private void settleReturn(String settleLotNo) {
		OperationResult result = VMISettleReturnService.settleReturn(settleLotNo);
		if (result == null) {
			return;
		}
		getView().showOperationResult(result);
		getView().invokeOperation("refresh");
	}

    /**
     * The query flattens entries, so each entry row of every record in the lot is tested. The
     * method stops at the first row whose purinbillid is null or 0, shows a tip and returns false;
     * an empty lot returns true.
     */
    private boolean validateRecord(String settleLotNo) {
        DynamicObjectCollection currentLotNoRecords = QueryServiceHelper.query(
        		"pm_vmisettlerecord", // 实体
                "id,settleresult,settlelotno,billentry.purinbillid", // fields
                new QFilter[] { new QFilter("settlelotno", "=", settleLotNo) } // filter
        );

        // 重试结算校验
        for (DynamicObject row : currentLotNoRecords) {
            Long purinBillId = row.getLong("billentry.purinbillid");
            if (purinBillId != null && !purinBillId.equals(0L)) {
                continue;
            }
            getView().showTipNotification(ResManager.loadKDString("结算单据信息为空，不能进行重试结算。", "VMIRecordPlugin_13", "scmc-pm-vmi", new Object[0]));
            return false;
        }
        return true;
    }

    private OperateErrorInfo getOperateErrorInfo(String msg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(msg);
		return errorInfo;
	}

    /**
     * Unlike settleReturn and retrySettle, this method shows the service result without refreshing
     * the form.
     */
    private void settleReverse(String settlelotno) {        
    		OperationResult result = VMISettleReverseService.settleReverse(settlelotno);
    		if(result == null) {
    			return;
    		}
    		getView().showOperationResult(result);
    }
	/**
	 * Validates the lot first, so a retry reached through confirmCallBack is validated twice
	 * before the service runs; the form is refreshed after the result is shown.
	 */
	private void retrySettle(String settleLotNo) {
		if (!validateRecord(settleLotNo))
			return;
		OperationResult operationResult = VMISettleRetryService.retrySettle(settleLotNo);
		if (operationResult == null)
			return;
		getView().showOperationResult(operationResult);
		getView().invokeOperation("refresh");
	}
}
