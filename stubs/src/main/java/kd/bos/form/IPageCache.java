// Stand-in for the platform's IPageCache, written from its callers.
package kd.bos.form;

/**
 * Text values kept with one open page.
 */
public interface IPageCache {

	String get(String key);

	void put(String key, String value);
}
