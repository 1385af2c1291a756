package jeus.jdbc.connectionpool;

import java.util.Hashtable;

import jeus.connector.pool.ConnectionPoolException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.service.JDBCResourceService;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * Makes a server's pools from the data sources JDBCResourceService holds.
 */
public class ServerSideConnectionPoolInitializer extends ConnectionPoolInitializer {

	@Override
	public Object makeConnectionPool(String dataSourceId, Hashtable env) throws ConnectionPoolException {
		JDBCConnectionPoolInfo poolInfo = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceId);
		if (poolInfo == null) {
			throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._426, dataSourceId));
		}
		return makeConnectionPool(poolInfo, env);
	}
}
