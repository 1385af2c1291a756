/*
 * Creates, caches and tears down named worker pools shared across the server. Pools live in a
 * static name-keyed map; the creation paths look a name up without locking, then re-check under a
 * fair lock, so concurrent callers for one name get a single instance. The concrete pools, queues
 * and thread factories come from a replaceable delegate factory, so a subclass can substitute
 * statistics-recording variants, and a delegate installed later affects only pools created
 * afterwards. Reserved sub-pools are kept inside their parent pool, not in the shared map.
 */
package jeus.server.work;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jeus.util.RejectedExecutionHandler;
import jeus.util.StuckThreadHandlingActionType;
import jeus.util.ThreadPoolExecutor;
import jeus.util.ThreadPoolThreadFactory;
import jeus.util.properties.JeusClientProperties;
import jeus.util.properties.JeusThreadPoolProperties;

public class ManagedThreadPoolFactory {

	/**
	 * Global registry keyed by pool name; it holds top-level pools only, never reserved sub-pools.
	 */
	private static final ConcurrentMap<String, ManagedThreadPoolImpl> managedThreadPoolList = new ConcurrentHashMap<String, ManagedThreadPoolImpl>();

	/**
	 * Fair lock serialising creation of top-level and reserved pools, so check-then-create cannot
	 * yield two pools for one name.
	 */
	private static final Lock creationLock = new ReentrantLock(true);


	public static final String SYSTEM_THREAD_POOL_NAME = "threadpool.System";

	public static final int SYSTEM_THREAD_POOL_MAX = 100;


	public static final String CLIENT_THREAD_POOL_NAME = "threadpool.Client";


	public static final String SERVICE_NAME_TM           = "TMLink";
	public static final String SERVICE_NAME_OnePort      = "OnePortServer";
	public static final String SERVICE_NAME_JNSServer    = "JNSServer";
	public static final String SERVICE_NAME_DSESSION     = "D-Session";
	public static final String SERVICE_NAME_CSESSION     = "C-Session";
	public static final String SERVICE_NAME_SCHEDULER    = "Schduler";



	/**
	 * Joins parent and child names into a reserved pool id: "threadpool.System" and "X" give
	 * "threadpool.System/X".
	 */
	private static final String RESERVED_THREAD_POOL_SEPARATOR = "/";

	/**
	 * Delegated threadpool factory used to create the ManagedThreadPools
	 * (ManagedThreadPoolFactory or StatisticManagedThreadPoolFactory).
	 */
	private static volatile ManagedThreadPoolFactory delegatedFactory = new ManagedThreadPoolFactory();

	/**
	 * Volatile write, so threads creating pools afterwards see the new delegate; existing pools
	 * are not rebuilt.
	 */
	public static void setDelegatedFactory(ManagedThreadPoolFactory factory) {
		delegatedFactory = factory;
	}

	// uses lock.
	public static ManagedThreadPool getSystemThreadPool() {

		// When no pool is registered under the system name, the method falls back to the client
		// pool: it returns the registered one or creates it with zero core threads, the client
		// property sizes and daemon threads.
		ManagedThreadPool jeusThreadPool = managedThreadPoolList.get(SYSTEM_THREAD_POOL_NAME);

		if (jeusThreadPool == null) {
			// Guarded by the map's monitor; createManagedThreadPool then also takes creationLock
			// inside it.
			synchronized (managedThreadPoolList) {

				jeusThreadPool = managedThreadPoolList.get(CLIENT_THREAD_POOL_NAME);
				if (jeusThreadPool != null) {
					return jeusThreadPool;
				}

				jeusThreadPool = createManagedThreadPool(
						CLIENT_THREAD_POOL_NAME,
						0,
						JeusClientProperties.CLIENT_THREAD_POOL_MAX_SIZE,
						JeusClientProperties.CLIENT_THREAD_POOL_KEEP_ALIVE_TIME,
						JeusThreadPoolProperties.THREAD_POOL_QUEUE_SIZE,
						true);
			}
		}

		return jeusThreadPool;
	}

	/**
	 * lock-free
	 */
	public static ManagedThreadPool getManagedThreadPool(String threadPoolName) {
		// Returns null for an unknown name; reserved pools cannot be found here.
		return managedThreadPoolList.get(threadPoolName);
	}

	public static ManagedThreadPool getSystemManagedThreadPool() {
		return getManagedThreadPool(SYSTEM_THREAD_POOL_NAME);
	}

