package jeus.jdbc.connectionpool;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.connector.pool.ConnectionPoolException;
import jeus.jdbc.common.DBMSType;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;

/**
 * Makes the pools ConnectionPoolManager and ClusterDataSourceManager hand out. How a pool is found
 * by its data source id depends on where it runs; a pool from a given configuration is made the
 * same way everywhere: the vendor data source is set up, its vendor detected when the
 * configuration names none, and the pool initialized.
 */
public abstract class ConnectionPoolInitializer {
	private final Map<String, JDBCConnectionPoolInfo> madePools = new ConcurrentHashMap<String, JDBCConnectionPoolInfo>();

	/** @return a ConnectionPoolImpl, or a ClusteredConnectionPool for a cluster data source */
	public abstract Object makeConnectionPool(String dataSourceId, Hashtable env) throws ConnectionPoolException;

	public ConnectionPoolImpl makeConnectionPool(JDBCConnectionPoolInfo poolInfo, Hashtable env)
			throws ConnectionPoolException {
		String id = poolInfo.getConnectionPoolId();
		try {
			poolInfo.validate();
			poolInfo.setUpDataSource();
			if (poolInfo.getDriverVendorName() == null) {
				try {
					ConnectionPoolManager.detectAndSetDatabaseVendor(poolInfo);
				} catch (Exception e) {
					poolInfo.setDriverVendorName(DBMSType.OTHERS.getName());
				}
			}
		} catch (DBDataSourceException e) {
			throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._4, id), e);
		}
		boolean initialized = false;
		try {
			ConnectionPoolImpl pool = new ConnectionPoolImpl(poolInfo);
			pool.initialize();
			initialized = true;
			madePools.put(id, poolInfo);
			return pool;
		} finally {
			if (!initialized) {
				poolInfo.releaseDataSource();
			}
		}
	}

	/** The pool of the id has been destroyed: its vendor data source is dropped. */
	public void destroy(String dataSourceId) {
		JDBCConnectionPoolInfo poolInfo = madePools.remove(dataSourceId);
		if (poolInfo != null) {
			poolInfo.releaseDataSource();
		}
	}
}
