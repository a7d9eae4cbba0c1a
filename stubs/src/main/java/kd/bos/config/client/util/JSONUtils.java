// Stand-in JSON helpers of the configuration client (Jackson).
package kd.bos.config.client.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T cast(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	public static String toString(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
