/*
 * Pairs each count with an atomic counter, which isPoolFull and the getters read, and a statistic
 * holder, which is set to the counter's new value after each change. awaitFullPoolCondition must
 * run between a successful lock method and unlockFullPoolLock. The increments and decrements that
 * free room take the same lock only to signal notFull. Size limits are read from the shared
 * ConnectionPoolInfo on every check, so a changed maximum applies at once to isPoolFull and
 * incrementCurrentPoolSizeBounded.
 */
package jeus.connector.pool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.IntegerBoundedRangeStatisticHolder;
import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;

/**
 * The counts of a pool (size, idle, disposable, waiting threads, created and closed connections)
 * with their statistics, and the lock and condition that requests wait on while the pool is full.
 * Every return of an idle connection and every drop in size wakes the waiters.
 */
public class ConnectionPoolStatistics {
	private final ConnectionPoolInfo poolInfo;

	private final AtomicInteger currentPoolSize = new AtomicInteger();
	private final AtomicInteger idleConnections = new AtomicInteger();
	private final AtomicInteger disposableConnections = new AtomicInteger();
	private final AtomicInteger waitingThreads = new AtomicInteger();
	private final AtomicLong createCount = new AtomicLong();

	private final ReentrantLock fullPoolLock = new ReentrantLock();
	private final Condition notFull = fullPoolLock.newCondition();

	private final IntegerBoundedRangeStatisticHolder poolSize;
	private final IntegerBoundedRangeStatisticHolder freePoolSize;
	private final IntegerBoundedRangeStatisticHolder minSize;
	private final IntegerBoundedRangeStatisticHolder maxSize;
	private final CountStatisticHolder createCountStat = new CountStatisticHolder("CreateCount", "count",
			"the number of created connections");
	private final CountStatisticHolder closeCountStat = new CountStatisticHolder("CloseCount", "count",
			"the number of closed connections");
	private final RangeStatisticHolder waitingThreadCount = new RangeStatisticHolder("WaitingThreadCount", "threads",
			"the number of threads waiting for a connection");
	private final RangeStatisticHolder disposableSize = new RangeStatisticHolder("DisposableConnectionSize",
			"connections", "the number of disposable connections");
	private final TimeStatisticHolder waitTime = new TimeStatisticHolder("WaitTime", "millisecond",
			"the time spent waiting for a connection");
	private final TimeStatisticHolder useTime = new TimeStatisticHolder("UseTime", "millisecond",
			"the time a connection was in use");

	/**
	 * The bounds passed to the size statistics come from the configuration as it is now.
	 * Afterwards updatePoolSizeBounds sets only minSize and maxSize. All four holders get a value
	 * here, so reports show 0 connections and the configured limits before any connection exists.
	 */
	public ConnectionPoolStatistics(ConnectionPoolInfo poolInfo) {
		this.poolInfo = poolInfo;
		int max = poolInfo.getMaxPoolSize();
		int min = poolInfo.getMinPoolSize();
		poolSize = new IntegerBoundedRangeStatisticHolder("PoolSize", "connections", "the number of pooled connections", max, min);
		freePoolSize = new IntegerBoundedRangeStatisticHolder("FreePoolSize", "connections", "the number of idle connections", max, 0);
		minSize = new IntegerBoundedRangeStatisticHolder("MinPoolSize", "connections", "the minimum pool size", max, 0);
		maxSize = new IntegerBoundedRangeStatisticHolder("MaxPoolSize", "connections", "the maximum pool size", max, 0);
		minSize.set(min);
		maxSize.set(max);
		poolSize.set(0);
		freePoolSize.set(0);
	}

	/** No connection can be made or taken: the pool is at its maximum size and none is idle. */
	public boolean isPoolFull() {
		// Both conditions are needed. With a maximum of 30: at 30 connections with 1 idle, a
		// request can take the idle one; at 29 with 0 idle, it can make a new one. Only 30 or more
		// with 0 idle is full. Disposable connections are not counted here.
		return currentPoolSize.get() >= poolInfo.getMaxPoolSize() && idleConnections.get() <= 0;
	}

	public boolean tryLockFullPoolLock(long time, TimeUnit unit) throws InterruptedException {
		return fullPoolLock.tryLock(time, unit);
	}

	public void lockInterruptiblyFullPoolLock() throws InterruptedException {
		fullPoolLock.lockInterruptibly();
	}

	public void unlockFullPoolLock() {
		fullPoolLock.unlock();
	}

	/**
	 * Waits, holding the full-pool lock, until a connection is returned or one is closed, or the
	 * time has passed; 0 waits without limit. Returns at once when the pool is no longer full.
	 */
	public void awaitFullPoolCondition(long time, TimeUnit unit) throws InterruptedException {
		// Checked under the lock the caller holds, and signalNotFull needs that same lock. So a
		// return or close between this check and await cannot signal before this thread waits and
		// be missed.
		if (!isPoolFull()) {
			return;
		}
		if (time == 0) {
			notFull.await();
		} else {
			// The boolean from the timed wait is dropped. A signal, the timeout and a spurious
			// wakeup all return alike, so the caller must check the pool again.
			notFull.await(time, unit);
		}
	}

