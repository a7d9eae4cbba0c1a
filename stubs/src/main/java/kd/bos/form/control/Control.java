// Stand-in control: a keyed part of a view, with click listeners and the state a user sees.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
	protected String key;
	protected IFormView view;
	protected final List<ClickListener> clickListeners = new ArrayList<>();
	/** What a user sees of the control, written by its setters and shown by Host.screen. */
	protected final Map<String, Object> state = new LinkedHashMap<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/** Host side: a click on the control. */
	public void fireClick() {
		fireClick(null);
	}

	/** Host side: a click on the control, with the parameters the client sends along (null: none). */
	public void fireClick(Map<String, Object> params) {
		kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(this);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.beforeClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		EventObject e = params == null ? new ClickEvent(this) : new ClickEvent(this, params);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(e);
		}
	}

	/** Host side: the state a user sees. */
	public Map<String, Object> getState() {
		return state;
	}
}
