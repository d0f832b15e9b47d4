// Stand-in for the platform's BasedataEdit, written from its callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * The edit control of a base-data field; its F7 button opens a list to pick from.
 */
public class BasedataEdit extends Control {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	/**
	 * Stand-in: the listeners the F7 button notifies.
	 */
	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}
}