	private void signalNotFull() {
		// Condition.signalAll requires holding the lock, or it throws
		// IllegalMonitorStateException. Every waiter is woken because each must re-check the pool
		// for itself.
		fullPoolLock.lock();
		try {
			notFull.signalAll();
		} finally {
			fullPoolLock.unlock();
		}
	}

	public int getCurrentPoolSize() {
		return currentPoolSize.get();
	}

	public void incrementCurrentPoolSize() {
		// No upper limit: unlike incrementCurrentPoolSizeBounded, this count can pass the maximum.
		poolSize.set(currentPoolSize.incrementAndGet());
	}

	/** @return false, with nothing counted, when the pool is at its maximum size */
	public boolean incrementCurrentPoolSizeBounded() {
		// Retries the compare-and-set until it wins or sees the limit. With a maximum of 30, two
		// threads both read 29; one moves it to 30 and returns true, while the other fails,
		// rereads 30 and returns false.
		while (true) {
			int size = currentPoolSize.get();
			if (size >= poolInfo.getMaxPoolSize()) {
				return false;
			}
			if (currentPoolSize.compareAndSet(size, size + 1)) {
				poolSize.set(size + 1);
				return true;
			}
		}
	}

	public void decrementCurrentPoolSize() {
		poolSize.set(currentPoolSize.decrementAndGet());
		// A smaller pool has room for a new connection, so waiters may proceed.
		signalNotFull();
	}

	public int getNumberOfIdleConnections() {
		return idleConnections.get();
	}

	public void incrementNumberOfIdleConnections() {
		freePoolSize.set(idleConnections.incrementAndGet());
		// An idle connection can now be taken, so waiters are woken. The idle decrements below do
		// not signal, since they only make the pool fuller.
		signalNotFull();
	}

	public void decrementNumberOfIdleConnections() {
		freePoolSize.set(idleConnections.decrementAndGet());
	}

	public void decrementNumberOfIdleConnections(int count) {
		// Subtracts the count in one atomic step, e.g. 5 idle and a count of 3 leaves 2.
		freePoolSize.set(idleConnections.addAndGet(-count));
	}

	public int getNumberOfDisposableConnections() {
		return disposableConnections.get();
	}

	public void incrementNumberOfDisposableConnections() {
		disposableSize.set(disposableConnections.incrementAndGet());
	}

	public void decrementNumberOfDisposableConnections() {
		disposableSize.set(disposableConnections.decrementAndGet());
	}

	public void incrementWaitingThreadCount() {
		waitingThreadCount.set(waitingThreads.incrementAndGet());
	}

	public void decrementWaitingThreadCount() {
		waitingThreadCount.set(waitingThreads.decrementAndGet());
	}

	/** @return the number of connections made so far, this one included */
	public long incrementAndGetCreateCount() {
		// The statistic and the counter are updated separately; the returned number comes from the
		// AtomicLong alone.
		createCountStat.increase();
		return createCount.incrementAndGet();
	}

	public void incrementCloseCount() {
		closeCountStat.increase();
	}

	public void addToWaitTimeStat(long millis) {
		waitTime.addData(millis);
	}

	public void addToUseTimeStat(long millis) {
		useTime.addData(millis);
	}

	/** The configured sizes changed: the bounds the statistics report follow. */
	public void updatePoolSizeBounds() {
		minSize.set(poolInfo.getMinPoolSize());
		maxSize.set(poolInfo.getMaxPoolSize());
	}

	public IntegerBoundedRangeStatisticHolder getPoolSizeStatistic() {
		return poolSize;
	}

	public IntegerBoundedRangeStatisticHolder getFreePoolSizeStatistic() {
		return freePoolSize;
	}

	public IntegerBoundedRangeStatisticHolder getMinSizeStatistic() {
		return minSize;
	}

	public IntegerBoundedRangeStatisticHolder getMaxSizeStatistic() {
		return maxSize;
	}

	public CountStatisticHolder getCreateCountStatistic() {
		return createCountStat;
	}

	public CountStatisticHolder getCloseCountStatistic() {
		return closeCountStat;
	}

	public RangeStatisticHolder getWaitingThreadCountStatistic() {
		return waitingThreadCount;
	}

	public RangeStatisticHolder getDisposableConnectionSizeStatistic() {
		return disposableSize;
	}

	public TimeStatisticHolder getWaitTimeStatistic() {
		return waitTime;
	}

	public TimeStatisticHolder getUseTimeStatistic() {
		return useTime;
	}
}
