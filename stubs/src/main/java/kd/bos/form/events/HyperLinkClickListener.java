// Stand-in for the platform's HyperLinkClickListener, written from its callers.
package kd.bos.form.events;

/**
 * Told when a hyperlink cell is clicked.
 */
public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent evt);
}
