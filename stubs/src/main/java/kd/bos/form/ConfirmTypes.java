// Stand-in for the platform's ConfirmTypes, written from its callers.
package kd.bos.form;

/**
 * The look of a confirm box.
 */
public enum ConfirmTypes {
	Default, Fail
}
