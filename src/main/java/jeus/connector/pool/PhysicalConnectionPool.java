/*
 * Pools physical connections, keeping idle ones in one blocking queue per group key and tracking
 * every count through the shared statistics object. Callers borrow through getPhysicalConnection
 * or getRawPhysicalConnection. These reuse a connection already shared in the current transaction,
 * poll the group's queue, create a counted connection below the maximum, steal from another queue,
 * or wait on the full-pool condition and then fall back to a disposable connection. Borrowed
 * connections come back through connectionClosed or connectionErrorOccurred, which requeue or
 * destroy them by disposability, use count and generation. A daemon thread grows queues on
 * request, a scheduled task moves the pool toward its minimum, and initialize must run first
 * because it sets the working flag that borrowing checks.
 */
package jeus.connector.pool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.resource.ResourceException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import jeus.jdbc.connectionpool.WaitTimeoutException;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.IntegerBoundedRangeStatisticHolder;
import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.StatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.transaction.TMCommonService;
import jeus.transaction.ThreadContexts;
import jeus.transaction.TransactionImpl;
import jeus.transaction.TransactionLocal;
import jeus.transaction.TxHelper;
import jeus.util.CopyOnWriteMap;
import jeus.util.ErrorMsgManager;
import jeus.util.LeftTime;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_ConnectionPool;
import jeus.util.message.JeusMessage_JCA0;
import jeus.util.properties.JeusServerProperties;

/**
 * Subclasses supply creation of the minimum connections, idle validation, handle preparation and
 * the wait-timeout exception; everything else about queueing, counting and teardown lives here.
 */
public abstract class PhysicalConnectionPool {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool");
	private static final boolean DEBUG_CONNECTION_COUNTS = false;
	/**
	 * Shared scheduler that runs the periodic resize task and, when one is set, the periodic
	 * validator.
	 */
	protected static final ScheduledExecutor systemScheduler = ScheduledExecutor.getInstance();
	/**
	 * Looked up once per class load; every transaction check here asks it for the calling thread's
	 * transaction.
	 */
	private static final TransactionManager txManager = TxHelper.getTransactionManager();

	/**
	 * Serializes creation of the minimum connections only; ordinary creation does not take it and
	 * relies on the bounded counter in poolStats instead.
	 */
	private final ReentrantLock createLock = new ReentrantLock(false); // non-fair
	// drainPoolLock != createLock :: deadlock with resizePool and CreatePhysicalConnection
	private final ReentrantLock drainPoolLock = new ReentrantLock(false); // non-fair

	protected PhysicalConnectionFactory phyConnectionFactory;

	private ConnectionPoolInfo poolInfo;
	protected ConnectionPoolStatistics poolStats;
	/**
	 * Gate read by checkWorkingNow; set only at the very end of a successful initialize and
	 * cleared by disable, so a half-initialized pool refuses borrowers.
	 */
	private volatile boolean isWorking;
	/**
	 * True once the subclass reports the minimum connections created; refreshPool resets it so the
	 * minimum is rebuilt under the new sizes.
	 */
	private volatile boolean initialized;
	/**
	 * Flips to true exactly once in destroy; afterwards returned connections are destroyed instead
	 * of queued, full-pool waiters throw, and the grow thread exits.
	 */
	private final AtomicBoolean destroyed = new AtomicBoolean(false);
	/**
	 * Monitoring entries; the set is synchronized per call, so every iteration or size-then-copy
	 * below holds its monitor explicitly.
	 */
	private final Set<PhysicalConnectionInfo> phyConnInfoSet = Collections.synchronizedSet(new HashSet<PhysicalConnectionInfo>());
	
	/**
	 * One idle queue per group key, created lazily by getConnectionQueueByGroupInfo; no code here
	 * removes an entry, so a queue outlives its last connection.
	 */
	private final CopyOnWriteMap<PhysicalConnectionGroupInfo, PhysicalConnectionQueue> idleConnectionRepository = new CopyOnWriteMap<PhysicalConnectionGroupInfo, PhysicalConnectionQueue>();
	
	/**
	 * Per-transaction map from group key to the connection shared in that transaction; created
	 * only for local-transaction or JTA pools, and every access below is behind the same checks.
	 */
	private TransactionLocal<Map> matchingInfoToSharedConnMap;
	protected final PoolPeriodTask poolPeriodTask = new PoolPeriodTask();
	/**
	 * Keeps resizePool from running twice at once; a second caller returns immediately instead of
	 * waiting.
	 */
	private final AtomicBoolean onResize = new AtomicBoolean(false);

	/**
	 * Resizer selection from a system property: unset means no resizer, "default" in any case
	 * picks the default resizer, anything else is a class name loaded through the root class
	 * loader.
	 */
	private static final String resizerQFCN = System.getProperty("jeus.connectionpool.resizer");

	private ConnectionPoolResizer poolResizer;
	
	
	protected ScheduleTask periodicConnectionValidator;
	
	/**
	 * Group keys whose queues should be grown; filled by borrowers that had to create a
	 * connection, drained by QueueGrowHandler, and cleared by resize, refresh, purge and destroy.
	 */
	private LinkedBlockingQueue<PhysicalConnectionGroupInfo> queueGrowRequestQueue = new LinkedBlockingQueue<PhysicalConnectionGroupInfo>();

	/**
	 * Also the stop signal: destroy sets it to null before interrupting the thread, and the
	 * handler loop exits when it sees null.
	 */
	private volatile Thread queueGrowThread;
	private AtomicInteger activeCount = new AtomicInteger(); 

	/**
	 * A requesting queue with fewer idle connections than this gets each pre-created connection
	 * itself instead of the poorest queue in the pool.
	 */
	private static final int MINIMUM_QUEUE_BIAS = 5;

	protected PhysicalConnectionPool() {

	}

	protected PhysicalConnectionPool(ConnectionPoolInfo poolInfo,
			PhysicalConnectionFactory physicalConnectionFactory, ConnectionPoolStatistics poolStats) {
		this.poolInfo = poolInfo;
		this.phyConnectionFactory = physicalConnectionFactory;
		this.poolStats = poolStats;
	}

	protected void setPeriodicConnectionValidator(ScheduleTask periodicConnectionValidator) {
		this.periodicConnectionValidator = periodicConnectionValidator;
	}

