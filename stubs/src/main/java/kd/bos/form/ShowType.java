// Stand-in for the platform's ShowType, written from its callers.
package kd.bos.form;

/**
 * Where a form opens.
 */
public enum ShowType {
	MainNewTabPage
}
