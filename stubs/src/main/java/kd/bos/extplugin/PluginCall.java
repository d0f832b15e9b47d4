// Stand-in for the platform's PluginCall, written from its callers.
package kd.bos.extplugin;

/**
 * One call on one extension plug-in.
 */
@FunctionalInterface
public interface PluginCall<T, R> {

	R call(T plugin);
}