	/**
	 * lock-free lookup; creating a reserved pool takes creationLock.
	 */
	public static ManagedThreadPool getReservedThreadPool(String parentPoolName, String poolName, int reservedNum) {
		if(parentPoolName == null || poolName == null) {
			throw new IllegalArgumentException();
		}

		ManagedThreadPoolImpl parentPool = managedThreadPoolList.get(parentPoolName);
		if(parentPool == null) {
			throw new IllegalStateException();
		}

		// A count of zero or less means no dedicated threads, so the caller simply shares the
		// parent pool.
		if(reservedNum > 0) {

			String poolId = parentPool.getName()+RESERVED_THREAD_POOL_SEPARATOR+poolName;
			// Fast unlocked check, repeated under the lock because another thread may create the
			// same id in between.
			ManagedThreadPoolImpl existingPool = parentPool.getReservedPool(poolId);
			if(existingPool != null) {
				return existingPool;
			}

			creationLock.lock();
			try {
				existingPool = parentPool.getReservedPool(poolId);
				if(existingPool != null) {
					return existingPool;
				}

				// Core and max are both reservedNum, so the thread count is fixed. The queue gets
				// the parent's capacity, the keep-alive time is the parent's, and the rejection
				// policy hands overflow to the parent. The thread factory is built directly, not
				// taken from the delegate.
				ManagedThreadPoolImpl poolImpl = delegatedFactory.createThreadPoolInternal(poolId,
						reservedNum,
						reservedNum,
						parentPool.getKeepAliveTime(TimeUnit.MILLISECONDS),
						TimeUnit.MILLISECONDS,
						new ArrayBlockingQueue<Work>(parentPool.getMaxQueueSize()),
						new ThreadPoolThreadFactory(poolId, true),
						new ManagedThreadPoolImpl.ReservedPoolPolicy(parentPool));

				// create core-threads
				poolImpl.prestartAllCoreThreads();

				// Registered only after its threads are started and still inside the lock, so no
				// caller receives a half-built reserved pool.
				parentPool.addReservedPool(poolId, poolImpl);

				return poolImpl;
			} finally {
				creationLock.unlock();
			}
		}

		// return parent threadpool.
		return parentPool;
	}


	public static ManagedThreadPool createManagedThreadPool(
			String poolName, int minPoolSize, int maxPoolSize,
			long keepAliveTime, int queueSize, boolean isDaemon) {
		// The thread factory comes from the delegate, so a statistics delegate also supplies its
		// thread type here.
		return createManagedThreadPool(poolName, minPoolSize, maxPoolSize,
 				keepAliveTime, queueSize,
				delegatedFactory.getThreadFactory(poolName, isDaemon));
	}

	public static ManagedThreadPool createManagedThreadPool(
			String poolName, int minPoolSize, int maxPoolSize,
			long keepAliveTime, int workQueueSize, ThreadFactory threadFactory) {
		// Duplicate name: the existing pool is returned and the new sizes and factory are ignored.
		ManagedThreadPool pool = getManagedThreadPool(poolName);

		if (pool != null) {
			return pool;
		}

		ManagedThreadPoolImpl poolImpl;

		creationLock.lock();
		try {
			pool = getManagedThreadPool(poolName);
			if (pool != null) {
				return pool;
			}

			poolImpl = delegatedFactory.createThreadPoolInternal(poolName,
					minPoolSize,
					maxPoolSize,
					keepAliveTime,
					TimeUnit.MILLISECONDS,
					delegatedFactory.getBlockingQueue(workQueueSize),
					threadFactory,
					new ThreadPoolExecutor.AbortPolicy());

			// Registering inside the lock is what makes the re-check at the top of the lock
			// effective.
			delegatedFactory.addManagedThreadPool(poolImpl);
		} finally {
			// Unlocking before prestarting core threads keeps thread start-up out of the critical
			// section, so other callers may already receive the pool before its core threads run.
			creationLock.unlock();
		}

		// create core-threads
		poolImpl.prestartAllCoreThreads();
		return poolImpl;
	}

