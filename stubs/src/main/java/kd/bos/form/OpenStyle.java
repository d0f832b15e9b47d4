// Stand-in for the platform's OpenStyle, written from its callers.
package kd.bos.form;

/**
 * How a form is opened.
 */
public class OpenStyle {

	private ShowType showType;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
