package jeus.jdbc.connectionpool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.sql.CommonDataSource;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolStatistics;
import jeus.connector.pool.ConnectionPoolType;
import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.connector.pool.PhysicalConnectionPool;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jndi.objectfactory.SerializableRefAddr;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.transaction.TxHelper;
import jeus.util.ScheduleTask;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_ConnectionPool;
import jeus.util.message.JeusMessage_JDBC;

/**
 * The pool of a JDBC data source of the ConnectionPoolDataSource or XADataSource type. It hands out
 * connection handles per user, shared within a transaction or not, checks connections with the
 * check query when they are taken from the pool and at every check-query period, and takes
 * settings changed at run time. It is marked failed while its database cannot be connected to,
 * which cluster data sources read.
 */
public class ConnectionPoolImpl extends PhysicalConnectionPool {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool.jdbc");
	private static final UserGroupInfo DEFAULT_GROUP = new UserGroupInfo(null, null);

	private final AtomicBoolean failed = new AtomicBoolean(false);
	private volatile DefaultConnectionChecker connectionChecker;
	private Reference xaRecoveryReference;

	public ConnectionPoolImpl(JDBCConnectionPoolInfo poolInfo) {
		super(poolInfo, new JDBCPhysicalConnectionFactory(), new ConnectionPoolStatistics(poolInfo));
		setPeriodicConnectionValidator(new PeriodicConnectionValidator());
	}

	public JDBCConnectionPoolInfo getConnectionPoolInfo() {
		return (JDBCConnectionPoolInfo) getPoolInfo();
	}

	public String getDataSourceId() {
		return getPoolInfo().getConnectionPoolId();
	}

	public ConnectionPoolType getType() {
		return getPoolInfo().getPoolType();
	}

	public String getDriverVendorName() {
		return getConnectionPoolInfo().getDriverVendorName();
	}

	/**
	 * A connection handle for the user (null for the data source's own). Outside a transaction a
	 * pool with a delegation data source hands out that data source's connections.
	 */
	public Connection getConnection(String user, String password, boolean shareable) throws SQLException {
		if (getConnectionPoolInfo().isNonTxDelegatedDataSourceRequired() && !TxHelper.isTransactionActive()) {
			DataSource delegate = getNonTxDelegatedDataSource();
			return user == null ? delegate.getConnection() : delegate.getConnection(user, password);
		}
		PhysicalConnectionGroupInfo group = user == null ? DEFAULT_GROUP : new UserGroupInfo(user, password);
		while (true) {
			JDBCPhysicalConnection phyConn;
			try {
				phyConn = (JDBCPhysicalConnection) getPhysicalConnection(group, shareable, false, false);
			} catch (ValidationFailedException e) {
				continue;
			} catch (ResourceException e) {
				throw new JeusSQLException(e.getMessage(), e);
			}
			try {
				Connection handle = phyConn.getConnection(user, password);
				if (getPoolInfo().isConnectionTraceEnabled() && getPoolInfo().isUseGetConnectionTrace()) {
					phyConn.getPhysicalConnectionInfo().setConnectionTrace(
							Thread.currentThread().getName() + getConnectionTraceAsString(new Throwable(), 1));
				}
				return handle;
			} catch (SQLException e) {
				connectionErrorOccurred(phyConn);
				throw e;
			}
		}
	}

	@Override
	protected boolean initializeMinPhysicalConnectionsInternally(PhysicalConnectionGroupInfo groupInfo)
			throws SQLException, ResourceException {
		int toBeAdded = getPoolInfo().getMinPoolSize() - getCurrentPoolSize();
		if (toBeAdded > 0) {
			createAndAddPhysicalConnections(toBeAdded, groupInfo == null ? DEFAULT_GROUP : groupInfo);
		}
		return true;
	}

	/**
	 * A connection that has been in the pool is checked before it is handed out when the pool
	 * validates connections; then it is enlisted in the caller's transaction.
	 */
	@Override
	protected PhysicalConnection preparePhysicalConnectionAndHandle(PhysicalConnection phyConn, boolean shareable,
			boolean rawConnection) throws SQLException, ResourceException {
		JDBCPhysicalConnection conn = (JDBCPhysicalConnection) phyConn;
		if (!rawConnection && conn.getGeneration() != -1 && getPoolInfo().needConnectionValidation()) {
			try {
				validateIdlePhysicalConnection(conn);
			} catch (SQLException e) {
				throw new ValidationFailedException(e);
			}
		}
		conn.activate(rawConnection);
		if (!rawConnection) {
			try {
				enlistJTAResourceToTransactionManager(conn, shareable);
			} catch (SQLException e) {
				throw e;
			} catch (ResourceException e) {
				throw e;
			} catch (Exception e) {
				throw new ResourceException(e);
			}
		}
		return conn;
	}

