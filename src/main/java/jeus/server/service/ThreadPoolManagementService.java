/*
 * Builds the server-wide system thread pool once from the server descriptor and registers
 * thread-pool MBeans with JMX. Pools that ask for an MBean before JMX is ready are parked in
 * pendingMBeans and registered later, when createMBean runs. initSystemThreadPool must run first:
 * until then getInstance and getSystemThreadPool return null.
 */
package jeus.server.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.bind.ThreadPoolingDescriptorJaxbHelper;
import jeus.management.JMXManager;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.management.j2ee.thread.ThreadPool;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.server.config.SystemThreadPoolTypeObserver;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.StatisticManagedThreadPoolImpl;
import jeus.util.StuckThreadHandlingActionType;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.SystemThreadPoolType;

public class ThreadPoolManagementService extends JEUSService {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.threadpool");
	/**
	 * Deferred MBean requests, keyed by pool, each with the statistics map to register it with;
	 * all access locks on this map.
	 */
	private static Map<StatisticManagedThreadPoolImpl, Map<String, TimeStatisticHolder>> pendingMBeans = new HashMap<StatisticManagedThreadPoolImpl, Map<String, TimeStatisticHolder>>();

	/**
	 * volatile so that getSystemThreadPool, which takes no lock, sees the pool stored inside the
	 * synchronized initializer.
	 */
	private static volatile ManagedThreadPool systemThreadPool;

	/* management fields */
	private static ThreadPoolManagementService threadPoolManager;

	public static ThreadPoolManagementService getInstance() {
		return threadPoolManager;
	}
	
	public static synchronized void initSystemThreadPool(JEUSServerDescriptor serverDescriptor) {
		// Only the first call does any work. Later calls return here whatever descriptor they
		// pass, so the domain listener is added only once.
		if (threadPoolManager != null) {
			return;
		}
		threadPoolManager = new ThreadPoolManagementService();

		SystemThreadPoolType threadPoolType = serverDescriptor.getSystemThreadPoolType();
		StuckThreadHandlingType stuckThreadHandlingType = threadPoolType.getStuckThreadHandling();
		StuckThreadHandlingActionType stuckActionType = ThreadPoolingDescriptorJaxbHelper.getStuckActionType(stuckThreadHandlingType.getActionOnStuckThread());
		int maxSize = threadPoolType.getMax();
		// Reserved thread counts are subtracted from the configured maximum. For example, a max of
		// 100 with 20 reserved gives a pool of at most 80.
		if(serverDescriptor.hasSystemThreadPoolMaxConstraint()) {
			maxSize = maxSize - serverDescriptor.getSumOfReservedThreadNum();
		}
		systemThreadPool = ManagedThreadPoolFactory.createManagedThreadPool("threadpool.System",
			threadPoolType.getMin(), maxSize, threadPoolType.getKeepAliveTime(), threadPoolType.getQueueSize(),
			true, stuckThreadHandlingType.getMaxStuckThreadTime(), stuckActionType, stuckThreadHandlingType.getStuckThreadCheckPeriod());

		ConfigurationManagerAgentService.addDomainListener(new SystemThreadPoolTypeObserver());
	}
	
	public static ManagedThreadPool getSystemThreadPool() {
		return systemThreadPool;
	}

	@Override
	public void createMBean(String srvName, ObjectName parent) {
		ServerContext context = JeusEnvironment.currentServerContext();

		StatisticManagedThreadPoolImpl tpool = null;
		// The lock is held through both the loop and the clear, so createThreadPoolMBean cannot
		// add an entry that would be cleared without being registered.
		synchronized (pendingMBeans) {
			Iterator<StatisticManagedThreadPoolImpl> iterator = pendingMBeans.keySet().iterator();

			while (iterator.hasNext()) {
				tpool = iterator.next();

				try {
					J2EEManagedObject mbean = ThreadPool.createMBean(tpool.getName(), context.getRuntimeObjectName(), tpool, pendingMBeans.get(tpool));

					tpool.setThreadPoolMBean(mbean);
				} catch (InstanceAlreadyExistsException ex) {
					// Logged at INFO and skipped, so one name that already exists does not stop
					// the remaining pools from being registered.
					logger.log(Level.INFO, "failed to create ThreadPoolMBean but ignored", ex);
				}
			}

			pendingMBeans.clear();
		}
	}

	public static void createThreadPoolMBean(StatisticManagedThreadPoolImpl tpool, Map<String, TimeStatisticHolder> statsMap) {
		synchronized (pendingMBeans) {
			// Registers at once when JMX is ready; otherwise the request waits for createMBean.
			// Queuing the same pool twice keeps only the latest statsMap, because put replaces the
			// earlier value.
			if (JMXManager.isReady()) {
				ServerContext context = JeusEnvironment.currentServerContext();

				try {
					J2EEManagedObject mbean = ThreadPool.createMBean(tpool.getName(), context.getRuntimeObjectName(), tpool, statsMap);

					tpool.setThreadPoolMBean(mbean);
				} catch (InstanceAlreadyExistsException ex) {
					logger.log(Level.INFO, "failed to create ThreadPoolMBean but ignored", ex);
				}
			} else {
				/* JMX is not ready yet; the MBean is created later in createMBean */
				pendingMBeans.put(tpool, statsMap);
			}
		}
	}

	@Override
	public void destroyMBean() {
	}

	@Override
	public String initPermissionName() {
		return null;
	}
}
