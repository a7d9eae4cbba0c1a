// Stand-in client proxy: actions sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String actionName, Object param);

	/** Sets a property of a field in the browser (kept as client action "setFieldProperty key.property: value"). */
	default void setFieldProperty(String key, String property, Object value) {
		addAction("setFieldProperty " + key + "." + property, value);
	}

	/** Calls a method of a control in the browser (kept as a client action "invokeControlMethod key.method: args"). */
	default void invokeControlMethod(String key, String methodName, Object... args) {
		addAction("invokeControlMethod " + key + "." + methodName, args.length == 1 ? args[0] : java.util.Arrays.asList(args));
	}
}
