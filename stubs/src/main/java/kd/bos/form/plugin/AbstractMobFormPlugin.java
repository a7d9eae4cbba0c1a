// Stand-in base of mobile form plug-ins: a form plug-in that also hears the client's time zone.
package kd.bos.form.plugin;

import kd.bos.form.events.TimeZoneLocationEvent;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
	public void timeZoneLocate(TimeZoneLocationEvent e) {
	}
}
