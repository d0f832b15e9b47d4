// Stand-in for the platform's MessageTypes, written from its callers.
package kd.bos.form;

/**
 * The kind of a message box.
 */
public enum MessageTypes {
	Commit
}
