/*
 * Extends ManagedThreadPoolImpl to time how long each work waits in the queue and how long it
 * runs. times, keyed by the Runnable, gets the acceptance time in wrapCommandBeforeExecution;
 * beforeExecute swaps it for the start time and adds the wait to waitingTime; afterExecute removes
 * the entry and adds the run to runningTime. Rejection and shutdownNow drop the entries of
 * commands that will not run. The constructor hands both statistic holders, keyed by their names,
 * with the pool itself to ThreadPoolManagementService.
 */
package jeus.server.work;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.server.service.ThreadPoolManagementService;
import jeus.util.RejectedExecutionHandler;
import jeus.util.StatisticThreadPoolThreadFactory;
import jeus.util.StuckThreadHandlingActionType;

/**
 * A managed pool that records how long works wait in the queue and how long they run, and shows
 * both through a ThreadPool MBean made by ThreadPoolManagementService.
 */
public class StatisticManagedThreadPoolImpl extends ManagedThreadPoolImpl {

	private final TimeStatisticHolder runningTime = new TimeStatisticHolder("ThreadExecutionTime", "millisecond", "work execution time by thread");

	private final TimeStatisticHolder waitingTime = new TimeStatisticHolder("QueueWaitingTime", "millisecond", "queue waiting time");

	/**
	 * Per work: the time it was accepted, replaced by the time it started.
	 */
	private final Map<Runnable, Long> times = new ConcurrentHashMap<Runnable, Long>();

	private volatile J2EEManagedObject threadPoolMBean;

	public StatisticManagedThreadPoolImpl(String poolName, int minPoolSize, int maxPoolSize,
										  long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Work> workQueue,
										  ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		// Delegates with a stuck-thread time of 0, ACTION_NONE and a check period of 0.
		this(poolName, minPoolSize, maxPoolSize, keepAliveTime, timeUnit, workQueue, threadFactory, handler,
				0, StuckThreadHandlingActionType.ACTION_NONE, 0);
	}

	public StatisticManagedThreadPoolImpl(String poolName, int minPoolSize, int maxPoolSize,
										  long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Work> workQueue,
										  ThreadFactory threadFactory, RejectedExecutionHandler handler,
										  long maxStuckThreadTime, StuckThreadHandlingActionType stuckThreadHandlingAction,
										  long stuckThreadCheckPeriod) {
		super(poolName, minPoolSize, maxPoolSize, keepAliveTime, timeUnit, workQueue, threadFactory, handler,
				maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod);
		// The keys are the holders' names, "ThreadExecutionTime" and "QueueWaitingTime".
		Map<String, TimeStatisticHolder> statsMap = new HashMap<String, TimeStatisticHolder>();
		statsMap.put(runningTime.getStatisticName(), runningTime);
		statsMap.put(waitingTime.getStatisticName(), waitingTime);
		// Both holders already exist here, since field initializers run before the constructor
		// body.
		ThreadPoolManagementService.createThreadPoolMBean(this, statsMap);
	}

	public void setThreadPoolMBean(J2EEManagedObject threadPoolMBean) {
		this.threadPoolMBean = threadPoolMBean;
	}

	@Override
	protected Runnable wrapCommandBeforeExecution(Runnable command) {
		// Recorded before super wraps the command; the same Runnable submitted again before it
		// starts overwrites its earlier time.
		times.put(command, System.currentTimeMillis());
		return super.wrapCommandBeforeExecution(command);
	}

	@Override
	protected void reject(Runnable command) {
		// Dropping the acceptance time keeps rejected commands from staying in the map.
		times.remove(command);
		super.reject(command);
	}

	@Override
	protected void beforeGettingTask(Thread t) {
		if (t instanceof StatisticThreadPoolThreadFactory.StatisticThread) {
			StatisticThreadPoolThreadFactory.StatisticThread thread = (StatisticThreadPoolThreadFactory.StatisticThread) t;
			thread.resetTime();
			// Only StatisticThreads are timed: the thread's time is reset, then the moment it
			// starts waiting for a task is recorded.
			thread.beforeGettingTask(System.currentTimeMillis());
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		long now = System.currentTimeMillis();
		// put returns the acceptance time and stores the start time in one step: accepted at 1000
		// and started at 1250 adds a wait of 250 ms. With no entry no wait is added, but the start
		// time is still stored for afterExecute.
		Long accepted = times.put(r, now);
		if (accepted != null) {
			waitingTime.addData(now - accepted);
		}
		if (t instanceof StatisticThreadPoolThreadFactory.StatisticThread) {
			((StatisticThreadPoolThreadFactory.StatisticThread) t).beforeRunningTask(now);
		}
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Removing returns the start time and keeps the map from growing: started at 1250 and done
		// at 1400 adds 150 ms of run time.
		Long started = times.remove(r);
		if (started != null) {
			runningTime.addData(System.currentTimeMillis() - started);
		}
		super.afterExecute(r, t);
	}

	/**
	 * Removes the MBean first; a failure there does not keep the pool from stopping.
	 */
	@Override
	public List<Runnable> shutdownNow() {
		// The volatile field is read once, so the null check and the destroy use the same MBean.
		J2EEManagedObject mbean = threadPoolMBean;
		if (mbean != null) {
			try {
				mbean.destroyMBean();
			} catch (Throwable t) {
				// ignore
			}
		}
		List<Runnable> notRun = super.shutdownNow();
		// Works handed back by shutdownNow never started, so afterExecute would never remove their
		// entries.
		times.keySet().removeAll(notRun);
		return notRun;
	}
}
