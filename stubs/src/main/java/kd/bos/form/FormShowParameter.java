// Stand-in for the platform's FormShowParameter, written from its callers.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * What to open: the form, its app, custom parameters and open style.
 */
public class FormShowParameter {

	private String formId;
	private String appId;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}
}
