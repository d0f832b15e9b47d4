// Stand-in for the platform's AfterDoOperationEventArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Fired after an operation ran, with its key and result.
 */
public class AfterDoOperationEventArgs extends EventObject {

	private final String operateKey;
	private final OperationResult operationResult;

	public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
		super(source);
		this.operateKey = operateKey;
		this.operationResult = operationResult;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
