// Stand-in listener of browser-side request responses.
package kd.bos.form.control.events;

public interface ResponseListener {
	void afterReceiveResponse(ResponseEvent e);
}
