// Stand-in for the platform's BeforeItemClickEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Fired before a toolbar item runs; a plug-in may cancel it.
 */
public class BeforeItemClickEvent extends EventObject {

	private final String itemKey;
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
