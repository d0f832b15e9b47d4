// Stand-in for the platform's MessageBoxResult, written from its callers.
package kd.bos.form;

/**
 * The button the user pressed on a confirm box (OK counts as Yes).
 */
public enum MessageBoxResult {
	Yes, No
}
