// Stand-in label metadata built at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
	public void setForeColor(String color) {
		props.put("forecolor", color);
	}

	public void setFontSize(int size) {
		props.put("fontsize", size);
	}

	public void setFontWeight(String weight) {
		props.put("fontweight", weight);
	}

	public void setTextAlign(String align) {
		props.put("textalign", align);
	}

	public void setLineHeight(String height) {
		props.put("lineheight", height);
	}

	public void setAutoTextWrap(boolean wrap) {
		props.put("autotextwrap", wrap);
	}
}
