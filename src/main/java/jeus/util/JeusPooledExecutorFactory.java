/*
 * Builds a StatisticThreadPoolExecutor after replacing out-of-range arguments with the defaults
 * inherited from PooledExecutorFactory, then starts all core threads before returning it.
 */
package jeus.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public class JeusPooledExecutorFactory extends PooledExecutorFactory {
	protected ExecutorService createThreadPoolExecutorInternal(
			String threadNamePrefix, int corePoolSize, int maximumPoolSize,
			long keepAliveTime, boolean isDaemon,
			BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory,
			RejectedExecutionHandler rejectionHandler) {
		// The maximum is settled before the core default is derived from it: core 10 with max 5
		// raises max to 10, while max 0 takes DEFAULT_MAX_POOL_SIZE, and a negative core is then
		// computed by getDefaultInitCoreSize from that value.
		if (corePoolSize > maximumPoolSize) {
			maximumPoolSize = corePoolSize;
		}
		if (maximumPoolSize <= 0) {
			maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
		}
		if (corePoolSize < 0) {
			corePoolSize = getDefaultInitCoreSize(maximumPoolSize);
		}
		if (keepAliveTime < 0) {
			keepAliveTime = DEFAULT_KEEP_ALIVE_TIME;
		}
		if (blockingQueue == null) {
			blockingQueue = newDefaultBlockingQueue(DEFAULT_QUEUE_SIZE);
		}
		if (rejectionHandler == null) {
			rejectionHandler = newDefaultRejectionHandler();
		}

		ThreadPoolExecutor executor = new StatisticThreadPoolExecutor(
				threadNamePrefix, corePoolSize, maximumPoolSize, keepAliveTime,
				isDaemon, blockingQueue, rejectionHandler);

		// Populate the thread pool with initial threads.
		executor.prestartAllCoreThreads();
		return executor;
	}
}
