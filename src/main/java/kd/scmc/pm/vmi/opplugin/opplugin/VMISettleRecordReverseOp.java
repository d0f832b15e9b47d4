/*
 * Runs after the operation's transaction and reverses each operated settle record by itself
 * through VMISettleReverseService.settleReverseRecords, keyed by the record's primary key. When a
 * reverse fails, its errors are copied into this operation's result. The loop keeps going, so one
 * failed record does not stop the others.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;

/**
 * VMI结算记录-单张反结算 插件：只反结算所操作的结算记录（不含其结算批号下的其他记录）；
 * 反结算的拒绝或失败原因记在操作结果里。
 */
public class VMISettleRecordReverseOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject record : e.getDataEntities()) {
            OperationResult result = VMISettleReverseService.settleReverseRecords(record.getPkValue());
            // A null result counts as success, so nothing is reported for that record.
            if (result == null || result.isSuccess()) {
                continue;
            }
            for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
                // The error is rekeyed to the operated record so the caller can tell which record
                // each reason belongs to.
                errorInfo.setPkValue(record.getPkValue());
                getOperationResult().addErrorInfo(errorInfo);
            }
        }
    }
}
