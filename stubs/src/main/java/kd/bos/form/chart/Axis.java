// Stand-in chart axis: a name, a type and its options (the category labels under "data").
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
	private final String name;
	private final AxisType type;
	private final Map<String, Object> props = new LinkedHashMap<>();

	public Axis(String name, AxisType type) {
		this.name = name;
		this.type = type;
	}

	public void setPropValue(String key, Object value) {
		props.put(key, value != null && value.getClass().isArray() ? java.util.Arrays.asList((Object[]) value) : value);
	}

	public void setCategorys(java.util.List<String> categorys) {
		props.put("data", categorys);
	}

	public void setMax(Number max) {
		props.put("max", max);
	}

	public void setInterval(Number interval) {
		props.put("interval", interval);
	}

	public void setPosition(Position position) {
		props.put("position", position.name());
	}

	@Override
	public String toString() {
		return type + " '" + name + "' " + props;
	}
}
