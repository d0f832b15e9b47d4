// Stand-in for the platform's SerializationUtils, written from its callers.
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON through Jackson. Map keys are written as strings and come back as strings; numbers with a
 * fraction come back as BigDecimal, whole numbers as Integer or Long, booleans as Boolean.
 */
public final class SerializationUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private SerializationUtils() {
	}

	public static String toJsonString(Object obj) {
		return toJsonString(obj, false);
	}

	public static String toJsonString(Object obj, boolean pretty) {
		try {
			if (pretty) {
				return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
			}
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("JSON serialization failed: " + e.getMessage(), e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (IOException e) {
			throw new IllegalArgumentException("JSON parsing failed: " + e.getMessage(), e);
		}
	}
}
