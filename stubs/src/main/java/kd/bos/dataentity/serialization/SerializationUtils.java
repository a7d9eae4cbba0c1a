// Stand-in JSON serialization (Jackson; maps keep insertion order).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String toJsonString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
