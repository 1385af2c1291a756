package jeus.jdbc.connectionpool;

import java.util.Hashtable;

import jeus.connector.pool.ConnectionPoolException;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * The clustered initializer of a process without the server's data source configuration, which
 * holds the cluster data sources: none can be made here.
 */
public class ClientSideClusteredConnectionPoolInitializer extends ConnectionPoolInitializer {

	@Override
	public Object makeConnectionPool(String dataSourceId, Hashtable env) throws ConnectionPoolException {
		throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._43, dataSourceId));
	}
}
