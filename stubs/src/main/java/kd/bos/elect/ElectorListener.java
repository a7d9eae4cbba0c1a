// Stand-in election listener.
package kd.bos.elect;

public interface ElectorListener {
	void notifyMaster();

	void notifyLostMaster();
}