	/**
	 * Runs the checker as often as the retrial count allows; with the destroy policy for all
	 * connections, a failure also drops every idle connection.
	 */
	@Override
	protected void validateIdlePhysicalConnectionInternal(PhysicalConnection phyConn) throws SQLException {
		JDBCPhysicalConnection conn = (JDBCPhysicalConnection) phyConn;
		JDBCConnectionPoolInfo info = getConnectionPoolInfo();
		SQLException failure = null;
		for (int i = getCalculatedValidationRetrialCount(); i > 0; i--) {
			try {
				getConnectionChecker().checkConnection(conn.getActualHandle(), info.getCheckQuery(),
						info.getCheckQueryTimeout());
				return;
			} catch (SQLException e) {
				failure = e;
			}
		}
		if (info.getDestroyPolicyOnConnectionValidation() == 1) {
			purgeAllPhysicalConnections(info.getGeneration());
		}
		throw failure;
	}

	private DefaultConnectionChecker getConnectionChecker() throws SQLException {
		DefaultConnectionChecker checker = connectionChecker;
		if (checker == null) {
			String className = getConnectionPoolInfo().getCheckQueryClassName();
			if (className == null || className.equals(DefaultConnectionChecker.class.getName())) {
				checker = new DefaultConnectionChecker();
			} else {
				try {
					checker = (DefaultConnectionChecker) RootClassLoaderHelper.loader.loadClass(className).newInstance();
				} catch (Exception e) {
					throw new JeusSQLException("Loading the connection checker " + className + " failed.", e);
				}
			}
			connectionChecker = checker;
		}
		return checker;
	}

	@Override
	protected PhysicalConnection throwWaitTimeoutException() throws WaitTimeoutException {
		throw new WaitTimeoutException("No connection of the connection pool " + getDataSourceId()
				+ " became free within the wait time of " + getPoolInfo().getWaitTimeoutInMillis() + " ms.");
	}

	public boolean isFailed() {
		return failed.get();
	}

	public boolean changeFailedState(boolean expect, boolean update) {
		return failed.compareAndSet(expect, update);
	}

	/** A connection outside the pool, to test the database after a failover. */
	public JDBCPhysicalConnection createNewPooledConnection() throws SQLException {
		try {
			return (JDBCPhysicalConnection) createPhysicalConnection(DEFAULT_GROUP, true);
		} catch (ResourceException e) {
			throw new JeusSQLException(e.getMessage(), e);
		}
	}

	/**
	 * The database answered the test connection again: the connections made before the failover
	 * are dropped, and so is the test connection.
	 */
	public void handleConnectionForFailOver(JDBCPhysicalConnection testConnection) {
		destroyConnectionDirectly(testConnection);
		purgeAllPhysicalConnections(getPoolInfo().getGeneration());
	}

	/** Closes idle connections down to the minimum size. */
	public void forcedShrink() {
		try {
			resizePool(true);
		} catch (Exception e) {
			logger.log(JeusMessage_ConnectionPool._19_LEVEL, JeusMessage_ConnectionPool._19, getDataSourceId(), e);
		}
	}

