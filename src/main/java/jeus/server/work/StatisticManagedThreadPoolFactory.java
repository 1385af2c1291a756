/*
 * Factory variant that builds pools and threads of statistics-recording types. Once installed
 * through ManagedThreadPoolFactory.setDelegatedFactory, its overrides serve every later pool the
 * static factory methods build, reserved pools included. Only the creation hooks and the thread
 * factory change; caching, locking and registration stay in the base class.
 */
package jeus.server.work;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jeus.util.RejectedExecutionHandler;
import jeus.util.StatisticThreadPoolThreadFactory;
import jeus.util.StuckThreadHandlingActionType;

/**
 * StatisticManagedThreadPoolFactory for recording stat.
 */
public class StatisticManagedThreadPoolFactory extends ManagedThreadPoolFactory {

	@Override
	protected ThreadFactory getThreadFactory(String poolName, boolean isDaemon) {
		return new StatisticThreadPoolThreadFactory(poolName, isDaemon);
	}

	@Override
	protected ManagedThreadPoolImpl createThreadPoolInternal(String poolName, int minPoolSize, int maxPoolSize,
			long keepAliveTime, TimeUnit milliseconds, BlockingQueue<Work> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
		return new StatisticManagedThreadPoolImpl(poolName,
				    minPoolSize,
				    maxPoolSize,
				    keepAliveTime,
					milliseconds,
				    workQueue,
				    threadFactory,
				    rejectedExecutionHandler);
	}

	@Override
	protected ManagedThreadPoolImpl createThreadPoolInternal(String poolName,
			int minPoolSize, int maxPoolSize, long keepAliveTime,
			TimeUnit milliseconds, BlockingQueue<Work> workQueue,
			ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler,
			long maxStuckThreadTime,
			StuckThreadHandlingActionType stuckThreadHandlingAction,
			long stuckThreadCheckPeriod) {

		return new StatisticManagedThreadPoolImpl(poolName,
			    minPoolSize,
			    maxPoolSize,
			    keepAliveTime,
				milliseconds,
			    workQueue,
			    threadFactory,
			    rejectedExecutionHandler,
			    maxStuckThreadTime,
			    stuckThreadHandlingAction,
			    stuckThreadCheckPeriod);
	}

}
