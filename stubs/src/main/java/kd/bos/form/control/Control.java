// Stand-in for the platform's Control, written from its callers.
package kd.bos.form.control;

/**
 * A control of a form, found by its key.
 */
public class Control {
}
