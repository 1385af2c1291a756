/*
 * Gives applications a DataSource view of one clustered pool. Each connection request goes to that
 * pool with the binding's shareable flag, unless the caller passes its own, and the log writer and
 * login timeout pass straight through to the pool.
 */
package jeus.jdbc.connectionpool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;

import jeus.jdbc.JEUSDataSource;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * The data source an application gets for a cluster data source: connections come from the
 * clustered pool, with this binding's shareable setting.
 */
public class ClusterDataSourceWrapper implements JEUSDataSource {
	private final ClusteredConnectionPool pool;
	private final boolean shareable;
	/**
	 * Kept for callers to read; none of the connection methods here use it.
	 */
	private final Resource.AuthenticationType authenticationType;

	public ClusterDataSourceWrapper(ClusteredConnectionPool pool, boolean shareable,
			Resource.AuthenticationType authenticationType) {
		this.pool = pool;
		this.shareable = shareable;
		this.authenticationType = authenticationType;
	}

	public ClusteredConnectionPool getClusteredConnectionPool() {
		return pool;
	}

	public Resource.AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * Passes null credentials, so the pool decides which user to connect as.
	 */
	public Connection getConnection() throws SQLException {
		return pool.getConnection(null, null, shareable);
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return pool.getConnection(username, password, shareable);
	}

	/**
	 * The argument overrides the binding's shareable setting for this one request.
	 */
	public Connection getConnection(boolean shareable) throws SQLException {
		return pool.getConnection(null, null, shareable);
	}

	public Connection getConnection(String username, String password, boolean shareable) throws SQLException {
		return pool.getConnection(username, password, shareable);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return pool.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		pool.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		pool.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return pool.getLoginTimeout();
	}

	/**
	 * Only the pool's vendor data source is checked, not this wrapper, so asking for
	 * JEUSDataSource fails unless the vendor object implements it; a null interface also gets the
	 * SQLException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object dataSource = pool.getActualDataSourceInstance();
		if (iface != null && iface.isInstance(dataSource)) {
			return iface.cast(dataSource);
		}
		throw new SQLException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._414));
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface != null && iface.isInstance(pool.getActualDataSourceInstance());
	}

	@Override
	public String toString() {
		// Identifies the binding by data source id and shareable flag, for example
		// "ds1;shareable=true".
		return pool.getDataSourceId() + ";shareable=" + shareable;
	}
}
