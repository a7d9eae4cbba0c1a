// Stand-in event: the time zone the mobile client reported.
package kd.bos.form.events;

import java.util.EventObject;

public class TimeZoneLocationEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String timeZoneNum;

	public TimeZoneLocationEvent(Object source, String timeZoneNum) {
		super(source);
		this.timeZoneNum = timeZoneNum;
	}

	public String getTimeZoneNum() {
		return timeZoneNum;
	}
}
