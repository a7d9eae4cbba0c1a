// Stand-in type container: one shared instance per class name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	public static Object getOrRegisterSingletonInstance(String className) {
		return SINGLETONS.computeIfAbsent(className, n -> {
			try {
				return Class.forName(n).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + n, e);
			}
		});
	}
}
