// Stand-in browser-side request control: keeps the request the browser is asked to send; the host answers it (Host.ajaxResponse).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ResponseEvent;
import kd.bos.form.control.events.ResponseListener;

public class ClientAjax extends Control {
	private final List<ResponseListener> responseListeners = new ArrayList<>();

	public void addResponseListner(ResponseListener listener) {
		responseListeners.add(listener);
	}

	public void request(ClientAjaxOption option) {
		state.put("url", option.getUrl());
		state.put("contenttype", option.getContentType());
		state.put("data", option.getData());
		state.put("withcredentials", option.isWithCredentials());
	}

	/** Host side: the browser got the response to the request. */
	public void fireResponse() {
		ResponseEvent e = new ResponseEvent(this);
		for (ResponseListener l : new ArrayList<>(responseListeners)) {
			l.afterReceiveResponse(e);
		}
	}
}
