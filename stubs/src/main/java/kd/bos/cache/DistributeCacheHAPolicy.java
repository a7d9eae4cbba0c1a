// Stand-in high-availability policy of a distributed cache (no effect here).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
	public DistributeCacheHAPolicy(boolean persist, boolean failover) {
	}
}
