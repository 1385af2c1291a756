/*
 * Runs Work items on a thread pool while reporting lifecycle events to an optional per-item
 * listener. Every submission is wrapped in a WorkWrapper, which the executor hooks cast back to
 * fire accepted, started, completed and rejected callbacks. The hooks also rename the worker
 * thread while the work runs and open a latch that getResult waits on. A pool can own reserved
 * sub-pools keyed by id: shutdown and shutdownNow stop them before the pool itself, and each
 * reserved pool's ReservedPoolPolicy forwards its rejected work to the parent.
 */
package jeus.server.work;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jeus.util.RejectedExecutionHandler;
import jeus.util.StuckThreadHandlingActionType;
import jeus.util.ThreadPoolExecutor;

public class ManagedThreadPoolImpl extends ThreadPoolExecutor implements ManagedThreadPool {

	private final String name;

	/**
	 * Queue capacity captured at construction; reserved pools copy it to size their own queues.
	 */
	private final int maxQueueSize;

	/**
	 * Reserved sub-pools keyed by their "parent/child" id, filled in by the factory.
	 */
	private ConcurrentMap<String, ManagedThreadPoolImpl> reservedPoolList = new ConcurrentHashMap<String, ManagedThreadPoolImpl>();

	public ManagedThreadPoolImpl(String poolName, int minPoolSize, int maxPoolSize,
								 long keepAliveTime, TimeUnit timeUnit,
								 BlockingQueue<Work> workQueue,
								 ThreadFactory threadFactory,
								 RejectedExecutionHandler handler) {
		this(poolName, minPoolSize, maxPoolSize,
			    keepAliveTime, timeUnit, workQueue, threadFactory, handler, 0, StuckThreadHandlingActionType.ACTION_NONE, 0);
	}

	public ManagedThreadPoolImpl(String poolName, int minPoolSize, int maxPoolSize,
								 long keepAliveTime, TimeUnit timeUnit,
								 BlockingQueue<Work> workQueue,
								 ThreadFactory threadFactory,
								 RejectedExecutionHandler handler,
								 long maxStuckThreadTime,
								 StuckThreadHandlingActionType stuckThreadHandlingAction,
								 long stuckThreadCheckPeriod) {
		super(minPoolSize, maxPoolSize, keepAliveTime, timeUnit, (BlockingQueue) workQueue, threadFactory, handler, maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod);
		this.name = poolName;
		// The queue is normally still empty here, so for the ArrayBlockingQueue the factory
		// supplies this equals its capacity.
		this.maxQueueSize = workQueue.remainingCapacity();
	}

	public String getName() {
		return name;
	}

	// implemented to support Executor interface.
	@Override
	public void execute(final Runnable r) {
		// Plain Runnables are wrapped as Work named "GeneralWork" so the hooks below, which cast
		// every command to WorkWrapper, work for them too; the worker thread carries that name
		// while it runs.
		schedule(new Work() {
			@Override
			public String getName() {
				return "GeneralWork";
			}

			@Override
			public void release() {
				// do nothing.
			}

			@Override
			public void run() {
				r.run();
			}
		}, null);
	}

	@Override
	public WorkItem schedule(Work work) {
		return schedule(work, null);
	}

	@Override
	public WorkItem schedule(Work work, WorkListener workListener) {
		WorkWrapper workWrapper = new WorkWrapper(work, workListener);

		// The wrapper doubles as the returned WorkItem, so callers can wait on it through
		// getResult.
		callSuperExecute(workWrapper);

		return workWrapper;
	}

	/**
	 * Everything passed here reaches hooks that cast it to WorkWrapper, so only wrappers may be
	 * given.
	 */
	protected final void callSuperExecute(Runnable command) {
		super.execute(command);
	}

	@Override
	public boolean waitForAll(Collection<WorkItem> workItems, long timeout_ms) {
		return false;
	}

	@Override
	public Collection<WorkItem> waitForAny(Collection<WorkItem> workItems, long timeout_ms) {
		return null;
	}

	@Override
	protected Runnable wrapCommandBeforeExecution(Runnable command) {
		WorkWrapper work = (WorkWrapper) command;

		WorkListener workListener = work.getWorkListener();
		if (workListener != null) {
			workListener.workAccepted(new WorkEvent(1, work));
		}

		return super.wrapCommandBeforeExecution(command);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		WorkWrapper work = (WorkWrapper) r;

		WorkListener workListener = work.getWorkListener();

		// changes the thread name.
		Thread thread = Thread.currentThread();

		// The previous name is saved only when the work has a name, and afterExecute restores it
		// only when one was saved.
		if (work.actualWork.getName() != null) {
			work.setPrevThreadName(thread.getName());
			thread.setName(work.actualWork.getName());
		}

		if (workListener != null) {
			workListener.workStarted(new WorkEvent(3, work));
		}

		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		WorkWrapper work = (WorkWrapper) r;

		WorkListener workListener = work.getWorkListener();

		if (workListener != null) {
			if (t == null) {
				workListener.workCompleted(new WorkEvent(4, work));
			} else {
				Throwable realTh = t;
				// WrappedWorkException is unwrapped so the listener sees the original cause inside
				// its WorkException.
				if (t instanceof WrappedWorkException) {
					realTh = t.getCause();
				}

				WorkException workEx = new WorkException(
						"work[" + work.getName() + "] completed with exception", realTh);
				workListener.workCompleted(new WorkEvent(4, work, workEx));
			}
		}

		// Listener notification and this superclass hook both run before the latch below opens, so
		// a thread returning from getResult finds the completion callbacks already done.
		super.afterExecute(r, t);

		// notifies async-executed work has been done.
		work.countDown();

		// Pool threads are reused; without restoring, the next task would run under this work's
		// name.
		if (work.getPrevThreadName() != null) {
			Thread thread = Thread.currentThread();
			thread.setName(work.getPrevThreadName());
		}
	}

