// Stand-in for the platform's PluginProxy, written from its callers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension plug-ins registered for an extension point. No extensions are registered here,
 * so a call reaches no plug-in.
 */
public final class PluginProxy<T> {

	private PluginProxy() {
	}

	/**
	 * The default implementation and the filter are null at every call site.
	 */
	public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, Object filter) {
		// The type and extension point key are ignored as well, so every proxy made here reaches
		// no plug-in, whatever the point; the platform's proxy looks up the plug-ins registered
		// for that extension point key.
		return new PluginProxy<>();
	}

	/**
	 * Returns one result per registered plug-in, so here always an empty (mutable) list.
	 */
	public <R> List<R> callReplace(PluginCall<T, R> call) {
		return new ArrayList<>();
	}
}