	/**
	 * Order matters: the generation bump makes connections from any earlier run stale, the minimum
	 * is created before tasks are scheduled, and isWorking is set last. Any failure cancels the
	 * scheduled tasks and surfaces as ConnectionPoolException with isWorking still false.
	 */
	public void initialize() throws ConnectionPoolException {
		assert poolInfo != null;
		long resizingPeriod;
		long connValidationPeriod;

		// increment generation
		getPoolInfo().incrementGeneration();

		try {
			// Without transaction support there is nothing to share per transaction, so the map
			// stays null and the enlist and lookup methods skip it.
			if(getPoolInfo().isLocalTxSupported() || getPoolInfo().isJtaSupported()) {
				matchingInfoToSharedConnMap = new PhysicalConnectionPoolTransactionLocal<Map>();
			}

			initializeMinPhysicalConnections();

			if (resizerQFCN != null) {
				// A resizer that fails to load or initialize is only logged; the pool still
				// starts, and resizePool consults poolResizer only when it is non-null.
				try {
					if (resizerQFCN.equalsIgnoreCase("default")) {
						poolResizer = new DefaultConnectionPoolResizer(this);
					} else {
						Class cl = RootClassLoaderHelper.loader.loadClass(resizerQFCN);
						poolResizer = (ConnectionPoolResizer) cl.newInstance();
						// The class is built with its no-argument constructor, so a subclass of
						// the default resizer is handed this pool afterwards through
						// setConnectionQueue.
						if (poolResizer instanceof DefaultConnectionPoolResizer) {
							((DefaultConnectionPoolResizer) poolResizer).setConnectionQueue(this);
						}
					}
					poolResizer.initialize(getPoolInfo().getConnectionPoolId());
				} catch (Exception e) {
					logger.log(JeusMessage_ConnectionPool._8_LEVEL, JeusMessage_ConnectionPool._8, e.getMessage());
				}
			}

			resizingPeriod = getPoolInfo().getPoolPeriod();
			// A non-positive period means resizePool never runs on a schedule.
			if (resizingPeriod > 0) {
				systemScheduler.scheduleWithFixedDelay(poolPeriodTask, resizingPeriod, resizingPeriod);
			}

			connValidationPeriod = getPoolInfo().getConnectionValidationPeriod();
			// The validator must be set through setPeriodicConnectionValidator before this call to
			// be scheduled at all.
			if (periodicConnectionValidator != null && connValidationPeriod > 0) {
				systemScheduler.scheduleWithFixedDelay(periodicConnectionValidator, connValidationPeriod,
						connValidationPeriod);
			}

			// Named after the JNDI export name and marked daemon so it never keeps the JVM alive;
			// it blocks on the request queue until work arrives.
			queueGrowThread = new Thread(new QueueGrowHandler(), getPoolInfo().getJndiExportName() + "-queueResizer");
			queueGrowThread.setDaemon(true);
			queueGrowThread.start();
			
			isWorking = true;
		} catch (Throwable th) {
			// Only the scheduled tasks are undone here; connections already created by the minimum
			// step stay counted.
			poolPeriodTask.cancel();
			if (periodicConnectionValidator != null) {
				periodicConnectionValidator.cancel();
			}
			throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1001,
					getPoolInfo().getConnectionPoolId()), th);
		}
	}
	
	/**
	 * Double-checked on the volatile flag so the common case takes no lock. lockInterruptibly lets
	 * a blocked caller be interrupted. If the subclass returns false, the flag stays false and the
	 * next caller retries.
	 */
	public void initializeMinPhysicalConnections() throws SQLException, ResourceException, InterruptedException {
		if (initialized) {
			return;
		} else {
			createLock.lockInterruptibly();
			try {
				if (!initialized) {
					initialized = initializeMinPhysicalConnectionsInternally(null);
				}
			} finally {
				createLock.unlock();
			}
		}
	}

	/**
	 * Receives null from initializeMinPhysicalConnections and the requested group from
	 * waitAndGetPhysicalConnection; returns whether the minimum is now in place.
	 */
	protected abstract boolean initializeMinPhysicalConnectionsInternally(PhysicalConnectionGroupInfo physicalConnectionGroupInfo)
			throws SQLException, ResourceException;

	/**
	 * Validate each physical connection.
	 */
	public void validateIdlePhysicalConnections() throws SQLException, ResourceException, InterruptedException {
		// Each queue is cycled at most once, bounded by its size snapshot. Every connection is
		// polled, validated, and either requeued at the tail or destroyed. Because requeued
		// connections return to the same queue, the first one polled marks where the cycle wraps.
		checkWorkingNow();
		for (PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
			int queueCount = queue.size();
			PhysicalConnection firstPhyConn = null;
			
			
			for (int i = 0; i < queueCount; i++) {
				PhysicalConnection phyConn = null;
				// pollConnection lowers the idle count and putPhysicalConnectionBack raises it
				// again, so a validated connection leaves the count unchanged.
				phyConn = pollConnection(queue);

				// in case empty queue
				if (phyConn == null) {
					continue;
				}

				if (firstPhyConn == null) {
					firstPhyConn = phyConn;
				} else if (firstPhyConn == phyConn) {
					putPhysicalConnectionBack(phyConn);
					break;
				}
				
				try {
					validateIdlePhysicalConnection(phyConn);
				} catch (Exception e) {
					logger.log(JeusMessage_ConnectionPool._9_LEVEL, JeusMessage_ConnectionPool._9, phyConn, e);
					// A failed connection is destroyed and not requeued, so its idle count stays
					// lowered and its pool size is released in destroyPhysicalConnection.
					connectionErrorOccurred(phyConn);
					continue;
				}
				
				putPhysicalConnectionBack(phyConn);
			}

			//TODO :: add group name to the message
			logger.log(JeusMessage_ConnectionPool._12_LEVEL, JeusMessage_ConnectionPool._12,
					getPoolInfo().getConnectionPoolId());
		}//end for
	}

	/**
	 * Skips work when validation is off, and throttles by the non-validation interval. With a
	 * 10000 ms interval and a last valid time of 100000, a check at 105000 returns early (5000 <
	 * 10000), while one at 112000 stamps 112000 and validates. With an interval of 0 or less,
	 * every call validates and the timestamp is left alone.
	 */
	protected void validateIdlePhysicalConnection(PhysicalConnection phyConn) throws SQLException, ResourceException {
		// need to validate?
		if (!getPoolInfo().needConnectionValidation()) {
			return;
		}

		long interval = getPoolInfo().getNonValidationInterval();
		if (interval > 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - phyConn.getLastValidTime() < interval) {
				if(logger.isLoggable(JeusMessage_ConnectionPool._20_LEVEL)) {
					logger.log(JeusMessage_ConnectionPool._20_LEVEL, JeusMessage_ConnectionPool._20, phyConn);
				}
				return;
			}

			// update validating time
			phyConn.setLastValidTime(currentTime);
		}

		// do validate here
		validateIdlePhysicalConnectionInternal(phyConn);
	}

	protected abstract void validateIdlePhysicalConnectionInternal(PhysicalConnection phyConn)
			throws SQLException, ResourceException;


	// raw = non handle, handle should be more closer to JDBC things
	protected final PhysicalConnection getRawPhysicalConnection(PhysicalConnectionGroupInfo physicalConnectionGroupInfo)
			throws SQLException, ResourceException {
		// Raw borrowing skips the transaction checks, sharing and enlistment. Any failure after a
		// connection is obtained destroys it directly, without the cleanup that
		// connectionErrorOccurred performs. The waiting-thread count is raised before waiting and
		// always lowered in finally.
		checkWorkingNow();

		PhysicalConnection phyConn = null;
		poolStats.incrementWaitingThreadCount();
		try {
			// TODO :: waiting time... but not for dba
			phyConn = waitAndGetPhysicalConnection(physicalConnectionGroupInfo, /*returnNullIfEmpty*/false);

			// prepare and get handle
			if (phyConn != null) {
				// Only a non-null connection is prepared; waitAndGetPhysicalConnection with
				// returnNullIfEmpty false normally returns one or throws.
				phyConn = preparePhysicalConnectionAndHandle(phyConn, /*shareable*/false, /*rawConnection*/true);
			}
			return phyConn;
		} catch (SQLException e) {
			if (phyConn != null) {
				destroyPhysicalConnection(phyConn);
			}
			throw e;
		} catch (ResourceException e) {
			if (phyConn != null) {
				destroyPhysicalConnection(phyConn);
			}
			throw e;
		} catch (RuntimeException e) {
			if (phyConn != null) {
				destroyPhysicalConnection(phyConn);
			}
			throw e;
		} catch (InterruptedException e) {
			if (phyConn != null) {
				destroyPhysicalConnection(phyConn);
			}
			// Wrapping the interruption in ResourceException would hide it, so the interrupt flag
			// is restored for the caller.
			Thread.currentThread().interrupt();
			throw new ResourceException(e);
		} catch (Throwable th) {
			if (phyConn != null) {
				destroyPhysicalConnection(phyConn);
			}
			throw new ResourceException(th);
		} finally {
			poolStats.decrementWaitingThreadCount();
		}
	}

	/**
	 * shareable allows reuse of a connection already shared in the transaction. returnNullIfEmpty
	 * returns null when no group has idle connections. getDisposableOnly skips the queues and
	 * creates an uncounted disposable connection. Failures after a connection is obtained go
	 * through connectionErrorOccurred, which also cleans up non-raw connections.
	 */
	public final PhysicalConnection getPhysicalConnection(PhysicalConnectionGroupInfo physicalConnectionGroupInfo,
			boolean shareable, boolean returnNullIfEmpty, boolean getDisposableOnly) throws SQLException,
			ResourceException {
		checkWorkingNow();
		// Refuses to hand out connections inside a transaction that has already timed out.
		checkTransactionTimeout();

		try {
			// in case of Tx exists and local Tx && shareable == false
			if (txManager.getTransaction() != null && getPoolInfo().isLocalTxSupported() && !shareable) {
				// A local-transaction pool joins a transaction only through a shared connection,
				// as enlistLocalTxResourceToTxManager shows, so a non-shareable request inside a
				// transaction is rejected.
				throw new ResourceException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1508));
			}
		} catch (SystemException e) {
			throw new ResourceException(e);
		}

		PhysicalConnection phyConn = null;

		long startTime = 0;
		// startTime stays 0 on the disposable-only path, and the finally block skips the wait-time
		// statistic for the same flag, so no bogus interval is recorded.
		if (!getDisposableOnly)
			startTime = System.currentTimeMillis();

		poolStats.incrementWaitingThreadCount();
		try {
			// [1] check if the physical connection is already shared. This
			// should only succeed if a transaction context exists
			if (shareable) {
				// A connection already shared in the transaction is returned as is, without being
				// prepared or enlisted again.
				phyConn = getAlreadySharedConnection(physicalConnectionGroupInfo);
			}

			// [2] if we still haven't found a physical connection, get one from
			// the pool
			if (phyConn == null) {
				if (getDisposableOnly) {
					// Bypasses the queues, the wait and the maximum size; the connection is
					// counted only as disposable.
					phyConn = createPhysicalConnection(physicalConnectionGroupInfo, /*isDisposable*/true);
				} else {
					// Passing startTime as the tick lets the queue's last-access stamp share the
					// timestamp used for the wait statistic.
					phyConn = waitAndGetPhysicalConnection(physicalConnectionGroupInfo, returnNullIfEmpty, startTime);
				}

				// prepare and get handle
				if (phyConn != null) {
					// Preparation comes before local enlistment; if either throws, the connection
					// reaches the catch blocks and is destroyed.
					phyConn = preparePhysicalConnectionAndHandle(phyConn, shareable, /*rawConnection*/false);

					// local transaction
					enlistLocalTxResourceToTxManager(phyConn);
				}
			}
			return phyConn;
		} catch (SQLException e) {
			if (phyConn != null) {
				connectionErrorOccurred(phyConn);
			}
			throw e;
		} catch (ResourceException e) {
			if (phyConn != null) {
				connectionErrorOccurred(phyConn);
			}
			throw e;
		} catch (RuntimeException e) {
			if (phyConn != null) {
				connectionErrorOccurred(phyConn);
			}
			throw e;
		} catch (Throwable th) {
			if (phyConn != null) {
				connectionErrorOccurred(phyConn);
			}
			throw new ResourceException(th);
		} finally {
			// The recorded wait covers everything up to here, including creation, preparation and
			// enlistment, not only time spent blocked.
			if (!getDisposableOnly)
				poolStats.addToWaitTimeStat(System.currentTimeMillis() - startTime);
			poolStats.decrementWaitingThreadCount();
		}
	}

	/**
	 * Non-blocking grab from the first non-empty queue, ignoring group keys; any exception becomes
	 * null and no statistics besides the idle count change.
	 */
	protected PhysicalConnection getPhysicalConnectionDirectly() {
		try {
			if (isEmpty()) {
				return null;
			}
			return removeConnectionFromAnyAvailableQueue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Two threads may both build a queue for a new key; putIfAbsent keeps the first, and the
	 * second lookup makes every caller use that winner. The group key therefore needs consistent
	 * equals and hashCode.
	 */
	private PhysicalConnectionQueue getConnectionQueueByGroupInfo(PhysicalConnectionGroupInfo physicalConnectionGroupInfo, boolean createIfAbsent) {
		PhysicalConnectionQueue physicalConnectionQueue = idleConnectionRepository.get(physicalConnectionGroupInfo);
		// if first, add new connection queue
		if (physicalConnectionQueue == null && createIfAbsent) {
			physicalConnectionQueue = new PhysicalConnectionQueue(physicalConnectionGroupInfo);
			idleConnectionRepository.putIfAbsent(physicalConnectionGroupInfo, physicalConnectionQueue);
			physicalConnectionQueue = idleConnectionRepository.get(physicalConnectionGroupInfo);
		}
		return physicalConnectionQueue;
	}

	/**
	 * A tick of 0 makes the queue stamp its access with the current time.
	 */
	protected PhysicalConnection waitAndGetPhysicalConnection(PhysicalConnectionGroupInfo physicalConnectionGroupInfo, boolean returnNullIfEmpty) throws Exception {
		return waitAndGetPhysicalConnection(physicalConnectionGroupInfo, returnNullIfEmpty, 0L);
	}

	// N.B. Not evenly fair
	protected PhysicalConnection waitAndGetPhysicalConnection(PhysicalConnectionGroupInfo physicalConnectionGroupInfo, 
			boolean returnNullIfEmpty, long timeTick) throws Exception {
		// Each round tries, in order: the group's own queue; null if requested and no idle
		// connection exists anywhere; waiting when the pool is full; bounded creation while below
		// the maximum; stealing when at the maximum with idle connections elsewhere. A disposable
		// connection is created only when waiting is off or the wait time has already run out.
		PhysicalConnection phyConn = null;
		boolean isDisposable = false;
		boolean waiting = getPoolInfo().shouldWaitForConnection();
		// A timeout of 0 is treated as no limit: the remaining time is then always 0, and the
		// inner wait loop repeats until capacity frees or the pool is destroyed.
		long originalWaitTime = getPoolInfo().getWaitTimeoutInMillis();
		LeftTime waitLeftTime = new LeftTime(originalWaitTime);

		// initialize pool
		if (!initialized) {
			createLock.lockInterruptibly();
			try {
				initialized = initializeMinPhysicalConnectionsInternally(physicalConnectionGroupInfo);
			} finally {
				createLock.unlock();
			}
		}
				
		PhysicalConnectionQueue physicalConnectionQueue = getConnectionQueueByGroupInfo(physicalConnectionGroupInfo, true);
		// Records the access time and use count that selectPoorQueue and selectRichQueue use to
		// break ties between equally sized queues.
		physicalConnectionQueue.used(timeTick);

		boolean growRequested = false;
		
		// Labelled so the inner wait loop can restart the whole acquisition with continue outer
		// once the pool stops being full.
		outer:
		while(!isDisposable/* use = 0 does not mean disposable*/ && phyConn == null) {
			// TODO :: consider fair policy to steal
			phyConn = pollConnection(physicalConnectionQueue);

			if (phyConn != null) {
				assert !phyConn.isDisposable();
				break;
			}

			// isEmpty looks at the idle count across all groups, so null is returned only when no
			// queue anywhere holds an idle connection.
			if(returnNullIfEmpty && isEmpty()) {
				return null;
			}

			// TODO :: consider fair policy to wait
			if (poolStats.isPoolFull()) {
				// wait timeout already expired?
				long remainingWaitTime = originalWaitTime == 0 ? 0 : waitLeftTime.check();

				// With a positive time left, even acquiring the full-pool lock is bounded by it
				// and failure means timeout. In every other case, including the unlimited timeout,
				// the lock is taken without a bound but stays interruptible.
				if (waiting && remainingWaitTime > 0) {
					if(!poolStats.tryLockFullPoolLock(remainingWaitTime, TimeUnit.MILLISECONDS)) {
						throwWaitTimeoutException();
					}
				} else {
					poolStats.lockInterruptiblyFullPoolLock(); // interruptible
				}

				try {
					// Refreshed because taking the lock may have used part of the remaining time.
					remainingWaitTime = originalWaitTime == 0 ? 0 : waitLeftTime.check();
					// With a 5000 ms timeout and 3000 ms left, each round awaits up to the time
					// left, then rechecks destruction and fullness and refreshes the remaining
					// time. The loop ends only when no time is left, unless the timeout is
					// unlimited.
					if (waiting && remainingWaitTime >= 0) {
						do {
							poolStats.awaitFullPoolCondition(remainingWaitTime, TimeUnit.MILLISECONDS);
							
							if (destroyed.get()) {
								logger.log(JeusMessage_ConnectionPool._10_LEVEL,
										JeusMessageBundles.getMessage(JeusMessage_ConnectionPool._10,
										getPoolInfo().getConnectionPoolId()));
								throw new ResourceException(JeusMessageBundles.getMessage(JeusMessage_ConnectionPool._10,
										getPoolInfo().getConnectionPoolId()));
							}
							
							// Leaving through continue outer still runs the finally below, so the
							// full-pool lock is released before retrying.
							if(!poolStats.isPoolFull()) {
								// retry from the top
								continue outer;
							}
							
							remainingWaitTime = waitLeftTime.check();
						} while(originalWaitTime == 0 || remainingWaitTime > 0);
						
						// Still full after the wait, so the subclass throws its timeout exception;
						// the return only hands back whatever that method returns if it does not
						// throw.
						if(poolStats.isPoolFull()) {
							return throwWaitTimeoutException();
						}
					} else {
						// Waiting is off, or the time already ran out: the loop ends and a
						// disposable connection is created below, outside the counted pool size.
						isDisposable = true;
						// break outer loop
					}
				} finally {
					// Runs on every exit from the wait, whether by retry, timeout, destruction or
					// interruption, so the lock is never left held.
					poolStats.unlockFullPoolLock();
				}
			} else {
				// count w/ sequential consistency
				// :: we prefer to decrement numOfCurrent instead of polling instance from 1-size Synchronous Queue
				// scalability supported
				int currentSize = poolStats.getCurrentPoolSize();
				int maxSize = getPoolInfo().getMaxPoolSize();
				// The size read may be stale, but bounded creation reserves a slot atomically and
				// returns null if another thread filled the pool first, letting the loop retry. At
				// the maximum, a connection is stolen only when some queue still holds an idle
				// one; otherwise the next round finds the pool full and waits.
				if (currentSize < maxSize) {
					// we do create physical connection require no global lock
					phyConn = createPhysicalConnection(physicalConnectionGroupInfo, false, true);

					assert phyConn == null || !phyConn.isDisposable();

					// At most one grow request per call, even if the loop repeats; the background
					// thread then pre-creates extra connections for this group.
					if(!growRequested) {
						requestToGrowQueue(physicalConnectionGroupInfo);
						growRequested = true;
					}
				}
				// stealing guard
				else if(!isEmpty()){
					// :: we prefer to steal from a idle queue instead of create disposable connection
					phyConn = stealConnectionFromAvailableQueue(physicalConnectionGroupInfo);
					assert phyConn == null || !phyConn.isDisposable();
				}
			}
			
			// leave the loop to create a disposable connection
			if (isDisposable) {
				break;
			}
		}
		
		// Created outside the queues; it is destroyed rather than requeued when closed.
		if (isDisposable) {
			// create disposable
			phyConn = createPhysicalConnection(physicalConnectionGroupInfo, /*isDisposable*/true);
			assert phyConn == null || phyConn.isDisposable();
		}

		// Invariant on return: the connection is disposable exactly when the disposable path was
		// taken.
		assert (phyConn == null || phyConn.isDisposable() == isDisposable);

		return phyConn;
	}

	// minimize pollConnection
	private void growPoorQueues(PhysicalConnectionGroupInfo groupInfo) throws InterruptedException{
		// Runs on the grow thread. A group whose queue was never created has nothing to grow. The
		// margin is one less than the step because the borrower already created one. With max 10
		// and step 5: at size 8, 8+5-1 = 12 > 10 gives margin 2; at size 3, 7 <= 10 gives margin
		// 4.
		PhysicalConnectionQueue physicalConnectionQueue = getConnectionQueueByGroupInfo(groupInfo, false);
		if (physicalConnectionQueue == null) {
			return;
		}
		
		// count w/ sequential consistency
		// :: we prefer to decrement numOfCurrent instead of polling instance from 1-size Synchronous Queue
		// scalability supported
		int currentSize = poolStats.getCurrentPoolSize();
		int maxSize = getPoolInfo().getMaxPoolSize();
		
		if (currentSize < maxSize) {
			int margin = ((currentSize + getPoolInfo().getPoolSizeStep() - 1) > maxSize)
					? maxSize - currentSize : getPoolInfo().getPoolSizeStep() - 1;
			if(margin > 0) {
				growPoorQueuesByMargin(physicalConnectionQueue, margin);
			}
		}
	}
	
	/**
	 * Each iteration picks a target: the requesting queue while it holds fewer than
	 * MINIMUM_QUEUE_BIAS idle connections, else the poorest queue, falling back to the requesting
	 * one. It then creates a bounded connection for that queue's group. A null result means the
	 * pool filled and growth stops; creation exceptions are swallowed and the next iteration tries
	 * again.
	 */
	private void growPoorQueuesByMargin(PhysicalConnectionQueue physicalConnectionQueue,  int margin) throws InterruptedException{
		for(int i = 0; i < margin; i++) {

			PhysicalConnectionQueue poorPhysicalConnectionQueue = null;
			
			// prevent a) extreme starvations and b) weak klepto tendency
			if(physicalConnectionQueue.size() < MINIMUM_QUEUE_BIAS) {
				poorPhysicalConnectionQueue = physicalConnectionQueue;
			} else {
				poorPhysicalConnectionQueue = selectPoorQueue();
			}
			
			// no poor queue selected
			if(poorPhysicalConnectionQueue == null) {
				poorPhysicalConnectionQueue = physicalConnectionQueue;
			}

			PhysicalConnectionGroupInfo physicalConnectionGroupInfoToBeAdded = poorPhysicalConnectionQueue
					.getPhysicalConnectionGroupInfo();

			// Opportunistic check to allow prompt queue interruption before we create a physical connection
			// Prevent to create extra physical connection
			if(Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			try {
				// do not allow erroneous disposable connection
				PhysicalConnection phyConn = createPhysicalConnection(physicalConnectionGroupInfoToBeAdded,
						false,
						true);

				// pool full!
				if(phyConn == null) {
					return;
				}

				// The new connection goes to the queue of its own group, which is the chosen poor
				// queue.
				putPhysicalConnectionBack(phyConn);
			} catch(Exception e) {
				// TODO :: if we handle legal exception, the other queue will starve if our queue not attached to
				// grow routine
			}
		}
	}

	/**
	 * Never blocks, since the request queue is unbounded; repeated requests for one group are
	 * collapsed by QueueGrowHandler.
	 */
	private void requestToGrowQueue(PhysicalConnectionGroupInfo groupInfo) {
		queueGrowRequestQueue.offer(groupInfo);
	}

	/**
	 * Based on the idle counter, not the queue sizes, so it reflects polls and drains only after
	 * the counter is updated.
	 */
	protected boolean isEmpty() {
		return getNumberOfIdleConnections() <= 0;
	}

	/**
	 * Applies only to a JTA pool with a transaction on the thread. The XA resource is enlisted and
	 * the connection tied to the transaction id. A shareable connection also gets a
	 * synchronization that closes its handle after completion, and its handle stops being closable
	 * by the application.
	 */
	protected void enlistJTAResourceToTransactionManager(PhysicalConnection phyConn, boolean shareable)
			throws Exception {
		TransactionImpl tx = (TransactionImpl) txManager.getTransaction();
		if (tx != null && getPoolInfo().isJtaSupported()) {
			phyConn.enlistXAResource(tx);
			// set associate to true when enlisting resource
			phyConn.setAssociatedWithTransaction(true, tx.getGTID());
			if (shareable) {
				tx.registerSynchronization(new SharedConnectionSynchronization(phyConn));

				Map matchingInfoToConnMap = matchingInfoToSharedConnMap.get();
				// Only the first connection of a group in a transaction is recorded and marked
				// shared; later ones keep the synchronization but stay unshared, so
				// connectionClosed returns them normally.
				if (matchingInfoToConnMap.get(phyConn.getPhysicalConnectionGroupInfo()) == null) {
					matchingInfoToConnMap.put(phyConn.getPhysicalConnectionGroupInfo(), phyConn);
					phyConn.setShared(true);
				}
				phyConn.setHandleClosable(false);
			} else {
				phyConn.setShared(false);
			}
		}
	}

	/**
	 * Same bookkeeping as the JTA path but for local transactions, where every connection is
	 * treated as shareable.
	 */
	protected void enlistLocalTxResourceToTxManager(PhysicalConnection phyConn) throws Exception {
		TransactionImpl tx = (TransactionImpl) txManager.getTransaction();
		if (tx != null && getPoolInfo().isLocalTxSupported()) {
			phyConn.enlistLocalTransaction(tx);
			phyConn.setAssociatedWithTransaction(true, tx.getGTID());

			// local always supports Sharable
			tx.registerSynchronization(new SharedConnectionSynchronization(phyConn));
			Map matchingInfoToConnMap = matchingInfoToSharedConnMap.get();
			if (matchingInfoToConnMap.get(phyConn.getPhysicalConnectionGroupInfo()) == null) {
				matchingInfoToConnMap.put(phyConn.getPhysicalConnectionGroupInfo(), phyConn);
				phyConn.setShared(true);
			}
			phyConn.setHandleClosable(false);
		}
	}

	/**
	 * If not needed, or no transaction(local, JTA exception), return null
	 */
	private PhysicalConnection getAlreadySharedConnection(PhysicalConnectionGroupInfo physicalConnectionGroupingInfo)
			throws SystemException, SQLException {
		PhysicalConnection phyConn = null;

		// local only supports sharable
		if (getPoolInfo().isLocalTxSupported() || getPoolInfo().isJtaSupported()) {
			TransactionImpl tx = (TransactionImpl) txManager.getTransaction();

			if (tx != null) {
				// Hook that lets a subclass reject a transaction whose local enlistment is
				// inconsistent by throwing SQLException before the shared lookup.
				if (getPoolInfo().isLocalTxSupported()) { // default implementation does nothing
					checkEnlistedLocalTransaction(tx);
				}

				// The map is per transaction, so this finds only a connection recorded by an
				// earlier enlist call in the same transaction; otherwise null.
				Map matchingInfoToConnMap = matchingInfoToSharedConnMap.get();
				phyConn = (PhysicalConnection) matchingInfoToConnMap.get(physicalConnectionGroupingInfo);
			}
		}
		return phyConn;
	}

	protected abstract PhysicalConnection preparePhysicalConnectionAndHandle(PhysicalConnection phyConn, boolean shareable,
			boolean rawConnection) throws SQLException, ResourceException;

	/**
	 * Empty by default; see the call in getAlreadySharedConnection.
	 */
	protected void checkEnlistedLocalTransaction(TransactionImpl tx) throws SQLException {
	}

	/**
	 * Meant to throw; the return type lets callers write return throwWaitTimeoutException().
	 */
	protected abstract PhysicalConnection throwWaitTimeoutException()
			throws ConnectionWaitTimeoutException, WaitTimeoutException;

	/**
	 * Add sizeToBeAdded physical connections in the queue and put them to the
	 * pool
	 * 
	 * @param sizeToBeAdded
	 */
	protected void createAndAddPhysicalConnections(int sizeToBeAdded, PhysicalConnectionGroupInfo physicalConnectionGroupInfo)
			throws SQLException, ResourceException {
		// Each creation is bounded, so once the pool is full the rest are skipped and fewer than
		// sizeToBeAdded may be added. A factory exception propagates and leaves the earlier ones
		// queued.
		for (int i = 0; i < sizeToBeAdded; i++) {
			// TODO :: need to be refactored for failover
			PhysicalConnection phyConn = createPhysicalConnection(physicalConnectionGroupInfo, false, true);
			if (phyConn != null) {
				putPhysicalConnectionBack(phyConn);
			}
		}
	}
	
	/**
	 * If the requester's own queue has refilled, a connection is taken from it, with matching if
	 * the pool requires it. A failed match yields a disposable connection or an exception,
	 * depending on configuration. If its queue is empty, a connection of the richest queue is
	 * destroyed and a fresh one is created for the requested group.
	 */
	private PhysicalConnection stealConnectionFromAvailableQueue(PhysicalConnectionGroupInfo physicalConnectionGroupInfo) 
			throws ResourceException, SQLException, InterruptedException {
		PhysicalConnection phyConn = null;
		// fetch from queue if matched,
		// if not, create disposable connection
		PhysicalConnectionQueue queue = getConnectionQueueByGroupInfo(physicalConnectionGroupInfo, false);
		if(queue != null && !queue.isEmpty()) {
			if (getPoolInfo().isConnectionMatchNeeded()) {
				for(PhysicalConnection idlePhyConn : queue) {
					phyConn = matchPhysicalConnection(idlePhyConn, physicalConnectionGroupInfo);
					if(phyConn != null) {
						// remove fails when another thread polled the same connection first; only
						// a successful removal lowers the idle count, and the search goes on.
						if(queue.remove(idlePhyConn)) {
							poolStats.decrementNumberOfIdleConnections();
							break;
						}
						phyConn = null;
					}
				}
				if(phyConn == null){
					// in case of match failed
					if (getPoolInfo().isAllowDisposableConnectionWhenMatchFailed()) {
						// create disposable physical connection which won't be kept in the pool
						return createPhysicalConnection(physicalConnectionGroupInfo, /*isDisposable=true*/true);
					} else {
						logger.log(JeusMessage_ConnectionPool._11_LEVEL, JeusMessage_ConnectionPool._11,
								getPoolInfo().getConnectionPoolId());
						throw new ResourceException(JeusMessageBundles.getMessage(JeusMessage_ConnectionPool._11,
								getPoolInfo().getConnectionPoolId()));
					}
				}
				return phyConn;
			} else {
				// steal from this connection queue
				phyConn = pollConnection(queue);
				return phyConn;
			}
		} else {
			// steal from another rich queue
			queue = selectRichQueue();
			if(queue != null) {
				phyConn = stealPhysicalConnectionFrom(queue, physicalConnectionGroupInfo);
			}
			return phyConn;
		}
	}

	/**
	 * Destroying frees one counted slot, which the bounded creation then claims. Another thread
	 * may claim it first, in which case null is returned and the caller's loop retries.
	 */
	private PhysicalConnection stealPhysicalConnectionFrom(PhysicalConnectionQueue physicalConnectionQueue, PhysicalConnectionGroupInfo physicalConnectionGroupInfo) 
			throws ResourceException, SQLException {
		PhysicalConnection physicalConnectionToBeDestroyed = pollConnection(physicalConnectionQueue);

		if(physicalConnectionToBeDestroyed == null) {
			// can't steal
			return null;
		}

		destroyPhysicalConnection(physicalConnectionToBeDestroyed);
		// same procedure with non-stealing path
		return createPhysicalConnection(physicalConnectionGroupInfo, false, true);
	}

	/**
	 * Takes from whichever queue is first found non-empty, regardless of group.
	 */
	private PhysicalConnection removeConnectionFromAnyAvailableQueue() {
		PhysicalConnectionQueue queue = selectAnyAvailableQueue();

		if(queue == null) {
			// can't steal
			return null;
		}

		return pollConnection(queue);
	}

	/**
	 * Used by resizePool to shrink the fullest queue first.
	 */
	private PhysicalConnection removeConnectionFromRichQueue() {
		PhysicalConnectionQueue queue = selectRichQueue();

		if(queue == null) {
			// can't steal
			return null;
		}

		return pollConnection(queue);
	}

	/**
	 * Every single removal goes through here so the idle counter stays aligned with the queues'
	 * contents.
	 */
	private PhysicalConnection pollConnection(PhysicalConnectionQueue physicalConnectionQueue) {
		PhysicalConnection phyConn = physicalConnectionQueue.poll();
		if(phyConn != null) {
			poolStats.decrementNumberOfIdleConnections();
		}
		return phyConn;
	}

	/**
	 * The drained count is the growth of target, so target may already hold connections drained
	 * from other queues.
	 */
	private void drainConnectionQueueTo(PhysicalConnectionQueue physicalConnectionQueue, Collection<PhysicalConnection> target) {
		int initialTargetSize = target.size();
		physicalConnectionQueue.drainTo(target);
		int drainedCount = target.size() - initialTargetSize; 
		poolStats.decrementNumberOfIdleConnections(drainedCount);
		
	}

	// rough level (since no non-blocking top-level lock) :: 
	int[] debugFreeQueueSizes() {
		// Seven figures, not read atomically: summed queue sizes, the idle counter, the current
		// size, create count, close count, current disposable count, and the current size again.
		int[] sizes = new int[7];
		for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
			sizes[0] += queue.size();
		}

		sizes[1] = getNumberOfIdleConnections();
		sizes[2] = getCurrentPoolSize();
		sizes[3] = (int) poolStats.getCreateCountStatistic().getCount();
		sizes[4] = (int) poolStats.getCloseCountStatistic().getCount();
		sizes[5] = (int) poolStats.getDisposableConnectionSizeStatistic().getCurrent();
		sizes[6] = sizes[2];
		
		return sizes;
	}
	
	/**
	 * Fewest idle connections wins; among equal sizes the most recently accessed wins. With sizes
	 * 2 and 2 and access times 100 and 200, the second is chosen.
	 */
	private PhysicalConnectionQueue selectPoorQueue() {
		// rough level (since no non-blocking top-level lock) :: 
		if(idleConnectionRepository.isEmpty()){
			return null;
		}

		int size = Integer.MAX_VALUE;
		PhysicalConnectionQueue poorQueue = null;

		for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
			int queueSize = queue.size();
			if(queueSize < size) {
				size = queueSize;
				poorQueue = queue;
			} else if(queueSize == size &&
					poorQueue != null &&
					poorQueue.getLastAccessTime() < queue.getLastAccessTime()) {
				poorQueue = queue;
			}
		}

		return poorQueue;
	}
	
	/**
	 * Most idle connections wins; among equal sizes the least recently accessed wins. The size
	 * starts at 0 and ties need a prior pick, so null is returned when every queue is empty.
	 */
	private PhysicalConnectionQueue selectRichQueue() {
		// rough level (since no non-blocking top-level lock) :: 
		if(idleConnectionRepository.isEmpty()){
			return null;
		}

		int size = 0;
		PhysicalConnectionQueue richQueue = null;
		
		for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
			int queueSize = queue.size();
			if(queueSize > size) {
				size = queueSize;
				richQueue = queue;
			} else if(queueSize == size &&
					richQueue != null &&
					richQueue.getLastAccessTime() > queue.getLastAccessTime()) {
				richQueue = queue;
			}
		}
		
		return richQueue;
	}

	/**
	 * First non-empty queue in iteration order; no size comparison.
	 */
	private PhysicalConnectionQueue selectAnyAvailableQueue() {
		// rough level (since no non-blocking top-level lock) :: 
		if(idleConnectionRepository.isEmpty()){
			return null;
		}

		// compromise sufficiency vs concurrency
		for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
			if(queue.size() > 0) {
				return queue;
			}
		}
		
		return null;
	}

	/**
	 * Accepts every idle connection by default; a subclass returns null to reject one, which makes
	 * the steal path keep searching.
	 */
	protected PhysicalConnection matchPhysicalConnection(PhysicalConnection idlePhyConn, PhysicalConnectionGroupInfo physicalConnectionGroupInfo) throws ResourceException {
		return idlePhyConn;
	}

	/**
	 * Destroys instead of queueing when the pool is destroyed, when the idle count has already
	 * reached the maximum size, or when the offer fails. The idle counter rises only after a
	 * successful offer, and a connection with no generation yet gets the current one.
	 */
	protected void putPhysicalConnectionBack(PhysicalConnection phyConn) {
		assert !phyConn.isDisposable();

		if (destroyed.get()) {
			destroyPhysicalConnection(phyConn);
			return;
		}

		// put the physical connection to the pool
		int idleConnNum = getNumberOfIdleConnections();
		if (idleConnNum >= getPoolInfo().getMaxPoolSize()) {
			logger.log(JeusMessage_ConnectionPool._21_LEVEL, JeusMessage_ConnectionPool._21, idleConnNum);

			destroyPhysicalConnection(phyConn);
			return;
		}

		phyConn.setStateChangedTime(System.currentTimeMillis());

		// collectPhysicalConnection
		PhysicalConnectionQueue physicalConnectionQueue = getConnectionQueueByGroupInfo(phyConn.getPhysicalConnectionGroupInfo(), true);
		// The queue is built with no capacity, so its bound is Integer.MAX_VALUE and this offer
		// fails only at that limit.
		if (!physicalConnectionQueue.offer(phyConn)) {
			// 실패시 클로즈
			destroyPhysicalConnection(phyConn);
			return;
		}

		// -1 marks a connection never stamped with a generation.
		if (phyConn.getGeneration() == -1) {
			phyConn.setGeneration(getPoolInfo().getGeneration());
		}

		poolStats.incrementNumberOfIdleConnections();
	}

	/**
	 * A bounded, counted replacement is preferred; only when the pool is at its maximum does
	 * failover fall back to an uncounted disposable connection.
	 */
	protected PhysicalConnection createPhysicalConnectionForFailOver(PhysicalConnection phyConn)
			throws SQLException, ResourceException, InterruptedException {
		// failover connection should not be disposable if possible
		PhysicalConnection newConn = createPhysicalConnection(phyConn.getPhysicalConnectionGroupInfo(), /*disposable*/false, /*checkUpperBound*/true);
		if (newConn == null) {
			// if Max Physical Connection size has been exceeded,
			// then create a disposable connection.
			return createPhysicalConnection(phyConn.getPhysicalConnectionGroupInfo(), /*disposable*/true);
		}
		return newConn;
	}

	/**
	 * With isDisposable false this overload counts the connection without checking the maximum
	 * size.
	 */
	protected PhysicalConnection createPhysicalConnection(PhysicalConnectionGroupInfo physicalConnectionGroupInfo, boolean isDisposable)  
			throws SQLException, ResourceException {
		return createPhysicalConnection(physicalConnectionGroupInfo, isDisposable, false);
	}

	/**
	 * The creation counter rises on every attempt and its value becomes the connection's id
	 * string. A counted connection reserves its slot before the factory call, and a factory
	 * failure releases it: at max 10 and size 9 the reservation makes 10, and a failure restores
	 * 9. A failed bounded reservation returns null without calling the factory.
	 */
	private PhysicalConnection createPhysicalConnection(PhysicalConnectionGroupInfo physicalConnectionGroupInfo, boolean isDisposable, boolean checkUpperBound)
			throws SQLException, ResourceException {
		long creationCount = poolStats.incrementAndGetCreateCount();
		PhysicalConnection newPhyConn = null;

		if (isDisposable) {
			// just create and return, no modification of the pool internal
			// object
			newPhyConn = phyConnectionFactory.createPhysicalConnection(this, physicalConnectionGroupInfo, isDisposable,
					Long.toString(creationCount));
			poolStats.incrementNumberOfDisposableConnections();
		} else { // general case
			boolean created = false;
			if (checkUpperBound) {
				// check if we can increment the count while doing
				// with maximum pool size bounded
				if (poolStats.incrementCurrentPoolSizeBounded()) {
					try {
						newPhyConn = phyConnectionFactory.createPhysicalConnection(this, physicalConnectionGroupInfo, isDisposable,
								Long.toString(creationCount));
						created = true;
					} finally {
						if (!created) {
							// incremented but there is no connection
							poolStats.decrementCurrentPoolSize();
						}
					}
				}
			} else {
				poolStats.incrementCurrentPoolSize();
				try {
					newPhyConn = phyConnectionFactory.createPhysicalConnection(this, physicalConnectionGroupInfo, isDisposable,
							Long.toString(creationCount));
					created = true;
				} finally {
					if (!created) {
						// incremented but there is no connection
						poolStats.decrementCurrentPoolSize();
					}
				}
			}

			assert newPhyConn == null || !newPhyConn.isDisposable();
		}
		return newPhyConn;
	}

	/**
	 * Public entry to the same once-only destruction and counting.
	 */
	public void destroyConnectionDirectly(PhysicalConnection phyConn) {
		destroyPhysicalConnection(phyConn);
	}

	/**
	 * compareAndSetClosed lets only one caller destroy a given connection, so counters change once
	 * even when several paths reach it. Errors from destroy are only logged. The counters are
	 * always updated, lowering whichever counter creation raised.
	 */
	private void destroyPhysicalConnection(PhysicalConnection phyConn) {
		if (!phyConn.compareAndSetClosed(false, true)) {
			// already closed
			logger.log(JeusMessage_ConnectionPool._2_LEVEL, JeusMessage_ConnectionPool._2, phyConn);
			return;
		}

		try {
			try {
				phyConn.destroy();
			} catch (Throwable th) {
				logger.log(JeusMessage_ConnectionPool._14_LEVEL, JeusMessage_ConnectionPool._14, phyConn, th);
			}
		} finally {
			poolStats.incrementCloseCount();
			if (phyConn.isDisposable()) {
				poolStats.decrementNumberOfDisposableConnections();
			} else {
				poolStats.decrementCurrentPoolSize();
			}
		}// end inner finally
	}

	/**
	 * Called when connection is closed
	 */
	// [1] kept
	// [2] closed
	public void connectionClosed(PhysicalConnection phyConn) {
		// Hooks on close which may be called twice
		// 1) shared and static close
		// 2) shared, rawConnection, closed Tx, static close
		// connectionClosed : 2 times, handleClosed : 1 times

		if (phyConn.isClosed()) {
			// Already destroyed, for example after an error, so there is nothing to return.
			logger.log(JeusMessage_ConnectionPool._2_LEVEL, JeusMessage_ConnectionPool._2, phyConn);
			return;
		}
		
		// A failed transition normally means a repeated close and ends here. If the transaction
		// timed out or the thread was interrupted with the check enabled, processing continues so
		// the connection is still cleaned up and returned or destroyed.
		if(!phyConn.changeToIdle()) {
			// already idle or destroyed
			boolean skipRemainingTask = true;
			try {
				checkTransactionTimeout();
				checkThreadInterrupted();
			} catch(Exception exception) {
				skipRemainingTask = false;
			}

			if(skipRemainingTask) {
				logger.log(JeusMessage_ConnectionPool._15_LEVEL, JeusMessage_ConnectionPool._15, phyConn);
				return;
			}
		}

		// Raw connections were never given a managed handle, so there is nothing to clean.
		if (!phyConn.isRawConnection()) {
			phyConn.cleanup();
		}

		// we might destroy connection if disposable/forciblyClosed
		if (phyConn.isDisposable() || phyConn.shouldForciblyClosed()) {
			// destroy disposable physical connection.
			destroyPhysicalConnection(phyConn);
			return;
		}

		// generic physical connection,
		// if shared and Tx active, closed in txCompletion
		if (!phyConn.isRawConnection() && phyConn.isShared() && TxHelper.isTransactionActive()) {
			// A shared connection stays with its active transaction; the synchronization
			// registered at enlistment closes its handle after completion.
			return;
		}

		// A use made only for validation does not count toward the maximum use count; the flag is
		// reset for the next borrower.
		if (phyConn.isUsedForValidationOnly()) {
			phyConn.setUseForValidationOnly(false);
		} else {
			phyConn.incrementUseCount();
		}

		// check max use count and generation
		int maxUseCount = getPoolInfo().getMaxUseCount();
		int phyConnGeneration = phyConn.getGeneration();

		// With a maximum use count of 3, a connection whose count reaches 3 here is destroyed. An
		// unstamped connection skips this check and is given the current generation. One from an
		// older generation, after a refresh or purge, is destroyed.
		if (maxUseCount > 0 && phyConnGeneration != -1 && phyConn.getUseCount() >= maxUseCount) {
			// close current
			destroyPhysicalConnection(phyConn);
			return;
		} else {
			if (phyConnGeneration == -1) {
				// new born physical connection
				phyConn.setGeneration(getPoolInfo().getGeneration());
			} else if (phyConn.getGeneration() != getPoolInfo().getGeneration()) {
				// destroy deprecated physical connections
				destroyPhysicalConnection(phyConn);
				return;
			}
		}

		// Cleared so the next borrower starts from a non-raw connection.
		phyConn.setRawConnection(false);
		putPhysicalConnectionBack(phyConn);
	}

	/**
	 * Called when connection is bad 
	 * 1) SQLException occured 
	 * 2) Connection being idle, handle being opened 
	 * 3) from connectionClosed 
	 * 4) disposable connections
	 */
	public void connectionErrorOccurred(PhysicalConnection phyConn) {
		// Unlike connectionClosed, the connection is always destroyed, never requeued, after its
		// handle-side cleanup.
		if (phyConn.isClosed()) {
			logger.log(JeusMessage_ConnectionPool._2_LEVEL, JeusMessage_ConnectionPool._2, phyConn);
			return;
		}

		if (!phyConn.isRawConnection()) {
			// accessed phyConn from connectionHandle, cleanup
			phyConn.cleanup();
		}

		destroyPhysicalConnection(phyConn);
	}

	protected void checkTransactionTimeout() throws ResourceException, SQLException {
		// Applies only to pools that take part in transactions; others never fail on transaction
		// timeout.
		if( !(getPoolInfo().isLocalTxSupported() || 
				getPoolInfo().isJtaSupported()) ||
				!TMCommonService.isTxTimeout()) {
			return;
		}

		logger.log(JeusMessage_ConnectionPool._16_LEVEL, JeusMessage_ConnectionPool._16,
				ThreadContexts.getAssociatedTransactionID(), getPoolInfo().getConnectionPoolId());
		throw new ResourceException(JeusMessageBundles.getMessage(JeusMessage_ConnectionPool._16,
				ThreadContexts.getAssociatedTransactionID(), getPoolInfo().getConnectionPoolId()));
	}

	protected void checkThreadInterrupted() throws ResourceException, SQLException {
		// Active only when the server property enables it; the interrupt flag is read, not
		// cleared.
		if(JeusServerProperties.CHECK_INTERRUPTED_STATUS && Thread.currentThread().isInterrupted()) {
			throw new ResourceException(ErrorMsgManager.getLocalizedString(JeusMessage_ConnectionPool._22));
		}
	}
	
	protected void checkWorkingNow() throws ResourceException, SQLException {
		if (!isWorking) {
			logger.log(JeusMessage_ConnectionPool._17_LEVEL, JeusMessage_ConnectionPool._17,
					getPoolInfo().getConnectionPoolId());
			throw new ResourceException(JeusMessageBundles.getMessage(JeusMessage_ConnectionPool._17,
					getPoolInfo().getConnectionPoolId()));
		}
	}

	public int getCurrentPoolSize() {
		return poolStats.getCurrentPoolSize();
	}

	public int getNumberOfIdleConnections() {
		return poolStats.getNumberOfIdleConnections();
	}

	public ConnectionPoolInfo getPoolInfo() {
		return poolInfo;
	}

	/**
	 * Entries are added and removed by callers outside this class; here they are only listed,
	 * searched and cleared.
	 */
	public void addPhysicalConnectionInfo(PhysicalConnectionInfo info) {
		phyConnInfoSet.add(info);
	}

	public boolean removePhysicalConnectionInfo(PhysicalConnectionInfo info) {
		return phyConnInfoSet.remove(info);
	}

	// to use interface and jmx
	public PhysicalConnectionInfo[] getPhysicalConnectionInfoArray() {
		// The state time is computed at read time and written into the shared info objects
		// themselves.
		PhysicalConnectionInfo[] infoArray = getPhysicalConnectionInfoArrayInternal();

		long currentTime = System.currentTimeMillis();
		for (PhysicalConnectionInfo physicalConnectionInfo : infoArray) {
			physicalConnectionInfo.setStateTime(currentTime - physicalConnectionInfo.getStateChangedTime());
		}

		return infoArray;
	}

	private PhysicalConnectionInfo[] getPhysicalConnectionInfoArrayInternal() {
		PhysicalConnectionInfo[] infoArray = null;
		// Holding the monitor keeps the size used for the array and the copy consistent against
		// concurrent changes.
		synchronized (phyConnInfoSet) {
			infoArray = phyConnInfoSet.toArray(new PhysicalConnectionInfo[phyConnInfoSet.size()]);
		}

		return infoArray;
	}

	/**
	 * Copied under the monitor so the state times below are set without holding it.
	 */
	public List<PhysicalConnectionInfo> getPhysicalConnectionInfoList() {
		ArrayList<PhysicalConnectionInfo> infoList = null;
		synchronized (phyConnInfoSet) {
			// clone
			infoList = new ArrayList<PhysicalConnectionInfo>(phyConnInfoSet);
		}

		long currentTime = System.currentTimeMillis();
		for (PhysicalConnectionInfo physicalConnectionInfo : infoList) {
			physicalConnectionInfo.setStateTime(currentTime - physicalConnectionInfo.getStateChangedTime());
		}

		return infoList;
	}

	/**
	 * Active is derived as current size minus idle, so disposable connections are not in either
	 * figure; the waiting time is filled only when waiting is enabled.
	 */
	public ConnectionPoolMonitoringInfo getPoolMonitoringInfo() {
		ConnectionPoolMonitoringInfo cpInfo = new ConnectionPoolMonitoringInfo();
		cpInfo.setMin(getPoolInfo().getMinPoolSize());
		cpInfo.setMax(getPoolInfo().getMaxPoolSize());
		cpInfo.setStep(getPoolInfo().getPoolSizeStep());

		int idleCount = poolStats.getNumberOfIdleConnections();
		cpInfo.setActive(poolStats.getCurrentPoolSize() - idleCount);
		cpInfo.setIdle(idleCount);
		cpInfo.setDisposable(poolStats.getNumberOfDisposableConnections());
		cpInfo.setResizingPeriod(getPoolInfo().getPoolPeriod());
		cpInfo.setPoolId(getPoolInfo().getConnectionPoolId());
		cpInfo.setJndiExportName(getPoolInfo().getJndiExportName());
		cpInfo.setWaiting(getPoolInfo().shouldWaitForConnection());
		if(getPoolInfo().shouldWaitForConnection()) {
			cpInfo.setWaitingTime(getPoolInfo().getWaitTimeoutInMillis());
		}

		cpInfo.setWorking(isWorking);
		cpInfo.setInitialized(initialized);

		return cpInfo;
	}

	private boolean isConnectorPool() {
		return getPoolInfo().getPoolType() == ConnectionPoolType.CONNECTOR_TYPE;
	}

	/**
	 * @param min
	 * @param max
	 * @throws SQLException
	 * @throws ResourceException
	 * @throws InterruptedException
	 */
	public void refreshPool(int min, int max) throws SQLException, ResourceException, InterruptedException {
		// Requires a pool that has been initialized. Under drainPoolLock it drops pending grow
		// requests, applies the new sizes and bumps the generation so borrowed connections are
		// destroyed on return. It then drains every idle queue, destroys those connections after
		// unlocking, and rebuilds the minimum.
		if (!initialized) {
			throw new ResourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA0._1537));
		} else {
			ArrayList<PhysicalConnection> toBeClosed = null;
			drainPoolLock.lock();
			try {
				// critical section to stop goes overflowed
				clearQueueGrowRequests();

				// Capacity hint only; the drain adds whatever the queues hold at that moment.
				toBeClosed = new ArrayList<PhysicalConnection>(poolStats.getNumberOfIdleConnections());

				// set new size
				getPoolInfo().setMinPoolSize(min);
				getPoolInfo().setMaxPoolSize(max);
				getPoolInfo().incrementGeneration();

				// notify for resizer
				if (poolResizer != null) {
					poolResizer.refresh();
				}

				
				for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
					drainConnectionQueueTo(queue, toBeClosed);
				}
			} finally {
				drainPoolLock.unlock();
			}

			// Destroyed after the lock is released, so other drains are not held up while
			// connections close.
			for (PhysicalConnection pcon : toBeClosed) {
				destroyPhysicalConnection(pcon);
			}
			
			// initialized flag must be false
			initialized = false;
			// Goes through the double-checked path, so concurrent refreshes rebuild the minimum
			// only once.
			initializeMinPhysicalConnections();
		}
	}

	public void resizePool(boolean forcedShrink) throws SQLException, ResourceException, InterruptedException
	{
		// margin is current size minus minimum. Borrowed connections count toward the size, but
		// only idle ones can be removed. For min 5 and size 9 the margin is 4; a resizer answer
		// from 0 to 3 lowers it, others are ignored, and forcedShrink skips the resizer. Up to
		// margin connections are removed, each from the richest queue.
		if (!onResize.compareAndSet(false, true)) {
			// if currently resizing,
			return;
		}

		ArrayList<PhysicalConnection> toBeClosed = null;
		try {
			clearQueueGrowRequests();

			int currentSize = poolStats.getCurrentPoolSize();
			int margin = currentSize - getPoolInfo().getMinPoolSize();

			// Already at the minimum; the finally below still resets the guard.
			if (margin == 0) {
				return;
			}
			else if (margin > 0) {
				// Shrink the pool, if needed.
				if (poolResizer != null && !forcedShrink) {
					// According to poolResizer, shrinkTo may be returned.
					int resultOfResizer = poolResizer.getSizeToBeShrinked(
							getPoolInfo().getMinPoolSize(),
							getPoolInfo().getMaxPoolSize(), currentSize);

					if (resultOfResizer >= 0 && resultOfResizer < margin) {
						margin = resultOfResizer;
					}
				}

				toBeClosed = new ArrayList<PhysicalConnection>(margin);

				for (int i = 0; i < margin; i++) {
					PhysicalConnection pcon = removeConnectionFromRichQueue();
					if (pcon == null) {
						break;
					}
					toBeClosed.add(pcon);
				}
			}
			else {
				// grow the pool by margin for about minimum pool size
				margin = -1 * margin;
				// Connector-type pools are never grown back toward the minimum here.
				if(isConnectorPool()) {
					return;
				} 

				PhysicalConnectionQueue poorQueue = selectPoorQueue();
				if(poorQueue != null) {
					growPoorQueuesByMargin(poorQueue, margin);	
				}
				return;
			}
		} finally {
			// Only the shrink branch reaches the destruction loop below; every other branch
			// returns inside the try.
			onResize.set(false);
		}

		for (PhysicalConnection pcon : toBeClosed) {
			destroyPhysicalConnection(pcon);
		}
	}

	/**
	 * compareAndIncrementGeneration lets only a caller holding the current generation purge, so a
	 * repeated request for the same generation does nothing. Even when no idle connection exists,
	 * the generation has already moved, so borrowed connections are destroyed on return.
	 */
	protected void purgeAllPhysicalConnections(int currentGeneration) {
		ConnectionPoolInfo info = getPoolInfo();
		ArrayList<PhysicalConnection> toBeClosed = null;
	
		drainPoolLock.lock();
		try {
			// critical section to stop goes overflowed
			clearQueueGrowRequests();

			if(!info.compareAndIncrementGeneration(currentGeneration)) {
				// already requested again
				return;
			}

			if (isEmpty()) {
				return;
			}
			
			toBeClosed = new ArrayList<PhysicalConnection>(getNumberOfIdleConnections());
			// notify for resizer
			if (poolResizer != null) {
				poolResizer.refresh();
			}

			for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
				drainConnectionQueueTo(queue, toBeClosed);
			}
		} finally {
			drainPoolLock.unlock();
		}

		for (PhysicalConnection pcon : toBeClosed) {
			destroyPhysicalConnection(pcon);
		}
	}

	/**
	 * Finds the first entry with the given id and forcibly closes its handle. An unknown id is
	 * ignored silently; a failing close is logged and rethrown as ConnectionPoolException.
	 */
	public void putPooledConnectionBackForcibly(String connectionId) throws ConnectionPoolException {
			PhysicalConnection phyConnFound = null;
	
			for (PhysicalConnectionInfo phyConnInfo : getPhysicalConnectionInfoArrayInternal()) {
				if (phyConnInfo.getConnectionId().equals(connectionId)) {
					phyConnFound = phyConnInfo.getPhysicalConnection();
					break;
				}
			}
	
			if (phyConnFound != null) {
				try {
					phyConnFound.closeConnectionHandleForcibly();
				} catch (Exception e) {
					logger.log(JeusMessage_JCA0._1522_LEVEL, JeusMessage_JCA0._1522, connectionId, e);
					throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1522,
							connectionId), e);
				}
			}
	}

	/**
	 * The id map is built under the set's monitor; with duplicate ids the later entry wins. Ids
	 * not found are skipped without being reported. The result lists only ids whose forced close
	 * threw.
	 */
	public List<String> putConnectionsBackForcibly(List<String> toBeReturnedConnectionIdList) {
		HashMap<String, PhysicalConnectionInfo> connIdMap = new HashMap<String, PhysicalConnectionInfo>();

		synchronized (phyConnInfoSet) {
			for (PhysicalConnectionInfo phyConn : phyConnInfoSet) {
				if (phyConn.getConnectionId() != null) {
					connIdMap.put(phyConn.getConnectionId(), phyConn);
				}
			}
		}

		List<String> failedList = new ArrayList<String>(toBeReturnedConnectionIdList.size());
		for (String connId : toBeReturnedConnectionIdList) {
			PhysicalConnectionInfo phyConnInfo = connIdMap.get(connId);

			if (phyConnInfo == null) {
				continue;
			}

			PhysicalConnection phyConn = phyConnInfo.getPhysicalConnection();

			try {
				phyConn.closeConnectionHandleForcibly();
			} catch (Exception e) {
				failedList.add(connId);
				logger.log(JeusMessage_JCA0._1522_LEVEL, JeusMessage_JCA0._1522, connId, e);
			}
		}

		if (!failedList.isEmpty()) {
			logger.log(JeusMessage_JCA0._1524_LEVEL, JeusMessage_JCA0._1524, failedList.toString());
		}

		return failedList;
	}

	/**
	 * Only an active entry with the id is destroyed; an idle or unknown one is left alone.
	 */
	public void destroyConnectionForcibly(String connectionId) throws ConnectionPoolException {
		PhysicalConnectionInfo[] phyConnInfos = getPhysicalConnectionInfoArrayInternal();

		for (PhysicalConnectionInfo phyConnInfo : phyConnInfos) {
			if (phyConnInfo.getConnectionId().equals(connectionId) && phyConnInfo.isActive()) {
				PhysicalConnection phyConn = phyConnInfo.getPhysicalConnection();
				phyConn.destroyPhysicalConnectionForcibly();
				break;
			}
		}
	}

	/**
	 * Destroys every active entry whose id is listed; entries already idle are skipped.
	 */
	public List<String> destroyConnectionsForcibly(List<String> toBeDestroyedConnectionIdList) {
		PhysicalConnectionInfo[] phyConnInfos = getPhysicalConnectionInfoArrayInternal();

		for (PhysicalConnectionInfo phyConnInfo : phyConnInfos) {
			String connectionId = phyConnInfo.getConnectionId();
			if (toBeDestroyedConnectionIdList.contains(connectionId) && phyConnInfo.isActive()) {
				PhysicalConnection phyConn = phyConnInfo.getPhysicalConnection();
				phyConn.destroyPhysicalConnectionForcibly();
			}
		}

		// TODO:: return [connection fail list]
		return new ArrayList<String>();
	}

	/**
	 * disable comes first so new borrowers fail in checkWorkingNow. Connections still borrowed are
	 * not touched here; putPhysicalConnectionBack destroys them when they come back, because
	 * destroyed is already set.
	 */
	public void destroy() {
		if (!destroyed.compareAndSet(false, true)) {
			// destroy 한번만 할 것
			return;
		}

		// 0. disable for several query
		disable();

		// 1. stop growing queue
		if(queueGrowThread != null) {
			// The field is nulled before the interrupt so the handler loop, on waking, sees the
			// stop signal and returns.
			Thread t = queueGrowThread;
			queueGrowThread = null;
			t.interrupt();
		}
		// Requests queued after the thread stops would never be served, so they are dropped.
		clearQueueGrowRequests();

		// 2. remove the physical connection info from the monitoring list
		try {
			phyConnInfoSet.clear();
		} catch (Throwable th) {
		}

		// 3. cancel the pool resizing task
		try {
			if (poolPeriodTask != null)
				poolPeriodTask.cancel();
		} catch (Throwable th) {
		}

		// 4. cancel the periodic connection validation task
		try {
			if (periodicConnectionValidator != null)
				periodicConnectionValidator.cancel();
		} catch (Throwable th) {
		}

		// 5. destroy the pool resizer if exists
		try {
			if (poolResizer != null) {
				poolResizer.destroy();
			}
		} catch (Throwable th) {
		}

		// 6. destroy each physical connections in the connection queue.
		ArrayList<PhysicalConnection> toBeClosed = null;
		drainPoolLock.lock();
		try {
			// The drain runs under drainPoolLock like refresh and purge, so they never drain the
			// same queues at once.
			toBeClosed = new ArrayList<PhysicalConnection>(getNumberOfIdleConnections());
			
			for(PhysicalConnectionQueue queue: idleConnectionRepository.values()) {
				drainConnectionQueueTo(queue, toBeClosed);
			}
		} finally {
			drainPoolLock.unlock();
		}

		for (PhysicalConnection pcon : toBeClosed) {
			destroyPhysicalConnection(pcon);
		}
	}

	public boolean isWorking() {
		return isWorking;
	}

	/**
	 * Only the flag; no connections or tasks are restored.
	 */
	public void enable() {
		isWorking = true;
	}

	public void disable() {
		isWorking = false;
	}

	/**
	 * Connection pool statistics
	 *
	 * @return ConnectionPoolStatistics
	 */
	public ConnectionPoolStatistics getConnectionPoolStatistics() {
		return poolStats;
	}

	public IntegerBoundedRangeStatisticHolder getPoolSizeStatistic() {
		return poolStats.getPoolSizeStatistic();
	}

	public IntegerBoundedRangeStatisticHolder getFreePoolSizeStatistic() {
		return poolStats.getFreePoolSizeStatistic();
	}

	public CountStatisticHolder getCreateCountStatistic() {
		return poolStats.getCreateCountStatistic();
	}

	public CountStatisticHolder getCloseCountStatistic() {
		return poolStats.getCloseCountStatistic();
	}

	public RangeStatisticHolder getWaitingThreadCountStatistic() {
		return poolStats.getWaitingThreadCountStatistic();
	}

	public IntegerBoundedRangeStatisticHolder getMinSizeStatistic() {
		return poolStats.getMinSizeStatistic();
	}

	public IntegerBoundedRangeStatisticHolder getMaxSizeStatistic() {
		return poolStats.getMaxSizeStatistic();
	}

	public TimeStatisticHolder getWaitTimeStatistic() {
		return poolStats.getWaitTimeStatistic();
	}

	public TimeStatisticHolder getUseTimeStatistic() {
		return poolStats.getUseTimeStatistic();
	}

	public StatisticHolder getDisposableConnectionSizeStatistic() {
		return poolStats.getDisposableConnectionSizeStatistic();
	}
	
	
	/**
	 * With destroy policy 1 and a retrial count of 2 this gives 4 tries; with any other policy it
	 * gives 3.
	 */
	protected int getCalculatedValidationRetrialCount() {
		int tryCount;
		if (getPoolInfo().getDestroyPolicyOnConnectionValidation() == 1) {
			tryCount = 2 + getPoolInfo().getValidationRetrialCount();
		} else {
			tryCount = 1 + getPoolInfo().getValidationRetrialCount();
		}
		return tryCount;
	}

	//
	// Synchronization to close shared connection when
	// a transaction completes
	//
	private class SharedConnectionSynchronization implements Synchronization 
	{
		/**
		 * Closes the shared connection's handle once its transaction completes, whatever the
		 * outcome; errors are swallowed because completion callbacks cannot report them.
		 */
		private PhysicalConnection phyConn;

		public SharedConnectionSynchronization(PhysicalConnection phyConn) 
		{
			this.phyConn = phyConn;
		}

		public void beforeCompletion() {
		}

		public void afterCompletion(int status) {
			try {
				phyConn.closeConnectionHandleAfterTxCompletion();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Runs resizePool(false) so resizer advice applies; any failure is logged and not rethrown out
	 * of run.
	 */
	public class PoolPeriodTask extends ScheduleTask {
		protected PoolPeriodTask() {
			super();
		}

		public void run() {
			try {
				resizePool(false);
			} catch (Throwable th) {
				logger.log(JeusMessage_ConnectionPool._19_LEVEL, JeusMessage_ConnectionPool._19,
						getPoolInfo().getConnectionPoolId(), th);
			}
		}
	}

	/**
	 * Blocks on take only when no request was carried over. After taking a group, consecutive
	 * duplicates are polled away; the first different group is kept for the next round so it is
	 * not lost. For requests A, A, B, A it grows A, then B, then A. An interrupt is caught and the
	 * loop rechecks the stop conditions.
	 */
	private class QueueGrowHandler implements Runnable{
		public void run() {
			PhysicalConnectionGroupInfo polledGroupInfo = null;
			
			while(true) {
				try {
					if(destroyed.get() || queueGrowThread == null) {
						return;
					}
					
					PhysicalConnectionGroupInfo groupInfo = null;
					
					if(polledGroupInfo != null) {
						groupInfo = polledGroupInfo;
					} else {
						groupInfo = queueGrowRequestQueue.take();
					}
					
					// skip duplicated requests for the same group
					do {
						polledGroupInfo = queueGrowRequestQueue.poll();
					} while(polledGroupInfo != null && polledGroupInfo.equals(groupInfo));
					
					growPoorQueues(groupInfo);
				} catch(InterruptedException e) {
				} catch(Throwable th) {
					// wrong query lead to fail, helpless
				}
			}
		}
	}
	
	/**
	 * Package-private so other classes in the package can drop pending grow requests too.
	 */
	void clearQueueGrowRequests() {
		queueGrowRequestQueue.clear();
	}
	
	
	/**
	 * An unbounded idle queue tagged with its group key, plus the use count and last access time
	 * that queue selection uses; both are plain fields written by used().
	 */
	private class PhysicalConnectionQueue extends LinkedBlockingQueue<PhysicalConnection> {
		private PhysicalConnectionGroupInfo physicalConnectionGroupInfo;
		private int useCount;
		private long lastAccessed;
	
		PhysicalConnectionQueue(PhysicalConnectionGroupInfo physicalConnectionGroupInfo) {
			this.physicalConnectionGroupInfo = physicalConnectionGroupInfo;
		}

		PhysicalConnectionGroupInfo getPhysicalConnectionGroupInfo() {
			return physicalConnectionGroupInfo;
		}

		int getUseCount() {
			return useCount;
		}
		
		long getLastAccessTime() {
			return lastAccessed;
		}

	    void used(long timeTick) {
			// A positive tick from the caller is reused as the access time; otherwise the current
			// time is taken.
			lastAccessed = timeTick > 0 ? timeTick : System.currentTimeMillis();
			useCount++;
	    }
	}
	
	/**
	 * Appends one indented line per stack frame from startIndex onward; a startIndex at or past
	 * the trace length gives an empty string.
	 */
	public static String getConnectionTraceAsString(Throwable trace, int startIndex) {
		StringBuilder strBuffer = new StringBuilder(256);
		StackTraceElement[] traces = trace.getStackTrace();
		for (int i=startIndex; i<traces.length; i++) {
			strBuffer.append("\n    ").append(traces[i]);
		}
		return strBuffer.toString();
	}

}
