// Stand-in for the platform's ConfirmCallBackListener, written from its callers.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Names the plug-in whose confirmCallBack receives the answer to a confirm, and the id it gets.
 */
public class ConfirmCallBackListener {

	private final String callBackId;
	private final AbstractFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public AbstractFormPlugin getPlugin() {
		return plugin;
	}
}
