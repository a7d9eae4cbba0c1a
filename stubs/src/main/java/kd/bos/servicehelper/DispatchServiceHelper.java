// Stand-in service dispatch: calls a method of a service registered by name (registrations/services.properties); others fail.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
	/**
	 * In this stub appId is used only in the error text, and calls are not routed by it; the
	 * platform dispatches the call to the named app's service.
	 */
	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
		if (host.Registry.of("services").getProperty(serviceName) == null) {
			throw new kd.bos.exception.KDException("service " + appId + "." + serviceName + "." + methodName + " is not available");
		}
		Object service = host.Registry.create("services", serviceName);
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new kd.bos.exception.KDException("service " + serviceName + " has no method " + methodName);
	}
}
