// Stand-in tab page: its caption.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
	public void setText(LocaleString text) {
		state.put("text", text);
	}
}
