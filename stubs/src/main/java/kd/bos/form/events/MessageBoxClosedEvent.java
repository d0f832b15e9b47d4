// Stand-in for the platform's MessageBoxClosedEvent, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * The answer to a confirm, with the callback id the confirm was shown with.
 */
public class MessageBoxClosedEvent extends EventObject {

	private final String callBackId;
	private final MessageBoxResult result;

	public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
		super(source);
		this.callBackId = callBackId;
		this.result = result;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}
}
