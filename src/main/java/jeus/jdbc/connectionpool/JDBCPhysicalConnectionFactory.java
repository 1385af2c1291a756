package jeus.jdbc.connectionpool;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import jeus.connector.pool.ConnectionPoolType;
import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionFactory;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.connector.pool.PhysicalConnectionPool;
import jeus.jdbc.info.JDBCConnectionPoolInfo;

/**
 * Opens the physical connections of a JDBC pool from its vendor ConnectionPoolDataSource or
 * XADataSource, with the credentials of the connection's group, and runs the init SQL on each. A
 * failure to open one marks the pool failed, a success clears the mark.
 */
public class JDBCPhysicalConnectionFactory extends AbstractJDBCPhysicalConnectionFactory implements
		PhysicalConnectionFactory {

	public PhysicalConnection createPhysicalConnection(PhysicalConnectionPool pool,
			PhysicalConnectionGroupInfo groupInfo, boolean disposable, String connectionId) throws SQLException {
		ConnectionPoolImpl jdbcPool = (ConnectionPoolImpl) pool;
		JDBCConnectionPoolInfo poolInfo = jdbcPool.getConnectionPoolInfo();
		UserGroupInfo user = (UserGroupInfo) groupInfo;
		Object dataSource = poolInfo.getDataSource();
		PooledConnection pooledConnection;
		try {
			if (poolInfo.getPoolType() == ConnectionPoolType.JDBC_XADS_TYPE) {
				XADataSource xaDataSource = (XADataSource) dataSource;
				pooledConnection = user.getUser() == null ? xaDataSource.getXAConnection()
						: xaDataSource.getXAConnection(user.getUser(), user.getPassword());
			} else {
				ConnectionPoolDataSource cpDataSource = (ConnectionPoolDataSource) dataSource;
				pooledConnection = user.getUser() == null ? cpDataSource.getPooledConnection()
						: cpDataSource.getPooledConnection(user.getUser(), user.getPassword());
			}
		} catch (SQLException e) {
			jdbcPool.changeFailedState(false, true);
			throw e;
		}
		jdbcPool.changeFailedState(true, false);
		JDBCPhysicalConnection phyConn = new JDBCPhysicalConnection(jdbcPool, groupInfo, disposable, connectionId,
				pooledConnection);
		executeInitSqlOnDemand(phyConn, poolInfo);
		return phyConn;
	}
}