	/**
	 * Same flow as the ThreadFactory overload, but the delegate supplies the thread factory and
	 * the pool also receives its stuck-thread limits.
	 */
	public static ManagedThreadPool createManagedThreadPool(
			String poolName, int minPoolSize, int maxPoolSize,
			long keepAliveTime, int workQueueSize, boolean isDaemon,
			long maxStuckThreadTime,
			StuckThreadHandlingActionType stuckThreadHandlingAction,
			long stuckThreadCheckPeriod) {

		ManagedThreadPool existingPool = getManagedThreadPool(poolName);
		if (existingPool != null) {
			return existingPool;
		}

		ManagedThreadPoolImpl poolImpl;

		creationLock.lock();
		try {
			existingPool = getManagedThreadPool(poolName);
			if (existingPool != null) {
				return existingPool;
			}

			poolImpl = delegatedFactory.createThreadPoolInternal(poolName,
					minPoolSize,
					maxPoolSize,
					keepAliveTime,
					TimeUnit.MILLISECONDS,
					delegatedFactory.getBlockingQueue(workQueueSize),
					delegatedFactory.getThreadFactory(poolName, isDaemon),
					new ThreadPoolExecutor.AbortPolicy(),
					maxStuckThreadTime, stuckThreadHandlingAction,
					stuckThreadCheckPeriod);

			delegatedFactory.addManagedThreadPool(poolImpl);
		} finally {
			creationLock.unlock();
		}
		// create core-threads
		poolImpl.prestartAllCoreThreads();
		return poolImpl;
	}


	protected BlockingQueue<Work> getBlockingQueue(int workQueueSize) {
		// Bounded queue; ArrayBlockingQueue throws IllegalArgumentException for a size below 1,
		// and that exception escapes from pool creation.
		return new ArrayBlockingQueue<Work>(workQueueSize);
	}

	protected ThreadFactory getThreadFactory(String poolName, boolean isDaemon) {
		return new ThreadPoolThreadFactory(poolName, isDaemon);
	}

	/**
	 * Creation hook that subclasses override; this variant builds a pool without stuck-thread
	 * settings.
	 */
	protected ManagedThreadPoolImpl createThreadPoolInternal(String poolName,
															 int minPoolSize,
															 int maxPoolSize,
															 long keepAliveTime,
															 TimeUnit milliseconds,
															 BlockingQueue<Work> workQueue,
															 ThreadFactory threadFactory,
															 RejectedExecutionHandler rejectedExecutionHandler)
	{
		return new ManagedThreadPoolImpl(poolName,
					minPoolSize,
				    maxPoolSize,
				    keepAliveTime,
					milliseconds,
				    workQueue,
				    threadFactory,
				    rejectedExecutionHandler);
	}

	protected ManagedThreadPoolImpl createThreadPoolInternal(String poolName,
															 int minPoolSize,
															 int maxPoolSize,
															 long keepAliveTime,
															 TimeUnit milliseconds,
															 BlockingQueue<Work> workQueue,
															 ThreadFactory threadFactory,
															 RejectedExecutionHandler rejectedExecutionHandler,
															 long maxStuckThreadTime,
															 StuckThreadHandlingActionType stuckThreadHandlingAction,
															 long stuckThreadCheckPeriod)
	{
		return new ManagedThreadPoolImpl(poolName,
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

	/**
	 * The system pool and any pool that is not a ManagedThreadPoolImpl are left running and stay
	 * registered.
	 */
	public static void destroyJeusThreadPool(ManagedThreadPool threadPool, long gracefulTimeout) {
		if (threadPool instanceof ManagedThreadPoolImpl == false) {
			return;
		}

		ManagedThreadPoolImpl workManagerImpl = (ManagedThreadPoolImpl) threadPool;
		String poolName = workManagerImpl.getName();
		if (poolName.equals(SYSTEM_THREAD_POOL_NAME)) {
			return;
		}

		// A zero or negative timeout stops threads at once; otherwise shutdown comes first and
		// shutdownNow follows after the wait. Both calls cascade to reserved pools through the
		// overrides in ManagedThreadPoolImpl.
		if (gracefulTimeout <= 0) {
			// quit all thread.
			workManagerImpl.shutdownNow();
		} else {
			// terminate.
			workManagerImpl.shutdown();

			try {
				// Always waits the full timeout, even if the pool drains sooner; an interrupt ends
				// the wait early and is re-asserted on the calling thread.
				TimeUnit.MILLISECONDS.sleep(gracefulTimeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// quit all thread.
			workManagerImpl.shutdownNow();
		}

		// Removed by name after shutdown, so a later create with the same name builds a fresh
		// pool.
		managedThreadPoolList.remove(poolName);
	}

	/**
	 * put replaces any entry with the same name; the callers invoke it only under creationLock
	 * after their re-check.
	 */
	protected final void addManagedThreadPool(ManagedThreadPoolImpl poolImpl) {
		managedThreadPoolList.put(poolImpl.getName(), poolImpl);
	}
}
