/*
 * Chooses the thread pool for a transport from its config. With no pool-name the shared system
 * pool is returned; otherwise a pool registered under that name is reused, and a new named pool is
 * built from the size, keep-alive, queue and daemon properties only when none exists.
 */
package jeus.transport.jeus;

import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.properties.JeusClientProperties;
import jeus.util.properties.JeusThreadPoolProperties;

public class DefaultTransportThreadPoolFactory implements TransportThreadPoolFactory {

	public static final String POOL_NAME = "pool-name";
	public static final String MIN_POOL_SIZE = "min-pool-size";
	public static final String MAX_POOL_SIZE = "max-pool-size";
	public static final String KEEP_ALIVE_TIME = "keep-alive-time";
	public static final String QUEUE_SIZE = "queue-size";
	public static final String DAEMON = "daemon";

	@Override
	public ManagedThreadPool createThreadPool(JEUSTransportConfig transportConfig) {
		String poolName = transportConfig.getProperty(POOL_NAME);
		if (poolName == null) {
			return ManagedThreadPoolFactory.getSystemThreadPool();
		}

		ManagedThreadPool managedThreadPool = null;
		try {
			// An IllegalArgumentException from the lookup is treated like a missing pool, so the
			// code falls through to creating one.
			managedThreadPool = ManagedThreadPoolFactory.getManagedThreadPool(poolName);
		} catch (IllegalArgumentException ignore) {
		}

		if (managedThreadPool == null) {
			// Defaults when a property is absent: minimum 0, maximum and keep-alive from the
			// client thread-pool settings, queue size from the general thread-pool setting, and
			// daemon threads.
			int minPoolSize = transportConfig.getIntProperty(MIN_POOL_SIZE, 0);
			int maxPoolSize = transportConfig.getIntProperty(MAX_POOL_SIZE, JeusClientProperties.CLIENT_THREAD_POOL_MAX_SIZE);
			long keepAliveTime = transportConfig.getLongProperty(KEEP_ALIVE_TIME, JeusClientProperties.CLIENT_THREAD_POOL_KEEP_ALIVE_TIME);
			int queueSize = transportConfig.getIntProperty(QUEUE_SIZE, JeusThreadPoolProperties.THREAD_POOL_QUEUE_SIZE);
			boolean daemon = transportConfig.getBooleanProperty(DAEMON, true);

			managedThreadPool = ManagedThreadPoolFactory.createManagedThreadPool(poolName, minPoolSize, maxPoolSize, keepAliveTime,
					queueSize, daemon);
		}

		return managedThreadPool;
	}
}
