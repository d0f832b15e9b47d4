// Stand-in for the platform's JSONUtils, written from its callers.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text into a given class.
 */
public final class JSONUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

	private JSONUtils() {
	}

	/**
	 * Parses the text as JSON into cls, for example "12.5" into a BigDecimal or "true" into a
	 * Boolean. A null cls gives whatever the JSON holds (decimals as BigDecimal). String.class
	 * takes the text as it is, quoted or not. Text that is not valid JSON for the class throws
	 * IOException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(String json, Class<T> cls) throws IOException {
		if (json == null) {
			return null;
		}
		if (cls == String.class && !json.trim().startsWith("\"")) {
			return (T) json;
		}
		if (cls == null) {
			return (T) MAPPER.readValue(json, Object.class);
		}
		return MAPPER.readValue(json, cls);
	}
}
