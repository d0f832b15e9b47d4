// Stand-in for the platform's form-side dispatch of data operations, written from its callers.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * How a form, bill or list hands an operation that touches data to the operation service.
 */
final class DataOperations {

	private DataOperations() {
	}

	/** A list's operation on the selected rows. */
	static OperationResult execute(String operateKey, String entityKey, Object[] pks) {
		// TODO(lead): wire once the ops branch is on main:
		// return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, entityKey, pks, kd.bos.dataentity.OperateOption.create());
		throw new UnsupportedOperationException("operation " + operateKey + " of " + entityKey + " needs OperationServiceHelper");
	}

	/** A bill form's operation on the bill it shows. */
	static OperationResult execute(String operateKey, String entityKey, DynamicObject data) {
		// TODO(lead): wire once the ops branch is on main:
		// return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, entityKey, new DynamicObject[] {data}, kd.bos.dataentity.OperateOption.create());
		throw new UnsupportedOperationException("operation " + operateKey + " of " + entityKey + " needs OperationServiceHelper");
	}
}