	/**
	 * Takes settings changed at run time; the keys are those of JDBCConnectionPoolInfo.setProperty.
	 * Sizes that do not fit together are refused and the previous ones kept.
	 */
	public void update(Map<String, Object> properties) throws ConnectionPoolException {
		JDBCConnectionPoolInfo info = getConnectionPoolInfo();
		int min = info.getMinPoolSize();
		int max = info.getMaxPoolSize();
		long poolPeriod = info.getPoolPeriod();
		long validationPeriod = info.getConnectionValidationPeriod();
		try {
			for (Map.Entry<String, Object> property : properties.entrySet()) {
				info.setProperty(property.getKey(), String.valueOf(property.getValue()));
			}
			if (info.getMinPoolSize() < 0 || info.getMinPoolSize() > info.getMaxPoolSize()) {
				throw new IllegalArgumentException("min " + info.getMinPoolSize() + " > max " + info.getMaxPoolSize());
			}
		} catch (IllegalArgumentException e) {
			info.setMinPoolSize(min);
			info.setMaxPoolSize(max);
			throw new ConnectionPoolException("Updating the connection pool " + getDataSourceId() + " with "
					+ properties + " failed.", e);
		}
		getConnectionPoolStatistics().updatePoolSizeBounds();
		connectionChecker = null;
		if (poolPeriod != info.getPoolPeriod()) {
			reschedule(poolPeriodTask, info.getPoolPeriod());
		}
		if (validationPeriod != info.getConnectionValidationPeriod()) {
			reschedule(periodicConnectionValidator, info.getConnectionValidationPeriod());
		}
		if (min != info.getMinPoolSize() || max != info.getMaxPoolSize()) {
			try {
				resizePool(false);
			} catch (Exception e) {
				throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_ConnectionPool._19,
						getDataSourceId()), e);
			}
		}
	}

	private void reschedule(ScheduleTask task, long period) {
		task.cancel();
		if (period > 0 && isWorking()) {
			systemScheduler.scheduleWithFixedDelay(task, period, period);
		}
	}

	/**
	 * The reference the transaction manager opens recovery connections with; the same one on
	 * every call.
	 */
	public synchronized Reference getXARecoveryReference() {
		if (xaRecoveryReference == null) {
			Reference ref = new Reference(XADataSource.class.getName());
			ref.add(new SerializableRefAddr("jdbc-pool-info", getConnectionPoolInfo()));
			xaRecoveryReference = ref;
		}
		return xaRecoveryReference;
	}

	/** An XA connection straight from the vendor's XADataSource, outside the pool. */
	public XAConnection getRawXAConnection() throws SQLException {
		if (getType() != ConnectionPoolType.JDBC_XADS_TYPE) {
			throw new SQLException("The connection pool " + getDataSourceId() + " has no XA data source.");
		}
		return ((XADataSource) getActualDataSourceInstance()).getXAConnection();
	}

	/** @param abnormalClose a failure to close is ignored */
	public void closeRawXAConnection(XAConnection connection, boolean abnormalClose) throws SQLException {
		try {
			connection.close();
		} catch (SQLException e) {
			if (!abnormalClose) {
				throw e;
			}
		}
	}

	public boolean isEmulatedXAPool() {
		return getConnectionPoolInfo().isEmulatedXA();
	}

	/**
	 * Whether the pool hands out its own connections also outside a transaction, which it does
	 * unless a delegation data source serves those.
	 */
	public boolean isHandleNullTransaction() {
		return !getConnectionPoolInfo().isNonTxDelegatedDataSourceRequired();
	}

	/** The delegation data source for work outside a transaction, or null when none is set. */
	public DataSource getNonTxDelegatedDataSource() {
		JDBCConnectionPoolInfo info = getConnectionPoolInfo();
		if (!info.isNonTxDelegatedDataSourceRequired()) {
			return null;
		}
		try {
			return (DataSource) new InitialContext().lookup(info.getNonTxDelegatedDataSourceName());
		} catch (NamingException e) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_JDBC._301,
					info.getNonTxDelegatedDataSourceName()), e);
		}
	}

	/** The vendor data source the pool opens its connections from. */
	public Object getActualDataSourceInstance() {
		return getConnectionPoolInfo().getDataSource();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ((CommonDataSource) getActualDataSourceInstance()).getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		((CommonDataSource) getActualDataSourceInstance()).setLogWriter(out);
	}

	public int getLoginTimeout() throws SQLException {
		return ((CommonDataSource) getActualDataSourceInstance()).getLoginTimeout();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		((CommonDataSource) getActualDataSourceInstance()).setLoginTimeout(seconds);
	}

	/** Runs the validation of idle connections every check-query period. */
	private class PeriodicConnectionValidator extends ScheduleTask {
		@Override
		public void run() {
			try {
				validateIdlePhysicalConnections();
			} catch (Throwable th) {
				logger.log(JeusMessage_ConnectionPool._9_LEVEL, JeusMessage_ConnectionPool._9, getDataSourceId(), th);
			}
		}
	}

	/** A connection from the pool failed its check; the request takes another one. */
	private static class ValidationFailedException extends SQLException {
		ValidationFailedException(SQLException cause) {
			super(cause.getMessage(), cause.getSQLState(), cause);
		}
	}
}
