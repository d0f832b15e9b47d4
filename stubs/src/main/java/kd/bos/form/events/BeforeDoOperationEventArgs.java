// Stand-in for the platform's BeforeDoOperationEventArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Fired before an operation runs; the source is the operation (a FormOperate). A plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {

	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
