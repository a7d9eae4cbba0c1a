// Stand-in home page side bar: its button clicks (with the client's args) go to its listeners.
package kd.svc.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

public class HomePageSideBar extends Control {
	private final List<HomePageSideBarListener> listeners = new ArrayList<>();

	public void addHomePageSideBarListener(HomePageSideBarListener listener) {
		listeners.add(listener);
	}

	/** Host side: a click on a side bar button (args: controlKey ...). */
	public void fireSideBarClick(Map<String, Object> args) {
		HomePageSideBarEvent e = new HomePageSideBarEvent(this, args);
		for (HomePageSideBarListener l : new ArrayList<>(listeners)) {
			l.homePageSideBarclick(e);
		}
	}
}
