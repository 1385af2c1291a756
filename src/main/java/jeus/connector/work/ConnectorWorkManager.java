/*
 * Implements the connector WorkManager contract by wrapping each submitted Work in a WorkWrapper
 * and scheduling it on a ManagedThreadPool that the first submission creates. Each wrapper owns
 * one WorkListenerImpl. It turns pool events into connector WorkEvents, keeps the latest one, and
 * opens a latch on start, so doWork and startWork can block and then rethrow any exception that
 * event carries. On the worker thread the wrapper assigns the work's contexts, pushes a security
 * context, begins a transaction branch on the TMXAResource and runs the work under the application
 * classloader, then undoes those steps in reverse order. shutdown clears the running flag, so
 * later submissions fail in checkStatus.
 */
package jeus.connector.work;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.resource.spi.XATerminator;
import javax.resource.spi.security.PasswordCredential;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.HintsContext;
import javax.resource.spi.work.SecurityContext;
import javax.resource.spi.work.TransactionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkContext;
import javax.resource.spi.work.WorkContextLifecycleListener;
import javax.resource.spi.work.WorkContextProvider;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.connector.metadata.WorkerPoolMetadata;
import jeus.management.j2ee.statistics.BoundedRangeStatisticHolder;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.JCAWorkManagerStatsHolder;
import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.security.impl.callback.ConnectorSecurityInflowCallbackHandler;
import jeus.server.ResourceLeakManager;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.WorkItem;
import jeus.server.work.WrappedWorkException;
import jeus.transaction.TMXAResource;
import jeus.transaction.util.XidToString;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JCA1;

/**
 * The ConnectorWorkManager implements the WorkManager interface.
 * 
 * @see <code>jeus.server.work.WorkItem</code>
 * @see <code>javax.resource.spi.work.Work</code>
 * @see <code>javax.resource.spi.work.WorkManager</code>
 * 
 */
public class ConnectorWorkManager implements WorkManager {

	/**
	 * One logger shared by the manager and both inner classes; several branches check a level
	 * before building a message.
	 */
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connector.work");

	/** standard hint keys. */
	public static final String STANDARD_HINT_NAME = "javax.resource.Name";
	/**
	 * Only this hint key is checked, by checkIfHintValueValidness, when a HintsContext is
	 * assigned.
	 */
	public static final String STANDARD_HINT_LONG_RUNNING = "javax.resource.LongRunning";

	/** supported WorkContexts */
	private static final Set<Class<? extends WorkContext>> supportedWorkContexts = new HashSet<Class<? extends WorkContext>>();

	/** The ManagedThreadPool to which work is scheduled. */
	private ManagedThreadPool managedThreadPool;

	/** XAResource which is used as a XATerminator */
	private TMXAResource xaResource;

	/**
	 * Guards pool creation, so concurrent first submissions create exactly one ManagedThreadPool.
	 */
	private final Object initLock = new Object();

	/**
	 * Read without the lock as a fast path in checkStatus and shutdown, then checked again under
	 * initLock; once true it is never cleared, so a pool is never created a second time.
	 */
	private AtomicBoolean initiated = new AtomicBoolean();

	/**
	 * Set true together with initiated and cleared only by shutdown; checkStatus rejects every
	 * submission while it is false.
	 */
	private AtomicBoolean running = new AtomicBoolean();

	static {
		// Exactly three context types are listed; the set is read only by isWorkContextSupported
		// in strict mode.
		supportedWorkContexts.add(TransactionContext.class);
		supportedWorkContexts.add(SecurityContext.class);
		supportedWorkContexts.add(HintsContext.class);
	}

	/**
	 * Aggregate holder into which the constructor registers each of the eleven statistics below.
	 */
	private JCAWorkManagerStatsHolder workStats;
	
	/** The TimeStatisticHolder for accept time */
	protected TimeStatisticHolder acceptTime;

	/** The TimeStatisticHolder for reject time */
	protected TimeStatisticHolder rejectTime;

	/** The TimeStatisticHolder for start time */
	protected TimeStatisticHolder startTime;

	/** The TimeStatisticHolder for complete time */
	protected TimeStatisticHolder completeTime;

	/** The TimeStatisticHolder for use time */
	protected TimeStatisticHolder useTime;

	/** The CountStatisticHolder for create count */
	protected CountStatisticHolder createCount;

	/** The CountStatisticHolder for shrink count */
	protected CountStatisticHolder shrinkCount;

	/**
	 * The CountStatisticHolder for acquire fail count 
	 * Accumulated number of thread acquiring failures
	 */
	protected CountStatisticHolder acquireFailCount;

