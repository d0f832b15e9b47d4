// Stand-in for the platform's MessageBoxOptions, written from its callers.
package kd.bos.form;

/**
 * The buttons of a confirm box.
 */
public enum MessageBoxOptions {
	OKCancel, YesNo, None
}
