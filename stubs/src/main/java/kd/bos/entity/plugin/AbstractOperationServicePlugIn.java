// Stand-in for the platform's AbstractOperationServicePlugIn, written from its callers.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * An operation plug-in. OperationServiceHelper fires the events in this order: onPreparePropertys,
 * onAddValidators, (validation), beginOperationTransaction, (the operation's own work),
 * afterExecuteOperationTransaction, then the commit. An error a plug-in adds to the operation's result
 * fails the bill it names.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperationResult operationResult;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
