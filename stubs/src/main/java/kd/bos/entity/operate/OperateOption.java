// Stand-in operation option: named variables passed along an operation.
package kd.bos.entity.operate;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new LinkedHashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
