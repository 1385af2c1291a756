/*
 * Looks up a pool configuration by id in JDBCResourceService, makes and initializes the pool
 * through the inherited steps, then registers it with JDBCResourceInternal. Registration comes
 * only after a successful initialization, so a pool that fails to start is never registered.
 * destroy undoes both steps: first the base class drops the vendor data source, then the
 * registration is removed.
 */
package jeus.jdbc.connectionpool;

import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;

import jeus.connector.pool.ConnectionPoolException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.server.service.JDBCResourceService;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * Makes a server's pools from the data sources JDBCResourceService holds. Each pool's data source
 * joins the server's JDBC resource, with its statistics, until the pool is destroyed.
 */
public class ServerSideConnectionPoolInitializer extends ConnectionPoolInitializer {

	@Override
	public Object makeConnectionPool(String dataSourceId, Hashtable env) throws ConnectionPoolException {
		JDBCConnectionPoolInfo poolInfo = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceId);
		// An id with no configuration fails before any vendor data source is set up.
		if (poolInfo == null) {
			throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._426, dataSourceId));
		}
		return makeConnectionPool(poolInfo, env);
	}

	@Override
	public ConnectionPoolImpl makeConnectionPool(JDBCConnectionPoolInfo poolInfo, Hashtable env)
			throws ConnectionPoolException {
		ConnectionPoolImpl pool = super.makeConnectionPool(poolInfo, env);
		try {
			JDBCResourceInternal.getInstance().addJDBCDataSource(pool);
		} catch (InstanceAlreadyExistsException e) {
			pool.destroy();
			throw new ConnectionPoolException(e.getMessage(), e);
		}
		return pool;
	}

	@Override
	public void destroy(String dataSourceId) {
		super.destroy(dataSourceId);
		JDBCResourceInternal.getInstance().removeJDBCDataSource(dataSourceId);
	}
}
