// Stand-in cache settings: timeout and size of a local cache.
package kd.bos.cache;

public class CacheConfigInfo {
	private int timeout;
	private int maxItemSize;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}
}
