// Stand-in for the platform's form-side dispatch of data operations, written from its callers.
package kd.bos.standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * How a form, bill or list hands an operation that touches data to the operation service.
 */
final class DataOperations {

	private DataOperations() {
	}

	/** A list's operation on the selected rows. */
	static OperationResult execute(String operateKey, String entityKey, Object[] pks) {
		return OperationServiceHelper.executeOperate(operateKey, entityKey, pks, OperateOption.create());
	}

	/** A bill form's operation on the bill it shows. */
	static OperationResult execute(String operateKey, String entityKey, DynamicObject data) {
		return OperationServiceHelper.executeOperate(operateKey, entityKey, new DynamicObject[] {data}, OperateOption.create());
	}
}
