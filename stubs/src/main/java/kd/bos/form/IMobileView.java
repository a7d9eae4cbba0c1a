// Stand-in mobile view: a view shown in the mobile client, which can ask the client for its time zone.
package kd.bos.form;

public interface IMobileView extends IFormView {
	/** Asks the mobile client to report its time zone (answered by Host.timeZoneLocated). */
	void timeZoneLocate();
}
