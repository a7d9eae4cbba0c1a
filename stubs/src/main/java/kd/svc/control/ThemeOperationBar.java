// Stand-in theme operation bar: the theme shown in it, its id after a save, the restored default.
package kd.svc.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class ThemeOperationBar extends Control {
	public void initThemeInfo(Map<String, Object> themeInfo) {
		state.put("theme", themeInfo);
	}

	public void updateThemeId(String id) {
		state.put("id", id);
	}

	public void restoreToDefaultTheme(Map<String, Object> themeInfo) {
		state.put("restored", themeInfo);
	}
}
