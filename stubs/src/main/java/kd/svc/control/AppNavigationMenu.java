// Stand-in app navigation menu of the new portal: my apps, recently used apps and favourites it shows; its events go to its listeners.
package kd.svc.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.svc.control.events.AppNavigationMenuEvent;
import kd.svc.control.events.AppNavigationMenuListener;

public class AppNavigationMenu extends Control {
	private final List<AppNavigationMenuListener> listeners = new ArrayList<>();

	public void addAppNavigationMenuListener(AppNavigationMenuListener listener) {
		listeners.add(listener);
	}

	public void setMyAppData(List<Map<String, Object>> data) {
		state.put("myapps", data);
	}

	public void setRecentlyUsed(List<Map<String, Object>> data) {
		state.put("recentlyused", data);
	}

	public void setFavoriteData(List<Map<String, Object>> data) {
		state.put("favorites", data);
	}

	/** Host side: the browser sends an event (appItemClick, menuClick, cloudOrderChange, appOrderChange, favoriteItemClick, addFavorite). */
	public void fire(String event, Map<String, Object> args) {
		AppNavigationMenuEvent e = new AppNavigationMenuEvent(this, args);
		for (AppNavigationMenuListener l : new ArrayList<>(listeners)) {
			switch (event) {
			case "appItemClick":
				l.appItemClick(e);
				break;
			case "menuClick":
				l.menuClick(e);
				break;
			case "cloudOrderChange":
				l.cloudOrderChange(e);
				break;
			case "appOrderChange":
				l.appOrderChange(e);
				break;
			case "favoriteItemClick":
				l.favoriteItemClick(e);
				break;
			case "addFavorite":
				l.addFavorite(e);
				break;
			default:
				throw new IllegalArgumentException("no event " + event);
			}
		}
	}
}
