// Stand-in leader election: one node, always master; start() tells the listeners so.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

public class Elector {
	private final List<ElectorListener> listeners = new ArrayList<>();

	public void registerListener(ElectorListener listener) {
		listeners.add(listener);
	}

	/**
	 * Always true here, whereas a real elector reports master only on the node that won the
	 * election.
	 */
	public boolean isMaster() {
		return true;
	}

	public void start() {
		listeners.forEach(ElectorListener::notifyMaster);
	}
}
