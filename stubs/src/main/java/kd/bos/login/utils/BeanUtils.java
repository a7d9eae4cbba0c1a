// Stand-in bean lookup: one instance per class name, created on first use.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtils {
	private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

	public static Object getBean(String className) {
		return BEANS.computeIfAbsent(className, n -> {
			try {
				return Class.forName(n).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("no bean " + n, e);
			}
		});
	}
}
