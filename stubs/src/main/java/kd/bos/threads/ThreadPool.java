// Stand-in thread pool (no member is called).
package kd.bos.threads;

public interface ThreadPool {
}
