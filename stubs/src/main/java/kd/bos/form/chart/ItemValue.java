// Stand-in chart point: a name and its value.
package kd.bos.form.chart;

public class ItemValue {
	private final String name;
	private final Object value;

	public ItemValue(String name, Number value) {
		this.name = name;
		this.value = value;
	}

	public ItemValue(String name, Number value, String color) {
		this(name, value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
