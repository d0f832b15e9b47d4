// Stand-in for the platform's BeforeF7SelectListener, written from its callers.
package kd.bos.form.field.events;

/**
 * Told before a base-data field's pick list opens.
 */
public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent e);
}
