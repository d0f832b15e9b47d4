// Stand-in for the platform's HyperLinkClickEvent, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A click on a hyperlink cell; the source is the list control clicked in.
 */
public class HyperLinkClickEvent extends EventObject {

	private final String fieldName;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
		super(source);
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
