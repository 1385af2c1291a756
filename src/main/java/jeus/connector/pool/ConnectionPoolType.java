package jeus.connector.pool;

/**
 * What a pool pools: JDBC pooled connections, JDBC XA connections or connector managed connections.
 */
public enum ConnectionPoolType {
	JDBC_CPDS_TYPE, JDBC_XADS_TYPE, CONNECTOR_TYPE
}
