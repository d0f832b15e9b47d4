// Stand-in for the platform's ResManager, written from its callers.
package kd.bos.dataentity.resource;

/**
 * Localized texts. There is one language here, so the text passed in is the text returned.
 */
public final class ResManager {

	private ResManager() {
	}

	/**
	 * Returns the text, formatted with String.format only when args are given. With no args the
	 * raw text comes back, "%1$s" and all, because callers often format it themselves.
	 */
	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
