// Stand-in event in which plug-ins change control metadata of a form being opened (items: {id, vi (0 = hidden), ...}).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<Map<String, Object>> items = new ArrayList<>();

	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}
}
