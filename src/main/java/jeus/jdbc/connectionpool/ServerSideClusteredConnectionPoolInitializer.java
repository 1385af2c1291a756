/*
 * Looks up the cluster data source of an id in JDBCResourceService and builds a
 * ClusteredConnectionPool from it, initializing it before returning it. The inherited single-pool
 * path is not used here, so nothing is recorded for the inherited destroy.
 */
package jeus.jdbc.connectionpool;

import java.util.Hashtable;

import jeus.connector.pool.ConnectionPoolException;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.server.service.JDBCResourceService;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * Makes a server's clustered pools from the cluster data sources JDBCResourceService holds.
 */
public class ServerSideClusteredConnectionPoolInitializer extends ConnectionPoolInitializer {

	@Override
	public Object makeConnectionPool(String dataSourceId, Hashtable env) throws ConnectionPoolException {
		ClusterDSInfo info = JDBCResourceService.getInstance().getClusterDsInfo(dataSourceId);
		// An unknown id fails here, before any pool is built.
		if (info == null) {
			throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._43, dataSourceId));
		}
		ClusteredConnectionPool pool = new ClusteredConnectionPool(info, env);
		pool.initializePool();
		return pool;
	}
}
