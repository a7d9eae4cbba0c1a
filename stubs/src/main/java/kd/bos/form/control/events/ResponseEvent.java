// Stand-in response event of a browser-side request.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ResponseEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ResponseEvent(Object source) {
		super(source);
	}
}
