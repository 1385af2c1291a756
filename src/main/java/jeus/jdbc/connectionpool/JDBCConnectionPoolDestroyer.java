package jeus.jdbc.connectionpool;

import java.util.concurrent.CountDownLatch;

import jeus.server.work.Work;

/**
 * Destroys a pool on a thread of the system pool, since closing its connections can take long,
 * and counts the latch down when it is done or released.
 */
public class JDBCConnectionPoolDestroyer implements Work {
	private final String dataSourceId;
	private final CountDownLatch waiter;

	public JDBCConnectionPoolDestroyer(String dataSourceId, CountDownLatch waiter) {
		this.dataSourceId = dataSourceId;
		this.waiter = waiter;
	}

	public void run() {
		try {
			ConnectionPoolManager.destroyConnectionPool(dataSourceId);
		} finally {
			waiter.countDown();
		}
	}

	public String getName() {
		return "JDBCConnectionPoolDestroyer-" + dataSourceId;
	}

	public void release() {
		waiter.countDown();
	}
}
