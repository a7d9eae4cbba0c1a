// Stand-in check box field metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
	public void setShowStyle(int style) {
		props.put("showstyle", style);
	}
}
