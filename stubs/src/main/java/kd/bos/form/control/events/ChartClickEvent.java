// Stand-in click on a chart point: the point's name (its x label).
package kd.bos.form.control.events;

public class ChartClickEvent extends ClickEvent {
	private static final long serialVersionUID = 1L;
	private final String name;

	public ChartClickEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