	@Override
	protected void reject(Runnable command) {
		WorkWrapper work = (WorkWrapper) command;
		WorkListener workListener = work.getWorkListener();
		// The listener is told before super.reject is called.
		if (workListener != null) {
			workListener.workRejected(new WorkEvent(2, work));
		}

		super.reject(command);
	}

	@Override
	public void shutdown() {
		// shutdown reserved pools first.
		for(ManagedThreadPoolImpl poolImpl : reservedPoolList.values()) {
			poolImpl.shutdown();
		}

		super.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		for(ManagedThreadPoolImpl poolImpl : reservedPoolList.values()) {
			poolImpl.shutdownNow();
		}

		return super.shutdownNow();
	}

	@Override
	public String toString() {
		return "ManagedThreadPool[" + getName() + "]";
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void addReservedPool(String poolId, ManagedThreadPoolImpl poolImpl) {
		reservedPoolList.put(poolId, poolImpl);
	}

	public ManagedThreadPoolImpl getReservedPool(String poolId) {
		return reservedPoolList.get(poolId);
	}

	/**
	 * Wraps a Work to track its listener and completion.
	 */
	public class WorkWrapper implements Work, WorkItem {
		protected final Work actualWork;
		final WorkListener workListener;
		/**
		 * One-shot latch, opened by countDown after execution or by cancel; getResult waits on it.
		 */
		private final CountDownLatch workDone = new CountDownLatch(1);
		private String prevThreadName;

		public WorkWrapper(Work actualWork) {
			this(actualWork, null);
		}

		public WorkWrapper(Work actualWork, WorkListener workListener) {
			assert actualWork != null;
			this.actualWork = actualWork;
			this.workListener = workListener;
		}

		@Override
		public String getName() {
			return actualWork.getName();
		}

		@Override
		public void release() {
			actualWork.release();
		}

		@Override
		public void run() {
			actualWork.run();
		}

		// implementations for WorkItem.

		// used to waits for a Work object to finish.
		@Override
		public Work getResult() throws WorkException {
			return getResult(0, TimeUnit.MILLISECONDS);
		}

		@Override
		public Work getResult(long timeout, TimeUnit unit) throws WorkException {
			try {
				// A timeout of 0 waits without limit; otherwise expiry raises WorkException "timed
				// out". On success the result is the wrapper itself.
				if (timeout == 0) {
					workDone.await();
				} else if (!workDone.await(timeout, unit)) {
					throw new WorkException("timed out");
				}

				return this;
			} catch (InterruptedException th) {
				throw new WorkException("interrupted");
			}
		}

		// always returns 0.
		@Override
		public int getStatus() {
			return 0;
		}

		@Override
		public int	compareTo(Object o) {
			return 0;
		}

		@Override
		public void cancel() {
			// Only releases the work, swallowing any error, and opens the latch so waiters return;
			// the task is not taken out of the executor's queue.
			try {
				actualWork.release();
			} catch(Throwable th) {
				// suppress exceptions.
			}

			workDone.countDown();
		}

		public WorkListener getWorkListener() {
			return workListener;
		}

		@Override
		public String toString() {
			return getName() + "[" + actualWork + "]";
		}

		public void countDown() {
			workDone.countDown();
		}

		public void setPrevThreadName(String prevThreadName) {
			this.prevThreadName = prevThreadName;
		}

		public String getPrevThreadName() {
			return this.prevThreadName;
		}
	}

	/**
	 * ReservedPoolPolicy rejection-policy implementation.
	 * any rejected work will be delegated to parent-threadPool-executor.
	 */
	public static class ReservedPoolPolicy implements RejectedExecutionHandler {

		private final ManagedThreadPool parent;

		public ReservedPoolPolicy(ManagedThreadPool parent) {
			assert parent != null;
			this.parent = parent;
		}

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			assert r instanceof ManagedThreadPoolImpl.WorkWrapper;
			// Forwards the inner work and its listener, so the parent builds a fresh wrapper and
			// fires its own events to the same listener.
			ManagedThreadPoolImpl.WorkWrapper work = (ManagedThreadPoolImpl.WorkWrapper) r;

			// rejected, delegate to parent.
			parent.schedule(work.actualWork, work.getWorkListener());
		}
	}
}
