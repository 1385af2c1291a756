package jeus.jdbc.connectionpool;

import java.util.Hashtable;

import jeus.connector.pool.ConnectionPoolException;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * The initializer of a process without the server's data source configuration: it makes pools
 * only from a configuration given with the request (data sources an application defines).
 */
public class ClientSideConnectionPoolInitializer extends ConnectionPoolInitializer {

	@Override
	public Object makeConnectionPool(String dataSourceId, Hashtable env) throws ConnectionPoolException {
		throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._426, dataSourceId));
	}
}