	/**
	 * Bounded by the pool's configured maximum size as upper bound and 0 as lower bound.
	 */
	protected BoundedRangeStatisticHolder freeThreads;

	/**
	 * Same bounds as freeThreads: the metadata maximum size and 0.
	 */
	protected BoundedRangeStatisticHolder pooledThreads;

	/**
	 * Unbounded range statistic, unlike the two thread-count holders above.
	 */
	protected RangeStatisticHolder waitingThreadCount;
	
	/** Work manager name for identification. */
	private final String workManagerName;
	
	/** Metadata of WorkerPool */
	private WorkerPoolMetadata metadata;
	
	/** Application classloader */
	private final ClassLoader appClassLoader;

	/**
	 * Builds everything except the thread pool, which checkStatus creates on first use. The
	 * manager name also names the TMXAResource; for example, moduleName "mod" gives
	 * "mod-JCAWorkManager".
	 */
	public ConnectorWorkManager(WorkerPoolMetadata metadata, JCAWorkManagerStatsHolder workStats, 
			String moduleName, ClassLoader appClassLoader) {
		this.workManagerName = moduleName + "-JCAWorkManager";
		this.xaResource = new TMXAResource(workManagerName);
		this.metadata = metadata;
		this.workStats = workStats;
		this.appClassLoader = appClassLoader;
		
		acceptTime = new TimeStatisticHolder("AcceptTime", "millisecond",
				"the time spent waiting for accepting requested work");
		rejectTime = new TimeStatisticHolder("RejectTime", "millisecond",
				"the time interval from request issued to work rejected");
		startTime = new TimeStatisticHolder("StartTime", "millisecond",
				"the time spent waiting for starting requested work");
		completeTime = new TimeStatisticHolder("CompleteTime", "millisecond",
				"the time spent for completing requested work");
		useTime = new TimeStatisticHolder("UseTime", "millisecond", "the time spent using a worker");
		createCount = new CountStatisticHolder("CreateCount", "workers", "the number of created workers");
		shrinkCount = new CountStatisticHolder("ShrinkCount", "workers",
				"the number of shrinked workers by pooled timeout");
		acquireFailCount = new CountStatisticHolder("AcquireFailCount", "count",
				"the number of failure of acquirng worker");

		// The upper bound comes from metadata.getMaxSize() and the lower bound is 0L.
		freeThreads = new BoundedRangeStatisticHolder("FreeThreads", "workers", "the number of free workers in the pool",
				metadata.getMaxSize(), 0L);
		pooledThreads = new BoundedRangeStatisticHolder("PooledThreads", "workers", "the size of the worker pool", metadata.getMaxSize(), 0L);
		waitingThreadCount = new RangeStatisticHolder("WaitingThreadCount", "workers",
				"the number of threads waiting for a worker");

		// Both gauges start at zero because no worker exists until the pool is created.
		freeThreads.set(0L);
		pooledThreads.set(0L);
		
		workStats.setStatistic(acceptTime);
		workStats.setStatistic(rejectTime);
		workStats.setStatistic(startTime);
		workStats.setStatistic(completeTime);
		workStats.setStatistic(useTime);
		workStats.setStatistic(createCount);
		workStats.setStatistic(shrinkCount);
		workStats.setStatistic(acquireFailCount);
		workStats.setStatistic(waitingThreadCount);
		workStats.setStatistic(pooledThreads);
		workStats.setStatistic(freeThreads);
	}
	
	/**
	 * Double-checked creation: initiated is tested again under initLock, so a thread that lost the
	 * race returns without building a second pool. initiated is set before running, and both are
	 * set inside the lock.
	 */
	private void initWorkManagerPool() {
		synchronized (initLock) {
			if (initiated.get())
				return;
			
			managedThreadPool = ManagedThreadPoolFactory.createManagedThreadPool(workManagerName,
					metadata.getMinSize(), metadata.getMaxSize(), metadata.getKeepAliveTime(), metadata.getQueueSize(), true);

			initiated.set(true);
			running.set(true);
			logger.log(JeusMessage_JCA1._1851_LEVEL, JeusMessage_JCA1._1851, workManagerName);
		}
	}

	/**
	 * See {@link WorkManager#doWork(Work)}
	 */
	public void doWork(Work work) throws WorkException {
		// a start timeout of 0 waits until the work is started
		doWork(work, 0L, null, null);
	}

