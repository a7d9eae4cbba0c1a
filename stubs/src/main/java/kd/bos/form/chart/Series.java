// Stand-in chart series: a name, its options and its data points.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
	protected final String name;
	protected final Map<String, Object> props = new LinkedHashMap<>();

	public Series(String name) {
		this.name = name;
	}

	public void setData(ItemValue[] data) {
		props.put("data", Arrays.asList(data));
	}

	public void setData(Number[] data) {
		props.put("data", Arrays.asList(data));
	}

	public void setLabel(Label label) {
		props.put("label", label == null ? "none" : label);
	}

	@SuppressWarnings("unchecked")
	public void addFuncPath(java.util.List<Object> path) {
		((java.util.List<Object>) props.computeIfAbsent("funcPath", k -> new java.util.ArrayList<>())).add(path);
	}

	public void setPropValue(String key, Object value) {
		props.put(key, value);
	}

	@Override
	public String toString() {
		return "'" + name + "' " + props;
	}
}
