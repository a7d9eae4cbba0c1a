// Stand-in one changed value of a property.
package kd.bos.entity.datamodel.events;

public class ChangeData {
	private final Object newValue;

	public ChangeData(int rowIndex, Object oldValue, Object newValue) {
		this.newValue = newValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
