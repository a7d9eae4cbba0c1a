// Stand-in side bar listener.
package kd.svc.control.events;

public interface HomePageSideBarListener {
	void homePageSideBarclick(HomePageSideBarEvent event);
}
