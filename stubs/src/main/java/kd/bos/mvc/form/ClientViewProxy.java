// Stand-in client proxy of a form view: keeps the actions sent to the browser.
package kd.bos.mvc.form;

import java.util.function.BiConsumer;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
	private final BiConsumer<String, Object> sink;

	public ClientViewProxy(BiConsumer<String, Object> sink) {
		this.sink = sink;
	}

	@Override
	public void addAction(String actionName, Object param) {
		sink.accept(actionName, param);
	}
}
