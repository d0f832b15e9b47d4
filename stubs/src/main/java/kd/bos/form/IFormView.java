// Stand-in for the platform's IFormView, written from its callers.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * An open form, bill, list or report as its plug-ins see it.
 */
public interface IFormView {

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IPageCache getPageCache();

	OperationResult invokeOperation(String operateKey);

	void setEnable(Boolean enable, int rowIndex, String... keys);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

	void showForm(FormShowParameter parameter);

	void showMessage(String msg, String detail, MessageTypes messageType);

	void showOperationResult(OperationResult result);

	void showSuccessNotification(String msg);

	void showTipNotification(String msg);

	void updateView(String key);

	void updateView(String key, int rowIndex);
}
