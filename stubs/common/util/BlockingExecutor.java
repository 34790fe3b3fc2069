/*
 * Stand-in for the maker's utility library (common.util.BlockingExecutor), which no registry
 * serves. Written from its callers in this project: a thread pool whose submit waits for room in a
 * full queue instead of refusing the task.
 */
package common.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BlockingExecutor extends ThreadPoolExecutor {

	/**
	 * @param keepAlive milliseconds an idle thread above corePoolSize stays alive
	 * @param threadName prefix of the pool's thread names; the threads are daemons
	 */
	public BlockingExecutor(int corePoolSize, int maxPoolSize, int queueSize, long keepAlive,
			final String threadName) {
		super(corePoolSize, maxPoolSize, keepAlive, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), new ThreadFactory() {
					private final AtomicInteger n = new AtomicInteger();

					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, threadName + "-" + n.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				}, (r, executor) -> {
					// Called when the queue is full and no thread can be added: wait for room.
					if (executor.isShutdown()) {
						throw new RejectedExecutionException("Executor " + threadName + " is shut down.");
					}
					try {
						executor.getQueue().put(r);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RejectedExecutionException(e);
					}
				});
	}
}