	/**
	 * See {@link WorkManager#doWork(Work, long, ExecutionContext, WorkListener)}
	 */
	public void doWork(Work work, long startTimeout, ExecutionContext executionCtx, WorkListener workListener)
			throws WorkException {
		// Creates the pool on the first call and throws WorkException if shutdown has already run.
		checkStatus();
		// Rejects the work before anything is scheduled when it carries its own TransactionContext
		// and the caller also passed an ExecutionContext.
		checkTransactionContextCollision(work, executionCtx);

		// The wrapper builds its own listener, and the same listener is handed to the pool so its
		// events reach this call.
		WorkWrapper workWrapper = new WorkWrapper(work, executionCtx, workListener);
		WorkListenerImpl listener = workWrapper.getWrappedWorkListener();

		WorkItem workControl;
		try {
			// Any Throwable from scheduling, including an Error, becomes a WorkRejectedException
			// with the original as its cause.
			workControl = managedThreadPool.schedule(workWrapper, listener);
		} catch (Throwable th) {
			WorkRejectedException exception = new WorkRejectedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2003), th);
			throw exception;
		}
		
		// A timeout of 0 waits with no limit; otherwise a work that has not started in time is
		// released and START_TIMED_OUT is thrown.
		listener.waitUntilStarted(startTimeout);
		
		try {
			// A pool-level WorkException from the result is rethrown as a WorkCompletedException
			// with the pool exception as its cause.
			workControl.getResult();
		} catch (jeus.server.work.WorkException e) {
			WorkCompletedException exception = new WorkCompletedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2004), e);
			throw exception;
		}

		// The latest event recorded by the listener is checked, and any connector WorkException it
		// carries is thrown to the caller.
		WorkEvent lastWorkEvent = listener.getLastWorkEvent();
		if(lastWorkEvent.getException()!=null) {
			throw lastWorkEvent.getException();
		}
	}

	/**
	 * Only works implementing WorkContextProvider are inspected. Any TransactionContext in their
	 * list counts as a collision as soon as executionCtx is non-null.
	 */
	private void checkTransactionContextCollision(Work work, ExecutionContext executionCtx) throws WorkRejectedException {
		if (work instanceof WorkContextProvider) {
			List<WorkContext> wcList = ((WorkContextProvider) work).getWorkContexts();
			for (WorkContext ctx : wcList) {
				if (ctx instanceof TransactionContext && executionCtx != null) {
					throw new WorkRejectedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2005));
				}
			}
		}
	}

	/**
	 * See {@link WorkManager#startWork(Work)}
	 */
	public long startWork(Work work) throws WorkException {
		// Timeout 0 means this call blocks until the work starts, with no limit.
		return startWork(work, 0L, null, null);
	}

	/**
	 * See {@link WorkManager#startWork(Work, long, ExecutionContext, WorkListener)}
	 */
	public long startWork(Work work, long startTimeout, ExecutionContext executionCtx, WorkListener workListener)
			throws WorkException {
		// Same admission steps as doWork, but the call returns once the work has started and does
		// not wait for it to complete.
		checkStatus();
		checkTransactionContextCollision(work, executionCtx);

		WorkWrapper workWrapper = new WorkWrapper(work, executionCtx, workListener);
		WorkListenerImpl listener = workWrapper.getWrappedWorkListener();

		try {
			managedThreadPool.schedule(workWrapper, listener);
		} catch (Throwable th) {
			WorkRejectedException exception = new WorkRejectedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2006), th);
			throw exception;
		}

		// The caller's thread stays blocked until workStarted counts down the latch, the timeout
		// expires, or the thread is interrupted.
		listener.waitUntilStarted(startTimeout);
		
		WorkEvent lastWorkEvent = listener.getLastWorkEvent();
		if(lastWorkEvent.getException()!=null) {
			throw lastWorkEvent.getException();
		}

		// Milliseconds between the accepted and started events, for example 1250 - 1000 = 250, or
		// UNKNOWN when the times cannot be compared.
		return listener.getElapsedTimeFromAcceptedUntilStarted();
	}

	/**
	 * See {@link WorkManager#scheduleWork(Work)}
	 */
	public void scheduleWork(Work work) throws WorkException {
		// Timeout 0 is passed through, but scheduleWork never waits for the start, so the value is
		// not used here.
		scheduleWork(work, 0L, null, null);
	}

	/**
	 * See {@link WorkManager#scheduleWork(Work, long, ExecutionContext, WorkListener)}
	 */
	public void scheduleWork(Work work, long startTimeout, ExecutionContext executionCtx, WorkListener workListener)
			throws WorkException {
		// Same rejection checks as doWork and startWork; the call returns as soon as the pool
		// accepts the wrapper.
		checkStatus();
		checkTransactionContextCollision(work, executionCtx);

		WorkWrapper workWrapper = new WorkWrapper(work, executionCtx, workListener);
		WorkListenerImpl listener = workWrapper.getWrappedWorkListener();

		try {
			managedThreadPool.schedule(workWrapper, listener);
		} catch (Throwable th) {
			WorkRejectedException exception = new WorkRejectedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2007), th);
			throw exception;
		}

		// Note that there's no listener.waitUntilStarted(startTimeout) unlike doWork() or startWork() methods.
	}

	/**
	 * Lazily initialises on the first submission; after shutdown, initiated stays true and running
	 * stays false, so every later call throws.
	 */
	private void checkStatus() throws WorkException {
		if (!initiated.get()) {
			initWorkManagerPool();
		}
		if (!running.get())
			throw new WorkException(workManagerName + ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2008));
	}

	/**
	 * @return the XATerminator of this work manager
	 */
	public XATerminator getXaResource() {
		// The TMXAResource created in the constructor is returned as the XATerminator; the same
		// instance is used to begin and end the transaction branches of inflowed work.
		return xaResource;
	}

	/**
	 * Does nothing if no work was ever submitted. running is cleared before the pool is destroyed,
	 * so submissions arriving meanwhile fail in checkStatus rather than reach a pool being torn
	 * down.
	 */
	public void shutdown() {
		if (!initiated.get())
			return;

		running.set(false);
		ManagedThreadPoolFactory.destroyJeusThreadPool(managedThreadPool, metadata.getShutdownTimeout());
		logger.log(JeusMessage_JCA1._1852_LEVEL, JeusMessage_JCA1._1852, workManagerName);
	}

	public String toString() {
		return workManagerName;
	}

	/**
	 * @return the workStats
	 */
	public JCAWorkManagerStatsHolder getWorkStats() {
		return workStats;
	}

	public String getName() {
		return workManagerName;
	}

	/**
	 * Indicates whether the workContextClass is supported in JEUS container
	 * 
	 * @param workContextClass work context class
	 * @param strict if false, returns always true
	 * @return true if supported, false otherwise
	 */
	public static boolean isWorkContextSupported(Class<? extends WorkContext> workContextClass, boolean strict) {
		// In non-strict mode every context class is accepted; in strict mode only
		// TransactionContext, SecurityContext and HintsContext classes pass, and subclasses do
		// not, because the check is an exact set lookup.
		if (strict) {
			return supportedWorkContexts.contains(workContextClass);
		} else
			return true;
	}

	/** This class wraps the connector work with more features like WorkContext evaluation. */
	private class WorkWrapper implements jeus.server.work.Work {

		/**
		 * The resource adapter's Work; its release is called only while run is executing it.
		 */
		private final Work actualWork;

		/**
		 * The work's toString followed by " by " and the manager name; it appears in log messages
		 * and in the start-timeout message.
		 */
		private final String name;

		/**
		 * Starts as the caller's ExecutionContext and is replaced by the work's TransactionContext
		 * if one is assigned; it supplies the Xid and the transaction timeout.
		 */
		private ExecutionContext executionContext;

		private TransactionContext txContext;

		private final List<WorkContext> workContextList;

		/**
		 * The security fields are filled only when the work supplies a SecurityContext; the
		 * subjects and the handler are rebuilt on each security setup.
		 */
		private SecurityContext securityContext = null;
		private Subject executionSubject;
		private Subject serviceSubject;
		private ConnectorSecurityInflowCallbackHandler securityInflowCallbackHandler;

		private HintsContext hintsContext;

		private WorkListenerImpl wrappedWorkListener;

		/**
		 * True only while actualWork.run is executing; release and waitUntilStarted decide from it
		 * whether the work can still be cancelled.
		 */
		private final AtomicBoolean started = new AtomicBoolean();

		/**
		 * Set by release when the work has not started; run checks it before setup, after security
		 * setup and after transaction setup.
		 */
		private final AtomicBoolean released = new AtomicBoolean();

		WorkWrapper(Work work, ExecutionContext executionCtx, WorkListener actualWorkListener) {
			this.name = work.toString() + " by " + workManagerName;
			this.actualWork = work;
			this.executionContext = executionCtx;

			// A Work that provides no contexts gets an empty list, so prepareWorkContextAssignment
			// assigns nothing.
			if (work instanceof WorkContextProvider) {
				workContextList = ((WorkContextProvider) work).getWorkContexts();
			} else {
				workContextList = new ArrayList<WorkContext>();
			}

			this.wrappedWorkListener = new WorkListenerImpl(this, actualWorkListener);
		}

		public String getName() {
			return name;
		}

		/**
		 * While the work is running, the call is forwarded to the Work itself. Otherwise only the
		 * flag is set, and run then returns at its next check or undoes whatever setup it has
		 * done.
		 */
		public void release() {
			if (started.get()) {
				actualWork.release();
			} else {
				released.set(true);
			}
		}

		/**
		 * Setup order is contexts, security, transaction, hints notification, then the run;
		 * teardown is the reverse. Each early exit undoes only the steps already done.
		 */
		public void run() {
			// already released
			if (released.get())
				return;

			// Throws on duplicate or unsupported contexts before any setup, so nothing needs
			// undoing.
			prepareWorkContextAssignment();

			setupSecurityContext();

			// A release that arrived during security setup undoes the security context only; no
			// transaction has begun yet.
			if ( released.get() ) {
				unsetupSecurityContext();
				return ;
			}

			String ctxInfoOnError = null;
			Xid xid = null;
			try {
				// A transaction failure must still pop the security context that was already
				// pushed.
				xid = setupTransactionContext(ctxInfoOnError);
			} catch (RuntimeException re) {
				unsetupSecurityContext();
				throw re;
			}
			// The hints listener is told of a completed setup only after the transaction branch
			// exists; if it throws, both security and transaction are undone.
			if ( hintsContext != null && hintsContext instanceof WorkContextLifecycleListener ) {
				try {
					((WorkContextLifecycleListener)hintsContext).contextSetupComplete();
				} catch ( RuntimeException re ) {
					unsetupSecurityContext();
					unsetupTransactionContext(xid);
					throw re;
				}
			}

			// Last cancellation point before the work runs.
			if ( released.get() ) {
				unsetupSecurityContext();
				unsetupTransactionContext(xid);
				return ;
			}

			// The worker's own loader is restored in the finally block, so pooled threads do not
			// keep the application loader.
			ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();

			Thread.currentThread().setContextClassLoader(appClassLoader);
			// From here on, release is forwarded to the actual Work instead of cancelling it.
			started.set(true);
			// The work's own frame: what it leaves open is a leak when it ends.
			ResourceLeakManager.preInvoke(true);
			try {
				actualWork.run();
			} catch (Throwable th) {
				Exception we = new WorkCompletedException(
						JeusMessageBundles.getMessage(JeusMessage_JCA1._1854, getName()), th);
				throw new WrappedWorkException(we);
			} finally {
				// Teardown runs in the reverse order of setup. Any exception
				// unsetupTransactionContext throws here is thrown in place of the work's own
				// exception.
				ResourceLeakManager.postInvoke();
				started.set(false);

				Thread.currentThread().setContextClassLoader(prevLoader);

				unsetupSecurityContext();

				unsetupTransactionContext(xid);
			}
		}

		/**
		 * Begins a branch only when the execution context carries a non-null Xid. It returns that
		 * Xid, or null, and null tells unsetupTransactionContext there is nothing to end.
		 */
		private Xid setupTransactionContext(String ctxInfoOnError) {
			Xid xid = null;
			if (executionContext != null && (xid = executionContext.getXid()) != null) {
				try {
					// The context description is built only when that log level is enabled;
					// whether it is null then selects one of the two pairs of log messages.
					if (logger.isLoggable(JeusMessage_JCA1._1855_LEVEL)) {
						if (txContext != null) {
							// Uses the TransactionContext's name and description when one was
							// assigned, and the ExecutionContext's toString otherwise.
							StringBuilder builder = new StringBuilder(20);
							builder.append("name=").append(txContext.getName());
							builder.append(",desc=").append(txContext.getDescription());
							ctxInfoOnError = builder.toString();
						} else {
							ctxInfoOnError = executionContext.toString();
						}
					}

					// associate XID to TMXAResource
					long timeout = executionContext.getTransactionTimeout();
					// A timeout of 0 or below, for example an ExecutionContext whose timeout was
					// never set, falls back to the resource's default transaction timeout.
					if (timeout <= 0)
						timeout = xaResource.getDefaultTransactionTimeout();
					xaResource.begin(xid, timeout);

					// The transaction listener learns of success only after begin has returned
					// without error.
					if (txContext != null && txContext instanceof WorkContextLifecycleListener) {
						((WorkContextLifecycleListener)txContext).contextSetupComplete();
					}
				} catch (Exception e) {
					if (ctxInfoOnError == null) {
						if (e instanceof XAException &&
								logger.isLoggable(JeusMessage_JCA1._1856_LEVEL)) {
							logger.log(JeusMessage_JCA1._1856_LEVEL, JeusMessage_JCA1._1856, getName(),
									XidToString.getXAErrorCode(((XAException) e).errorCode), e);
						} else {
							logger.log(JeusMessage_JCA1._1854_LEVEL, JeusMessage_JCA1._1854, getName(), e);
						}
					} else {
						if (e instanceof XAException &&
								logger.isLoggable(JeusMessage_JCA1._1857_LEVEL)) {
							logger.log(JeusMessage_JCA1._1857_LEVEL, JeusMessage_JCA1._1857, getName(),
									ctxInfoOnError, XidToString.getXAErrorCode(((XAException) e).errorCode), e);
						} else {
							logger.log(JeusMessage_JCA1._1855_LEVEL, JeusMessage_JCA1._1855, getName(),
									ctxInfoOnError, e);
						}
					}
					// XAER_DUPID becomes TX_CONCURRENT_WORK_DISALLOWED. Any other exception
					// becomes TX_RECREATE_FAILED. Both reach the pool wrapped in
					// WrappedWorkException.
					if (e instanceof XAException) {
						// XAER_DUPID is the XA code for an Xid that already exists, so the work is
						// rejected as concurrent work on the same transaction.
						if (XAException.XAER_DUPID == ((XAException) e).errorCode) {
							if (txContext != null && txContext instanceof WorkContextLifecycleListener) {
								((WorkContextLifecycleListener)txContext)
										.contextSetupFailed("4");
							}
							throwWrappedWorkCompletedException(
									XidToString.getXAErrorCode(((XAException) e).errorCode),
									WorkException.TX_CONCURRENT_WORK_DISALLOWED);
						} else {
							if (txContext != null && txContext instanceof WorkContextLifecycleListener) {
								((WorkContextLifecycleListener)txContext).contextSetupFailed("3");
							}
							throwWrappedWorkCompletedException(
									XidToString.getXAErrorCode(((XAException) e).errorCode),
									WorkException.TX_RECREATE_FAILED);
						}
					} else {
						if (txContext != null && txContext instanceof WorkContextLifecycleListener) {
							((WorkContextLifecycleListener)txContext).contextSetupFailed("3");
						}
						throwWrappedWorkCompletedException(
								e.getClass().getName() + ":" + e.getMessage(),
								WorkException.TX_RECREATE_FAILED);
					}
				}
			}
			
			return xid;
		}

		/**
		 * Ends the branch with TMSUCCESS. An XAException is logged and rethrown as a
		 * WorkCompletedException with error code INTERNAL, wrapped for the pool.
		 */
		private void unsetupTransactionContext(Xid xid) {
			if (xid != null) {

				try {
					xaResource.end(xid, XAResource.TMSUCCESS);
				} catch (XAException e) {
					logger.log(JeusMessage_JCA1._1854_LEVEL, JeusMessage_JCA1._1854, getName(), e);
					throwWrappedWorkCompletedException(
							XidToString.getXAErrorCode(e.errorCode), WorkException.INTERNAL);
				}

			}
		}
	
		/**
		 * Only runs when a SecurityContext was assigned. The subjects use insertion-ordered sets,
		 * so iterator().next() picks the first principal the resource adapter added. If there is
		 * none, the handler's caller principal is used. Every push here must be matched by the pop
		 * in unsetupSecurityContext.
		 */
		private void setupSecurityContext() {
			if (securityContext == null)
				return ;

			executionSubject = new Subject(false, new LinkedHashSet(), new LinkedHashSet(), new LinkedHashSet());
			serviceSubject = new Subject(false, new LinkedHashSet(), new LinkedHashSet(), new LinkedHashSet());
			securityInflowCallbackHandler = new ConnectorSecurityInflowCallbackHandler();

			securityContext.setupSecurityContext(securityInflowCallbackHandler, executionSubject, serviceSubject);

			Set<Principal> executionPrincipals = executionSubject.getPrincipals();
			executionSubject.getPrivateCredentials(PasswordCredential.class);
			serviceSubject.getPrincipals();
			serviceSubject.getPrivateCredentials(PasswordCredential.class);
		
			jeus.security.container.shared.SecurityContext secContext = J2EESecurityUtil.getSecurityContext();
			Principal principal;
			if (executionPrincipals.isEmpty()) {
				principal = securityInflowCallbackHandler.getCallerPrincipal();
			} else {
				principal = executionPrincipals.iterator().next();
			}
			
			logger.log(JeusMessage_JCA1._1986_LEVEL, JeusMessage_JCA1._1986, getName(), principal);
			// The chosen principal is stored under this key in the current container security
			// context before that context is pushed.
			secContext.put("jeus.security.caller.principal", principal);
			
			J2EESecurityUtil.pushSecurityContext(secContext);
		}

		/**
		 * Pops only under the same condition as setupSecurityContext pushes, so the push and the
		 * pop stay paired on every exit path.
		 */
		private void unsetupSecurityContext() {
			if (securityContext == null) {
				return;
			}

			J2EESecurityUtil.popSecurityContext();
		}
		
		/**
		 * At most one context of each supported type may be present; a second one of any type
		 * fails with TX_CONCURRENT_WORK_DISALLOWED. Any other WorkContext type fails with error
		 * code "1".
		 */
		private void prepareWorkContextAssignment() throws WrappedWorkException {
			for (WorkContext workContext : workContextList) {
				if (workContext instanceof TransactionContext) {
					if (txContext != null)
						throwWrappedWorkCompletedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2009),
								WorkException.TX_CONCURRENT_WORK_DISALLOWED);

					txContext = (TransactionContext) workContext;
					// TransactionContext extends ExecutionContext, so the work's own context
					// replaces the caller's. The collision check at submission already ensured the
					// caller passed none.
					executionContext = (ExecutionContext) workContext;
				} else if (workContext instanceof SecurityContext) {
					if (securityContext != null) {
						throwWrappedWorkCompletedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2010),
								WorkException.TX_CONCURRENT_WORK_DISALLOWED);
					}
					securityContext = (SecurityContext) workContext;
				} else if (workContext instanceof HintsContext) {
					if (hintsContext != null)
						throwWrappedWorkCompletedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2011),
								WorkException.TX_CONCURRENT_WORK_DISALLOWED);

					hintsContext = (HintsContext) workContext;
					// The hint is validated as soon as it is assigned, before any setup begins.
					checkIfHintValueValidness();
				} else {
					throwWrappedWorkCompletedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2012),
							"1");
				}
			}
		}

		/**
		 * Boolean.valueOf accepts any String, so this fails only when the hint value is not a
		 * String; for example, Boolean.TRUE stored as the value fails the cast and throws with
		 * error code "1".
		 */
		private void checkIfHintValueValidness() {
			// It is only possible to check the validity of 'javax.resource.LongRunning' hint.
			Map<String, Serializable> hints = hintsContext.getHints();
			// Hint value shall only be java.lang.String object type.
			Serializable longRunHint = hints.get(STANDARD_HINT_LONG_RUNNING);

			if (longRunHint != null) {
				try {
					Boolean.valueOf((String) longRunHint);
				} catch (Exception e) {
					throwWrappedWorkCompletedException(
							JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_JCA1._1853),
							"1");
				}
			}
		}

		/**
		 * WrappedWorkException is thrown from methods that declare no checked exceptions, so it
		 * propagates unchecked to the pool, with the connector exception inside it.
		 */
		private void throwWrappedWorkCompletedException(String msg, String errorCode) {
			Exception we = new WorkCompletedException(msg, errorCode);
			throw new WrappedWorkException(we);
		}

		public WorkListenerImpl getWrappedWorkListener() {
			return wrappedWorkListener;
		}

		public Work getActualWork() {
			return actualWork;
		}
		
		/**
		 * Read by waitUntilStarted to avoid cancelling a work that has already begun running.
		 */
		public boolean isStarted() {
			return started.get();
		}
	}

	/** Represents work listeners. */
	private class WorkListenerImpl implements jeus.server.work.WorkListener {

		private final WorkWrapper wrappedWork;

		private final WorkListener actualWorkListener;

		/**
		 * Count of one, opened only by workStarted; doWork and startWork block on it.
		 */
		private final CountDownLatch workStarted = new CountDownLatch(1);
		
		/**
		 * Written on pool threads and read by the submitting thread after it waits, which is why
		 * it is atomic.
		 */
		private final AtomicReference<WorkEvent> lastWorkEvent = new AtomicReference<WorkEvent>();
		
		/**
		 * Wall-clock milliseconds; 0 means the accepted event has not been recorded.
		 */
		private long workAcceptedTime;
		private long workStartedTime;
		
		WorkListenerImpl(WorkWrapper wrappedWork, WorkListener workListener) {
			this.wrappedWork = wrappedWork;
			this.actualWorkListener = workListener;
		}

		/**
		 * With timeout 0 this waits indefinitely. After a timed-out or interrupted wait, the work
		 * is released and rejected only if it has not started; a work that has started is left to
		 * run, and the call returns normally.
		 */
		void waitUntilStarted(long startTimeout) throws WorkException {
			try {
				if (startTimeout == 0L) {
					workStarted.await();
				} else if (!workStarted.await(startTimeout, TimeUnit.MILLISECONDS) && !wrappedWork.isStarted()) {
					wrappedWork.release();

					WorkRejectedException exception = new WorkRejectedException(
							wrappedWork.getName() + " did not start within " + startTimeout + " ms",
							WorkException.START_TIMED_OUT);
					throw exception;
				}

			} catch (InterruptedException e) {
				if (!wrappedWork.isStarted()) {
					wrappedWork.release();
					WorkRejectedException exception = new WorkRejectedException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA1._2013));
					throw exception;
				}
			}
		}
		
		WorkEvent getLastWorkEvent() {
			return lastWorkEvent.get();
		}
		
		/**
		 * For example, accepted at 1000 and started at 1250 gives 250. No accepted time, or a
		 * start time earlier than the accepted time (a clock step backwards), gives UNKNOWN.
		 */
		long getElapsedTimeFromAcceptedUntilStarted() {
			if (workAcceptedTime==0) {
				return UNKNOWN;
			} else if (workStartedTime>=workAcceptedTime) {
				return workStartedTime - workAcceptedTime;
			} else {
				return UNKNOWN;
			}
		}

		public void workAccepted(jeus.server.work.WorkEvent workEvent) {
			// convert jeus.server.work.WorkEvent to javax.resource.spi.work.WorkEvent.
			workAcceptedTime = System.currentTimeMillis();
			// The time is taken before the event is built, and the event is stored before the
			// adapter's listener is called.
			WorkEvent ourEvent = makeConnectorWorkEvent(workEvent, WorkEvent.WORK_ACCEPTED);
			lastWorkEvent.set(ourEvent);
			if (actualWorkListener != null)
				actualWorkListener.workAccepted(ourEvent);
		}

		public void workStarted(jeus.server.work.WorkEvent workEvent) {
			// convert jeus.server.work.WorkEvent to javax.resource.spi.work.WorkEvent.
			workStartedTime = System.currentTimeMillis();
			WorkEvent ourEvent = makeConnectorWorkEvent(workEvent, WorkEvent.WORK_STARTED);
			lastWorkEvent.set(ourEvent);
			if (actualWorkListener != null)
				actualWorkListener.workStarted(ourEvent);
			
			// The latch opens only after the adapter's listener has handled workStarted, so a
			// blocked startWork or doWork resumes after that callback.
			workStarted.countDown();
		}

		public void workCompleted(jeus.server.work.WorkEvent workEvent) {
			// convert jeus.server.work.WorkEvent to javax.resource.spi.work.WorkEvent.
			WorkEvent ourEvent = makeConnectorWorkEvent(workEvent, WorkEvent.WORK_COMPLETED);
			lastWorkEvent.set(ourEvent);
			if (actualWorkListener != null)
				actualWorkListener.workCompleted(ourEvent);
		}

		public void workRejected(jeus.server.work.WorkEvent workEvent) {
			// convert jeus.server.work.WorkEvent to javax.resource.spi.work.WorkEvent.
			WorkEvent ourEvent = makeConnectorWorkEvent(workEvent, WorkEvent.WORK_REJECTED);
			lastWorkEvent.set(ourEvent);
			if (actualWorkListener != null)
				actualWorkListener.workRejected(ourEvent);
		}

		/**
		 * The cause of the pool exception is reused when it is already a connector WorkException;
		 * otherwise it is wrapped to fit the event, for example a rejected event gets a
		 * WorkRejectedException. The event reports the original Work, not the wrapper.
		 */
		private WorkEvent makeConnectorWorkEvent(jeus.server.work.WorkEvent e, int eventValue) {
			jeus.server.work.WorkException ourWorkEx = e.getException();
			Throwable exc = null;
			if (ourWorkEx != null)
				exc = ourWorkEx.getCause();

			WorkException workException = null;
			if (exc != null) {
				if (exc instanceof WorkException)
					workException = (WorkException) exc;
				else {
					switch (eventValue) {
						case WorkEvent.WORK_REJECTED : {
							workException = new WorkRejectedException(exc);
							break;
						}
						case WorkEvent.WORK_COMPLETED : {
							workException = new WorkCompletedException(exc);
							break;
						}
						default : {
							workException = new WorkException(exc);
							break;
						}
					}
				}
			}
			// The event source is this listener, and the exception is null when the pool event
			// carried none.
			return new WorkEvent(this, eventValue, wrappedWork.getActualWork(), workException);
		}
	}
}
