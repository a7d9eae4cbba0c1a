// Stand-in thread pools: a job to run once runs at once, on the calling thread.
package kd.bos.threads;

public class ThreadPools {
	public static void executeOnce(String name, Runnable job) {
		// In this stub the job runs at once on the calling thread, where a pool would run it on a
		// pool thread.
		job.run();
	}

	public static ThreadPool newCachedThreadPool(String name) {
		return new ThreadPool() {
		};
	}
}
